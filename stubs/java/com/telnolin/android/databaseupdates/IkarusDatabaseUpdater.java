// Stand-in for the SDK's IkarusDatabaseUpdater: downloads the signature database from the update
// address (Java system property "update.server.url", default http://127.0.0.1:8080/signatures.db;
// every product identifier gets the same database) and installs it once it arrived whole.
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnolin.android.internal.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IkarusDatabaseUpdater {
	private static final String DEFAULT_URL = "http://127.0.0.1:8080/signatures.db";
	private static final int TIMEOUT_MILLISECONDS = 15000;
	private static final CopyOnWriteArrayList<IkarusDatabaseUpdaterListener> LISTENERS =
			new CopyOnWriteArrayList<IkarusDatabaseUpdaterListener>();
	private static Download sDownload;
	private static volatile DatabaseUpdateProgress sProgress;

	private IkarusDatabaseUpdater() {
	}

	public static void registerListener(IkarusDatabaseUpdaterListener listener) {
		LISTENERS.addIfAbsent(listener);
	}

	public static void unregisterListener(IkarusDatabaseUpdaterListener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * Starts a download on a background thread unless one runs already and is not cancelled. The
	 * config is not used.
	 */
	public static synchronized void start(Context context, String productId, Object config) {
		if (sDownload != null && !sDownload.mFinished && !sDownload.mCancelled) {
			return;
		}
		sDownload = new Download(getDefaultDatabasePath(context));
		sDownload.start();
	}

	/**
	 * Stops the running download; the installed database stays and the result is CANCELLED.
	 */
	public static synchronized void cancel() {
		if (sDownload != null) {
			sDownload.mCancelled = true;
		}
	}

	/**
	 * The progress of the latest download (null before the first); it stays after the download.
	 */
	public static DatabaseUpdateProgress getCurrentUpdateProgress() {
		return sProgress;
	}

	public static File getDefaultDatabasePath(Context context) {
		return new File(context.getFilesDir(), "signatures.db");
	}

	public static DatabaseMetaData getDatabaseMetaData(File path) {
		String version = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				version = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.w("No database at " + path);
		}
		return new DatabaseMetaData(version);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static final class Download extends Thread {
		private final File mTarget;
		private final DatabaseUpdateEvent mEvent = new DatabaseUpdateEvent();
		private volatile boolean mCancelled;
		private volatile boolean mFinished;

		Download(File target) {
			mTarget = target;
		}

		@Override
		public void run() {
			post(new Runnable() {
				@Override
				public void run() {
					for (IkarusDatabaseUpdaterListener listener : LISTENERS) {
						listener.onDatabaseUpdateStarted(mEvent);
					}
				}
			});
			File temp = null;
			boolean whole = false;
			try {
				URLConnection connection =
						new URL(System.getProperty("update.server.url", DEFAULT_URL)).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
				connection.setReadTimeout(TIMEOUT_MILLISECONDS);
				InputStream in = connection.getInputStream();
				long total = connection.getContentLength();
				long soFar = 0;
				temp = File.createTempFile("signatures", ".tmp", mTarget.getParentFile());
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!mCancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						soFar += count;
						sProgress = new DatabaseUpdateProgress(soFar, Math.max(total, soFar));
						post(new Runnable() {
							@Override
							public void run() {
								for (IkarusDatabaseUpdaterListener listener : LISTENERS) {
									listener.onDatabaseUpdateProgress(mEvent);
								}
							}
						});
					}
				} finally {
					out.close();
					in.close();
				}
				whole = soFar > 0 && (total < 0 || soFar == total);
			} catch (IOException e) {
				Log.w("Database update failed", e);
			}
			final File downloaded = temp;
			final boolean arrived = whole;
			mFinished = true;
			// The result is settled on the main thread, so a cancel() made there before it wins.
			post(new Runnable() {
				@Override
				public void run() {
					DatabaseUpdateResult result;
					if (mCancelled) {
						result = DatabaseUpdateResult.CANCELLED;
					} else if (arrived && downloaded.renameTo(mTarget)) {
						result = DatabaseUpdateResult.SUCCESS;
					} else {
						result = DatabaseUpdateResult.FAILURE;
					}
					if (downloaded != null) {
						downloaded.delete();
					}
					for (IkarusDatabaseUpdaterListener listener : LISTENERS) {
						listener.onDatabaseUpdateCompleted(result, mEvent);
					}
				}
			});
		}
	}
}
