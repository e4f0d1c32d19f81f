// Plain stand-in for the Facebook SDK: no network. Says which request ran, with which
// parameters, and what came of it.
package com.facebook;

/**
 * Only toString; no getGraphObject or getError as in the SDK.
 */
public class Response {

	private final String text;

	Response(String request, String result) {
		text = "Response{request=" + request + ", result=" + result + "}";
	}

	@Override
	public String toString() {
		return text;
	}
}
