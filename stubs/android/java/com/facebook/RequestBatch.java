// Plain stand-in for the Facebook SDK: no network. Requests to run together with
// Request.executeBatchAsync.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {

	private final List<Request> requests = new ArrayList<Request>();

	public RequestBatch() {
	}

	public void add(Request request) {
		requests.add(request);
	}

	List<Request> getRequests() {
		return new ArrayList<Request>(requests);
	}
}
