// Stand-in for Google Cloud Messaging (not served here): register hands out a new id each call.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		// A random UUID made offline, unlike GCM, which asks its server.
		return UUID.randomUUID().toString();
	}
}
