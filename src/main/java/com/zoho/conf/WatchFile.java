package com.zoho.conf;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * {@link WatchFile} thread that checks one file at a fixed interval and calls
 * its {@link WatchFileListener} each time the file is created or its
 * modification time changes. Nothing happens when the file is deleted, and a
 * missing folder is waited out like a missing file.
 * </p>
 */
public class WatchFile extends Thread {

	private static final long INTERVAL_MILLIS = 1000L;

	private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());

	private final File file;

	private final WatchFileListener listener;

	// 0 while the file is missing, as File.lastModified gives.
	private long lastModified;

	/**
	 * <p>
	 * Creates the watcher; the file's state now is the one later changes are
	 * measured against.
	 * </p>
	 *
	 * @param file
	 *            - The file to watch
	 * @param listener
	 *            - The listener to call on each change
	 */
	public WatchFile(File file, WatchFileListener listener) {

		this.file = file;
		this.listener = listener;
		this.lastModified = file.lastModified();
	}

	@Override
	public void run() {

		while (!isInterrupted()) {

			try {

				Thread.sleep(INTERVAL_MILLIS);

			} catch (InterruptedException interruptedException) {

				return;
			}

			long modified = file.lastModified();

			if (modified == lastModified) {
				continue;
			}

			lastModified = modified;

			if (modified == 0L) {
				continue;
			}

			try {

				listener.onModify();

			} catch (RuntimeException exception) {

				LOGGER.log(Level.SEVERE, "Exception while handling the modification of " + file, exception);
			}
		}
	}
}
