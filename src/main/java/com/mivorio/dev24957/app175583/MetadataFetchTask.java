package com.mivorio.dev24957.app175583;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page /7.html of the Shoutcast server a live stream's URL points at and
 * parses it. The stream URL's statuses go to Callback.onStatus: the HTTP code when an answer came,
 * NOT_A_STATUS_PAGE or BAD_FIELDS for a page that can't be used, NO_CONNECTION when the server
 * could not be reached.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

	interface Callback {
		/** The parsed status, or null when there is none. */
		void onResult(ShoutcastMetadata metadata);

		void onStatus(String url, int code);
	}

	static final int NOT_A_STATUS_PAGE = -1;
	static final int NO_CONNECTION = -2;
	static final int BAD_FIELDS = -3;
	private static final int TIMEOUT_MILLIS = 10000;

	private final Callback callback;
	private String url;
	private int httpCode;
	private int status;

	MetadataFetchTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer browsers with the page and players with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			httpCode = connection.getResponseCode();
			if (httpCode != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled())
					bytes.write(buffer, 0, n);
			}
			return parse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
		} catch (BadPage e) {
			status = e.code;
			return null;
		} catch (IOException e) {
			status = NO_CONNECTION;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (httpCode != 0)
			callback.onStatus(url, httpCode);
		if (status != 0)
			callback.onStatus(url, status);
		callback.onResult(metadata);
	}

	/** The body of a 7.html page: "current,status,peak,max,unique,bitrate,title"; the title may hold commas. */
	static ShoutcastMetadata parse(String page) throws BadPage {
		String lower = page.toLowerCase();
		int body = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (body == -1 || end < body)
			throw new BadPage(NOT_A_STATUS_PAGE);
		String[] fields = page.substring(body + 6, end).trim().split(",", 7);
		if (fields.length < 7)
			throw new BadPage(BAD_FIELDS);
		try {
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			throw new BadPage(BAD_FIELDS);
		}
	}

	static final class BadPage extends Exception {
		final int code;

		BadPage(int code) {
			this.code = code;
		}
	}
}
