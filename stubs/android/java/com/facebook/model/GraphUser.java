// Plain stand-in for the Facebook SDK: no network. The signed-in user as a "me" request gives it;
// asMap() also holds "email", "gender" (male/female) and "birthday" (MM/dd/yyyy).
package com.facebook.model;

import java.util.Map;

/**
 * The SDK's GraphUser also has getName, getBirthday and more; this stub does not.
 */
public interface GraphUser {

	String getId();

	String getFirstName();

	String getLastName();

	Map<String, Object> asMap();
}
