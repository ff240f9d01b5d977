package com.zoho.conf;

/**
 * <p>
 * Listener of a {@link WatchFile}, told each time the watched file is created
 * or modified.
 * </p>
 */
public interface WatchFileListener {

	/**
	 * <p>
	 * Called by the {@link WatchFile} thread when the watched file is created or
	 * its modification time changes.
	 * </p>
	 */
	void onModify();
}
