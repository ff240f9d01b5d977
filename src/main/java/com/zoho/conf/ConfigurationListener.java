package com.zoho.conf;

/**
 * <p>
 * Listener registered through {@link Configuration} for keys or key patterns,
 * told of each added or changed value on reload.
 * </p>
 */
public interface ConfigurationListener {

	/**
	 * <p>
	 * Called with each added or changed key and its new value.
	 * </p>
	 *
	 * @param key
	 *            - The key whose value was added or changed
	 * @param value
	 *            - The new value of the key
	 */
	void valueChanged(String key, String value);
}
