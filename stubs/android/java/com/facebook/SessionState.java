// Plain stand-in for the Facebook SDK: no network. The states a stand-in Session reports.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has CREATED and OPENING states; this stub has neither.
	 */
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
