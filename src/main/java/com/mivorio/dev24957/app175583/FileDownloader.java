/*
 * Downloads one URL per queued intent to a file or directory, announcing start, progress,
 * completion, error and cancellation as broadcasts that carry the source URL. onHandleIntent runs
 * on the service's worker thread, reads the extras and calls downloadFile. downloadFile holds a
 * Wi-Fi lock while HttpUtils streams the body through a ProgressListener. Cancel requests arrive
 * in onStartCommand on the main thread, and onDestroy sets the same flags, so currentUrl,
 * cancelled and cancelRequested are volatile. The listener returns its flag from onProgress to
 * HttpUtils.download.
 */
package com.mivorio.dev24957.app175583;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Replaced at the start of each download. onStartCommand and onDestroy read it from the main
     * thread to set its cancel flag.
     */
    volatile ProgressListener progressListener;
	private volatile String currentUrl;
	/**
	 * Set from the main thread; onHandleIntent checks it after downloadFile returns to choose the
	 * cancelled broadcast.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Download the specified URL to the specified file,
	 * reporting progress periodically
	 * 
	 * @param 	fromUri the URL to download
	 * @param 	toPath the path to the file or directory to write to
	 * @param	acceptHeader the Accept header to send
	 * @param	unacceptableMimeTypes mime types which, if received in the content type header, will prevent downloading
	 * @param	allowOverwrite whether an existing file is downloaded again
	 * @return a File object if the download succeeded; null if it failed
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite) {
		// Null inputs return null without sending any broadcast.
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String toFilename = URLUtil.guessFileName(fromUri, null, null);
			if (toFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			toFile = new File(toFile, toFilename);
		}
		
		// With overwrite off, an existing file counts as a successful download without touching
		// the network, and onHandleIntent then broadcasts DOWNLOADED for it.
		if (!allowOverwrite && toFile.exists()) {
			return toFile;
		}

		// Holding a full Wi-Fi lock keeps the radio active while the transfer runs.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appforge-FileDownloader");

		try {
            if (wifiLock != null) {
                // With reference counting off, a single release frees the lock. If acquire is
                // unsupported, the error is logged and the download continues without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
			final String filePath = toFile.getAbsolutePath();
			
			Intent downloadIntent = new Intent();
			// DOWNLOADING is announced with the resolved absolute path before any connection is
			// opened.
			downloadIntent.setAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADING");
			downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",
					fromUri);
			downloadIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",
					filePath);
			sendBroadcast(downloadIntent);
			
			progressListener = new ProgressListener(fromUri);

			ProgressListener callback = progressListener;
			
		    HttpURLConnection urlConnection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
		    
		    // If no connection is returned, nothing is written, yet toFile is still returned as
		    // the result.
		    if (urlConnection != null) {
		    	if(unacceptableMimeTypes != null) {
			    	// refuse to download content of an unacceptable content-type
		    		if (HttpUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
		    			// Thrown as an IOException so the catch below reports it through the ERROR
		    			// broadcast with this message.
		    			throw new FileNotFoundException("Unacceptable content-type.");
		    		}
	    		}
		    	
		        HttpUtils.download(urlConnection, toFile, callback);
		    }
		} catch (IOException e) {
			// Any I/O failure is logged, broadcast as ERROR with its message, and yields null.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Releases the lock on every exit from the try block, including errors.
			if (wifiLock != null) {
			    if (wifiLock.isHeld()) {
			        wifiLock.release();
			    }
			}
		}

		return toFile;
	}

	/**
	 * A running transfer sees the flag at its next progress callback and stops.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelRequested = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL is acted on in onStartCommand; its queued copy has nothing to download.
		if ("com.mivorio.dev24957.app175583.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
        // OVERWRITE defaults to true when the extra is absent.
        currentUrl = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev24957.app175583.extra.UNACCEPTABLE_MIME_TYPES");
		boolean allowOverwrite = intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.OVERWRITE", true);
		
		// Missing parameters produce an ERROR broadcast, whose source URL may itself be null.
		if (currentUrl == null || toPath == null) {
			this.broadcastError(currentUrl, this.getString(R.string.error_invalid_parameters));
			return;
		}
		
		File downloadedFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite);

        // Cancellation is checked first, so a transfer cancelled midway reports CANCELLED rather
        // than DOWNLOADED. A null result without cancellation sends nothing more, because
        // downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(currentUrl);
        } else if (downloadedFile != null) {
			boolean autostartStreams = intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY", false);
			
			broadcastDownloaded(currentUrl, downloadedFile.getAbsolutePath(), autostartStreams);
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (action != null) {
				if (action.equals("com.mivorio.dev24957.app175583.FileDownloader.action.CANCEL")) {
					String cancelUri = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
					if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUrl))) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelRequested = true;
						}
						broadcastCancelled(currentUrl);
						stopSelf();
					}
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * ERROR carries the source URL and the failure message.
	 */
	private void broadcastError(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",
				fromUri);
		errorIntent.putExtra("com.mivorio.dev24957.app175583.extra.ERROR_MESSAGE",
				errorMessage);
		sendBroadcast(errorIntent);
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent cancelledIntent = new Intent();
		
		cancelledIntent.setAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",
				fromUri);
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(cancelledIntent);
	}
	
	/**
	 * totalBytes sums every length passed to addTotalBytes. onProgress broadcasts only while not
	 * cancelled and returns the flag so the transfer can stop.
	 */
	private final class ProgressListener implements HttpUtils.TransferCallback {
		
		volatile boolean cancelRequested;
		private String sourceUri;
		private long totalBytes;

		ProgressListener(String sourceUri) {
			this.sourceUri = sourceUri;
		}
		
		@Override
		public final void addTotalBytes(long contentLength) {
			totalBytes += contentLength;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelRequested) {
				broadcastProgress(sourceUri, progressBytes, totalBytes);
			}
			return cancelRequested;
		}
		
		private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
			Intent progressIntent = new Intent();
			progressIntent.setAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.PROGRESS");
			progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
			progressIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",
					fromUri);
			progressIntent.putExtra("com.mivorio.dev24957.app175583.extra.PROGRESS_BYTES",
					progressBytes);
			progressIntent.putExtra("com.mivorio.dev24957.app175583.extra.TOTAL_BYTES",
					totalBytes);

			sendBroadcast(progressIntent);
		}
		
	}

	/**
	 * DOWNLOADED carries the saved path and passes the AUTOPLAY flag through from the request.
	 */
	private void broadcastDownloaded(String fromUri, String savedFilePath, boolean autostartStreams) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",
				fromUri);
		broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",
				savedFilePath);
		broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY",
				autostartStreams);

		sendBroadcast(broadcastIntent);
	}
	
}
