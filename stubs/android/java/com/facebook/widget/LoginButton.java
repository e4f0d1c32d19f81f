// Plain stand-in for the Facebook SDK's LoginButton: no network, no login screen. A tap signs in
// the one identity of /facebook_identity.properties with the read permissions set here, and the
// new active session reports OPENED to the registered callbacks.
package com.facebook.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() == null || getText().length() == 0) {
			setText("Log in with Facebook");
		}
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (isEnabled()) {
			// This opens the session at once, with no login screen, and a tap while signed in
			// never offers log-out as the SDK button does.
			Session.openForLoginButton(readPermissions);
			handled = true;
		}
		return handled;
	}
}
