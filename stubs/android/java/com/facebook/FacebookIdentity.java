// Plain stand-in for the Facebook SDK: no network. The one signed-in Facebook identity, read once
// from the classpath resource /facebook_identity.properties (id, email, first_name, last_name,
// gender, birthday MM/dd/yyyy); it is also the GraphUser a "me" request delivers.
package com.facebook;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.facebook.model.GraphUser;

final class FacebookIdentity implements GraphUser {

	private static final String RESOURCE = "/facebook_identity.properties";
	private static final String[] KEYS = {"id", "email", "first_name", "last_name", "gender", "birthday"};
	private static FacebookIdentity instance;

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	private FacebookIdentity(Properties properties) {
		for (String key : KEYS) {
			String value = properties.getProperty(key);
			if (value == null || value.trim().isEmpty()) {
				throw new IllegalStateException(RESOURCE + " has no " + key);
			}
			fields.put(key, value.trim());
		}
		fields.put("name", fields.get("first_name") + " " + fields.get("last_name"));
	}

	/**
	 * Read once and cached, so every "me" request gives the same user; the SDK fetches it over the
	 * network.
	 */
	static synchronized FacebookIdentity get() {
		if (instance == null) {
			Properties properties = new Properties();
			try (InputStream in = FacebookIdentity.class.getResourceAsStream(RESOURCE)) {
				if (in == null) {
					throw new IllegalStateException(RESOURCE + " is not on the classpath");
				}
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (java.io.IOException e) {
				throw new IllegalStateException("cannot read " + RESOURCE, e);
			}
			instance = new FacebookIdentity(properties);
		}
		return instance;
	}

	@Override
	public String getId() {
		return (String) fields.get("id");
	}

	@Override
	public String getFirstName() {
		return (String) fields.get("first_name");
	}

	@Override
	public String getLastName() {
		return (String) fields.get("last_name");
	}

	@Override
	public Map<String, Object> asMap() {
		return new LinkedHashMap<String, Object>(fields);
	}
}
