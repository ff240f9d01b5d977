package com.zoho.conf;

import java.util.Map;

/**
 * <p>
 * Provider plugged in by the conf.provider property. It is handed the live
 * properties on every load, and what it puts there is read through
 * {@link Configuration}.
 * </p>
 */
public interface Processor {

	/**
	 * <p>
	 * Processes the loaded properties.
	 * </p>
	 *
	 * @param properties
	 *            - The live properties map of {@link Configuration}
	 */
	void process(Map<String, String> properties);
}
