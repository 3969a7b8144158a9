package com.mivorio.dev24957.app175583;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, copy its body to a file.
 */
final class HttpUtils {

	/**
	 * Told the expected size, then the bytes received so far after every block; onProgress returns
	 * true to stop the transfer.
	 */
	interface TransferCallback {
		void addTotalBytes(long contentLength);

		boolean onProgress(long progressBytes);
	}

	private HttpUtils() {
	}

	/**
	 * Connects to the URL; acceptHeader and userAgent are sent when not null.
	 *
	 * @throws IOException when the connection cannot be made
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.connect();
		return connection;
	}

	/**
	 * True when the response's media type (without parameters such as charset) is one of the given
	 * types, compared without case.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String unacceptable : unacceptableMimeTypes) {
			if (mimeType.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to the file. A transfer that fails or is stopped by the callback
	 * leaves no file behind, so a partial file is never taken for a downloaded one.
	 *
	 * @throws IOException when the server answers with an error or the transfer fails
	 */
	static void download(HttpURLConnection connection, File toFile, TransferCallback callback) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			long contentLength = connection.getContentLengthLong();
			if (contentLength > 0) {
				callback.addTotalBytes(contentLength);
			}
			boolean complete = false;
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				boolean stopped = false;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					stopped = callback.onProgress(progressBytes);
				}
				complete = !stopped;
			} finally {
				out.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
