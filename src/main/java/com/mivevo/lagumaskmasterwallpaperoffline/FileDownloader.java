/*
 * Runs file downloads one at a time on a background worker from start intents, and reports each
 * stage through local broadcasts that copy the caller's extras and add the source URI.
 * onStartCommand checks cancel intents as soon as they arrive, before they are queued. A matching
 * cancel sets the shared cancelled flag and the current ProgressReporter's flag, so a running
 * transfer stops at its next progress callback. onHandleIntent records the URI and timestamp that
 * cancels are matched against. downloadFile then picks the target file, holds a Wi-Fi lock and
 * calls HttpFetcher.download. Each outcome goes out as a downloading, progress, error, cancelled
 * or downloaded broadcast.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * The source and timestamp of the current download are volatile because onStartCommand reads
	 * them on the main thread while the worker thread writes them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	/**
	 * This flag is set by a matching cancel or by onDestroy, and onHandleIntent reads it after
	 * downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * A new reporter is created for each download, and cancels reach the running transfer through
	 * its flag.
	 */
	ProgressReporter progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.action.CANCEL")) {
				String cancelFromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TIMESTAMP", 0);
				boolean timestampCheckOK = true;
				// A cancel stamped before the current download started is stale and ignored: a
				// cancel at 100 against a download at 200 fails the check. A zero on either side
				// skips the check.
				if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
					timestampCheckOK = false;
				}
				
				// A null URI cancels whatever is running; otherwise the URI must be non-empty and
				// equal the current download's URI.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampCheckOK)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// The broadcast carries the current download's URI, not the cancel's. The
					// worker also reports cancelled when downloadFile returns with the flag set.
					sendCancelledBroadcast(fromUri, intent);
					// Only a cancel of every download stops the service; one cancelled download
					// leaves the queued ones to run.
					if (cancelFromUri == null) {
						stopSelf();
					}
				}
			}
		}
		// Cancel intents still go to the superclass, so they are queued; onHandleIntent then skips
		// them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were already acted on in onStartCommand.
		if ("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.OVERWRITE", true);

		// The error broadcast may carry a null source URI here.
		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The flag is checked before the file, so a download stopped partway is reported as
		// cancelled rather than downloaded.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}
		
		// A null file means downloadFile has already sent an error broadcast.
		if (file != null) {
			sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
		}
	}
	
	/**
	 * Returns the target file, or null after sending an error broadcast on IOException. It throws
	 * IllegalArgumentException when no filename can be guessed for a directory target.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File file = new File(toPath);
		// For a directory target the name comes from the URI, so ".../pic.jpg" becomes pic.jpg
		// inside that directory.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			file = new File(file, filename);
		}
		
		// When overwrite is off and the file exists, it is returned with no network access and no
		// downloading broadcast.
		if (!overwrite && file.exists()) {
			// no need to download, just return the file
			return file;
		}
		
		WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Because the lock is not reference counted, a single release undoes the acquire.
				// An acquire failure is only logged, and the download still goes ahead.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			
			sendDownloadingBroadcast(fromUri, file.getAbsolutePath(), originalIntent);
			// The reporter is stored in the field before the transfer starts, so a cancel that
			// arrives mid-transfer can flag it. The reporter gets its own copy of the intent.
			HttpFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener = new ProgressReporter(fromUri, new Intent(originalIntent)));
			return file;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			sendErrorBroadcast(fromUri, ex.getMessage(), originalIntent);
			return null;
		}
		finally {
			// The lock is released on every exit, including the error path and any thrown
			// exception.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
	
	private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// The caller's extras are copied first, so the FROM_URI and TO_PATH put afterwards
			// override any keys with the same name.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel of every download may come with no extras at all.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Flagging both the service and the reporter makes a running transfer stop at its next
		// progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	private final class ProgressReporter implements HttpFetcher.ProgressCallback {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		private Intent originalIntent;
		
		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public final int getBufferSize() {
			// Returns 5% of the total size, but never less than 2 MiB. A 100,000,000-byte total
			// gives 5,000,000; an unknown total of 0 gives 2,097,152.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public final void setTotalBytes(long byteCount) {
			totalBytes = byteCount;
		}
	
		@Override
		public final boolean onProgress(long bytesDownloaded) {
			// Returns the cancelled flag, and sends no progress broadcast once that flag is set.
			if (!cancelled) {
				sendProgressBroadcast(fromUri, bytesDownloaded, totalBytes, originalIntent);
			}
			return cancelled;
		}
	};
	
	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.PROGRESS_BYTES", progressBytes);
		// The total stays 0 when setTotalBytes was never called.
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagumaskmasterwallpaperoffline.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagumaskmasterwallpaperoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
}
