/*
 * Gives API objects a shared Gson setup with a date adapter, and a toString that prints JSON.
 */
package com.caltaren.app.api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class JsonApiObject {

	public static Gson getGson() {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		// Every Date field in requests and replies goes through NetDateTimeAdapter; a new Gson is
		// built on each call.
		gsonBuilder.registerTypeAdapter(Date.class, new NetDateTimeAdapter());
		return gsonBuilder.create();
	}

	@Override
	public String toString() {
		// Serializes the runtime subclass's fields, skipping transient ones.
		return getGson().toJson(this);
	}
}
