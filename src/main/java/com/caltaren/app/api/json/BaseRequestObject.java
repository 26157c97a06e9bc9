/*
 * Sends a request object as a JSON POST and parses the reply into a typed response, with one retry
 * and a process-wide success and failure hook. Gson serializes the subclass's non-transient
 * fields, such as sessionID and the request parameters, as the body. The transient fields hold the
 * result and stay out of the body. Subclasses supply getUrl and implement sendRequest, usually by
 * calling sendRequest(Class) and then checking response.
 */
package com.caltaren.app.api.json;

import android.util.Log;

import com.caltaren.app.TVApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

public abstract class BaseRequestObject<T> extends JsonApiObject {

	public static final boolean REPEAT_IF_FAIL = true;
	/**
	 * With REPEAT_IF_FAIL true this is 1, so a failing request is attempted at most twice.
	 */
	public static final int REPEAT_COUNT = REPEAT_IF_FAIL ? 1 : 0;
	public static final String VERSION_2 = "2.0";
	public transient Exception requestException;
	public transient T response;
	public transient int responseCode;
	public transient String apiVersion = null;

	@SuppressWarnings("unused")
	public transient String debugRequestDump;
	@SuppressWarnings("unused")
	public transient String debugResponseDump;

	public static void tryClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}

	public String sessionID;

	protected abstract String getUrl();

	/**
	 * Whether a failed request may be sent again, up to REPEAT_COUNT times.
	 */
	protected boolean needRepeat() {
		return true;
	}

	public abstract boolean sendRequest();

	protected String processRequest() throws IOException {
		// Gson skips transient and static fields, so only request data reaches the body.
		String requestBodyString = JsonApiObject.getGson().toJson(this);
		RequestBody body = RequestBody.create(TVApp.JSON, requestBodyString);
		Request request = new Request.Builder()
				.url(getUrl())
				.post(body)
				.build();
		Log.i("REQUEST", getUrl());
		Response response = TVApp.sHttpClient.newCall(request).execute();
		// The status code is stored but not checked here: a non-success body is still returned and
		// parsed, and only an exception counts as failure.
		responseCode = response.code();
		return response.body().string();
	}

	protected boolean sendRequest(Class<T> cl) {
		return sendRequest(cl, 0);
	}

	private boolean sendRequest(final Class<T> cl, final int repeat) {
		try {
			String json = processRequest();
			// The dumps are taken after the call returns, so a request that throws leaves them
			// unchanged.
			debugRequestDump = JsonApiObject.getGson().toJson(this);
			debugResponseDump = json;
			response = JsonApiObject.getGson().fromJson(json, cl);

			// The handler hears about every success, after parsing completes.
			if (sOnFailHandler != null)
				sOnFailHandler.onSuccess();

			return true;

		} catch(final Exception ex) {
			requestException = ex;
			// An interrupt, unlike a socket timeout, ends the attempt at once, with no retry and
			// no onFail.
			if (ex instanceof InterruptedIOException && !(ex instanceof SocketTimeoutException)) {
				// thrown when the current thread is interrupted; restore the interrupt flag
				Thread.currentThread().interrupt();
				return false;
			}
			ex.printStackTrace();
			// repeat starts at 0, so with REPEAT_COUNT 1 the second attempt runs with repeat 1 and
			// then stops; onFail fires only after the last attempt.
			if (repeat < REPEAT_COUNT && needRepeat()) {
				return sendRequest(cl, repeat + 1);
			}
			if (sOnFailHandler != null)
				sOnFailHandler.onFail(this, ex);
			return false;
		}
	}

	/**
	 * Shared by every request; when null, no one is notified.
	 */
	public static IRequestFailHandler sOnFailHandler = null;

	public interface IRequestFailHandler {
		void onFail(Object object, Exception ex);

		void onSuccess();
	}
}
