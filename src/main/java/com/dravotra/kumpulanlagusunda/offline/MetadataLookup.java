/*
 * Runs each lookup on its own new thread, which does a blocking HTTP GET and a JSON parse, then
 * posts the outcome to the main looper through one Handler. The listener then gets onResult with
 * the first result, or onError with the query and a code. request throws IOException for transport
 * errors and any status other than 200, and JSONException for a body without a results array.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the lookup service (the URL in R.string.metadata_lookup_url, followed by the query) for a
 * track's metadata off the main thread, and tells the listener on the main thread. The service
 * answers JSON: {"results": [{"artist", "artwork", ...}]}; the first result counts.
 * Error codes: NOT_FOUND (-1) no result, FAILED (-2) a failure that may pass, BAD_ANSWER (-3) an
 * answer that is not that JSON.
 */
public class MetadataLookup {
	static final int NOT_FOUND = -1;
	static final int FAILED = -2;
	static final int BAD_ANSWER = -3;

	public interface LookupListener {
		void onResult(MetadataResult result);

		void onError(String query, int code);
	}

	private final String serviceUrl;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MetadataLookup(Context context) {
		serviceUrl = context.getString(R.string.metadata_lookup_url);
	}

	public void lookup(final String query, final LookupListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MetadataResult result = null;
				// Stays 0 only when a result was found; every null result leaves one of the three
				// negative codes.
				int code = 0;
				try {
					result = request(query);
					if (result == null) {
						code = NOT_FOUND;
					}
				} catch (JSONException e) {
					code = BAD_ANSWER;
				} catch (IOException e) {
					code = FAILED;
				}
				final MetadataResult found = result;
				final int error = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (found != null) {
							listener.onResult(found);
						} else {
							listener.onError(query, error);
						}
					}
				});
			}
		}, "MetadataLookup").start();
	}

	private MetadataResult request(String query) throws IOException, JSONException {
		// The query is URL-encoded as UTF-8 and appended straight to the service URL, so "a b"
		// becomes "a+b".
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + URLEncoder.encode(query, "UTF-8")).openConnection();
		try {
			int code = connection.getResponseCode();
			// Only 200 counts; any other status, 204 included, becomes FAILED in lookup.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			// A body that is not a JSON object, or that lacks a "results" array, throws
			// JSONException and so yields BAD_ANSWER.
			JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
			if (results.length() == 0) {
				return null;
			}
			JSONObject first = results.getJSONObject(0);
			MetadataResult result = new MetadataResult();
			// A missing key gives null, not an empty string.
			result.artist = first.optString("artist", null);
			result.artworkUrl = first.optString("artwork", null);
			return result;
		} finally {
			connection.disconnect();
		}
	}
}
