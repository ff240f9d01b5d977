package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * <p>
 * {@link Configuration} class for the ease access to configuration
 * properties.
 * </p>
 */
public class Configuration implements WatchFileListener {

	private static final String PROP_FILE = "configuration.properties";

	private static final String LOCK_FILE_NAME = "configuration.lock";

	private static final String KEY_CONF_PROVIDER = "conf.provider";

	private static final String KEY_DECRYPTER_IMPL = "ce.decrypter";

	private static final String APP_HOME = "app.home";

	private static final String APP_CONTEXT = "app.context";

	private static final String ROOT_CONTEXT_DIR = "ROOT";

	private static final String DEFAULT_CONF_PROVIDER = "com.zoho.sas.container.ConfProcessor";

	private static final String DEFAULT_OBFUSCATE_KEYS_PATTERN = "password,passphrase,authtoken,iscticket,client.id,secret,refreshtoken,privatekey";

	private static final String KEY_OBFUSCATE_KEYS_PATTERN = "obfuscate.keys.pattern";

	private static final String KEY_PRODUCTION_MODE = "production";

	private static final String KEY_ENABLE_CE = "enable.ce";

	private static File serverHome;

	private static File confFile;

	private static File lockFile;

	private static WatchFile watchFile = null;

	private static ConcurrentHashMap<String, String> confProps = new ConcurrentHashMap<>();

	private static ConcurrentHashMap<String, String> reloadedProps = null;

	private static Decrypter decrypter = null;

	private static Map<String, List<ConfigurationListener>> keyVsListeners = new HashMap<>();

	private static Map<String, List<ConfigurationListener>> keyPatternVsListeners = new HashMap<>();

	private static Set<String> sensitiveKeys = new HashSet<>();

	private static Set<String> obfuscateKeysPattern = new HashSet<>();

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());

	static {

		try {

			serverHome = getServerHome();

			confFile = new File(serverHome, File.separator + "conf" + File.separator + PROP_FILE);

			lockFile = new File(serverHome, File.separator + "conf" + File.separator + LOCK_FILE_NAME);

		} catch (URISyntaxException uriException) {

			LOGGER.log(Level.SEVERE, "Exception occurred while finding out the classloader path:", uriException);

		} catch (UnsupportedEncodingException encodingException) {

			LOGGER.log(Level.SEVERE, "Exception occurred while decoding the server home path:", encodingException);
		}

		// Must run before the getBoolean checks below, which read confProps.
		loadProperties();

		// Production defaults to "true", so the watcher runs unless production holds some other
		// value and enable.ce is not "true".
		if (getBoolean(KEY_PRODUCTION_MODE, "true") || getBoolean(KEY_ENABLE_CE, "false")) {
			// Reloads are driven by changes to configuration.lock, not to the properties file;
			// this instance only receives onModify.
			watchFile = new WatchFile(lockFile, new Configuration());
			watchFile.setDaemon(true);
			watchFile.start();
		}

		// Any lock file present at startup is deleted after the watcher has started.
		if (lockFile.exists()) {
			lockFile.delete();
		}
	}

	/**
	 * <p>
	 * Decrypts and returns the property value of the specified key in the
	 * configuration.properties
	 * </p>
	 * 
	 * @param key
	 *            - The key whose property value has to be decrypted
	 * @return String - The decrypted string
	 */
	public static String decrypt(String key) {

		// A missing key is passed to the decrypter as null.
		String encryptedValue = confProps.get(key);

		if (decrypter == null) {

			throw new RuntimeException("No suitable Decrypter implementation found.");
		}

		return decrypter.decrypt(encryptedValue);
	}

	/**
	 * <p>
	 * Returns the String value of the specified key present in the
	 * configuration.properties.
	 * </p>
	 *
	 * @param key
	 *            - The key whose String value is to be found.
	 * @return String Value of key present in configuration.properties
	 */
	public static String getString(String key) {

		return confProps.get(key);
	}

	/**
	 * <p>
	 * Returns the String value of the specified key present in the
	 * configuration.properties. If the value of the key is null then it returns the
	 * specified default value.
	 * </p>
	 *
	 * @param key
	 *            - The key whose String value is to be found.
	 * @param defaultValue
	 *            - The String value to be kept when the key doesn't exist or value is null.
	 * @return String Value of key present in configuration.properties
	 */
	public static String getString(String key, String defaultValue) {

		// ConcurrentHashMap holds no null values, so the default applies only when the key is
		// absent.
		return confProps.getOrDefault(key, defaultValue);
	}

	/**
	 * <p>
	 * Returns the Boolean value of the specified key present in the
	 * configuration.properties. If the value of the key is null then it returns
	 * false.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Boolean value is to be found.
	 * @return Boolean Value of key present in configuration.properties
	 */
	public static boolean getBoolean(String key) {

		return getBoolean(key, null);
	}

	/**
	 * <p>
	 * Returns the Boolean value of the specified key present in the
	 * configuration.properties. If the value of the key is null then it returns the
	 * specified default value.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Boolean value is to be found.
	 * @param defaultValue
	 *            - The Boolean value to be kept when the key doesn't exist or value is null.
	 * @return Boolean Value of key present in configuration.properties
	 */
	public static boolean getBoolean(String key, String defaultValue) {

		String value = confProps.getOrDefault(key, defaultValue);

		// Only "true", in any case, parses as true. Any other value, or a missing key with a null
		// default, gives false.
		return Boolean.parseBoolean(value);
	}

	/**
	 * <p>
	 * Returns the Integer value of the specified key present in the
	 * configuration.properties.If the value of the key is null then it returns 0.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Integer value is to be found.
	 * @return Integer Value of key present in configuration.properties
	 */
	public static int getInteger(String key) {

		return getInteger(key, 0);
	}

	/**
	 * <p>
	 * Returns the Integer value of the specified key present in the
	 * configuration.properties.If the value of the key is null then it returns the
	 * specified default value.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Integer value is to be found.
	 * @param defaultValue
	 *            - The Integer value to be kept when the key doesn't exist or value is null.
	 * @return Integer Value of key present in configuration.properties
	 */
	public static int getInteger(String key, int defaultValue) {

		String value = confProps.getOrDefault(key, defaultValue + "");

		// The default goes through the same parse, and a non-numeric value throws
		// NumberFormatException. Values are trimmed when loaded, so " 42 " reads as 42.
		return Integer.parseInt(value);
	}

	/**
	 * <p>
	 * Returns the Long value of the specified key present in the
	 * configuration.properties.If the value of the key is null then it returns 0.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Long value is to be found.
	 * @return Long Value of key present in configuration.properties
	 */
	public static long getLong(String key) {

		return getLong(key, 0L);
	}

	/**
	 * <p>
	 * Returns the Long value of the specified key present in the
	 * configuration.properties.If the value of the key is null then it returns the
	 * specified default value.
	 * </p>
	 *
	 * @param key
	 *            - The key whose Long value is to be found.
	 * @param defaultValue
	 *            - The Long value to be kept when the key doesn't exist or value is null.
	 * @return Long Value of key present in configuration.properties
	 */
	public static long getLong(String key, long defaultValue) {

		String value = confProps.getOrDefault(key, defaultValue + "");

		return Long.parseLong(value);
	}

	private static void checkIfListenerIsValid(ConfigurationListener listener) {

		if (!(listener instanceof ConfigurationListener)) {

			throw new IllegalArgumentException(
					"Object :" + listener + " isn't an instance of " + ConfigurationListener.class.getName());
		}
	}

	private static synchronized void populateListenerForKey(String key, ConfigurationListener listener) {

		LOGGER.info("Registering listener for key: " + key);

		List<ConfigurationListener> listeners = keyVsListeners.get(key);

		if (listeners == null || listeners.isEmpty()) {

			listeners = new ArrayList<>();
			keyVsListeners.put(key, listeners);
		}

		// There is no duplicate check, so registering the same listener twice for a key makes it
		// get called twice per change.
		listeners.add(listener);
	}

	private static synchronized void populateListenerForKeyPattern(String pattern, ConfigurationListener listener) {

		Enumeration<String> e = confProps.keys();

		List<ConfigurationListener> listeners = keyPatternVsListeners.get(pattern);

		if (listeners == null || listeners.isEmpty()) {

			listeners = new ArrayList<>();
			keyPatternVsListeners.put(pattern, listeners);
		}

		listeners.add(listener);

		Pattern p = Pattern.compile(pattern);

		while (e.hasMoreElements()) {

			String key = e.nextElement();

			// This is a whole-key match: db\..* matches db.url but not mydb.url. Only keys present
			// now are bound here; keys added later are bound by checkAndAddListeners on reload.
			if (p.matcher(key).matches()) {

				populateListenerForKey(key, listener);
			}
		}
	}

	/**
	 * <p>
	 * To register a listener for a list of keys.
	 * </p>
	 * 
	 * @param keys
	 *            - The keys for which the listener wants to be notified on change
	 * @param listener
	 *            - The listener who wants to be notified
	 */
	public static void registerKeys(Set<String> keys, ConfigurationListener listener) {

		if (listener == null || keys == null || keys.isEmpty()) {

			throw new IllegalArgumentException("Either the listener or the keys are null / empty");
		}

		checkIfListenerIsValid(listener);

		Iterator<String> keyIterator = keys.iterator();

		while (keyIterator.hasNext()) {

			String key = keyIterator.next();

			populateListenerForKey(key, listener);
		}
	}

	/**
	 * <p>
	 * To register a listener for a single key.
	 * </p>
	 * 
	 * @param key
	 *            - The key for which the listener wants to be notified on change
	 * @param listener
	 *            - The listener who wants to be notified
	 */
	public static void registerKey(String key, ConfigurationListener listener) {

		if (listener == null || key == null || key.isEmpty()) {
			throw new IllegalArgumentException("Either the listener or the key is null / empty");
		}

		checkIfListenerIsValid(listener);

		populateListenerForKey(key, listener);
	}

	/**
	 * <p>
	 * To register a listener for keys specified as a set of regular
	 * expressions.
	 * </p>
	 * 
	 * @param keyPatterns
	 *            - A set of regular expressions that represents the keys of
	 *            configuration.properties for which the listener wants to be
	 *            notified on change
	 * @param listener
	 *            - The listener who wants to be notified
	 */
	public static void registerKeyPatterns(Set<String> keyPatterns, ConfigurationListener listener) {

		if (listener == null || keyPatterns == null || keyPatterns.isEmpty()) {

			throw new IllegalArgumentException("Either the listener or the key patterns are null / empty");
		}

		checkIfListenerIsValid(listener);

		Iterator<String> patternIterator = keyPatterns.iterator();

		while (patternIterator.hasNext()) {

			String keyPattern = patternIterator.next();

			populateListenerForKeyPattern(keyPattern, listener);
		}
	}

	/**
	 * <p>
	 * To register a listener for a key pattern specified as a regular expression.
	 * </p>
	 * 
	 * @param keyPattern
	 *            - A single regular expression that represents the keys of
	 *            configuration.properties for which the listener wants to be
	 *            notified on change
	 * @param listener
	 *            - The listener who wants to be notified
	 */
	public static void registerKeyPattern(String keyPattern, ConfigurationListener listener) {

		if (listener == null || keyPattern == null || keyPattern.isEmpty()) {

			throw new IllegalArgumentException("Either the listener or the key patterns are null / empty");
		}

		checkIfListenerIsValid(listener);

		populateListenerForKeyPattern(keyPattern, listener);
	}

	/**
	 * Sets the key fragments, taken from the configuration, whose values need to
	 * be masked in logs
	 */
	private static void setObfuscateKeysPattern() {

		// Fragments are split on commas without trimming, and empty ones are dropped.
		// "password,,secret" gives two fragments, and an empty setting gives none, so nothing is
		// masked.
		obfuscateKeysPattern = new HashSet<>(
				Arrays.asList(reloadedProps.getOrDefault(KEY_OBFUSCATE_KEYS_PATTERN, DEFAULT_OBFUSCATE_KEYS_PATTERN).split(",")));

		Iterator<String> patternIterator = obfuscateKeysPattern.iterator();

		while (patternIterator.hasNext()) {

			String pattern = patternIterator.next();

			if (pattern == null || pattern.isEmpty()) {
				patternIterator.remove();
			}
		}
	}

	private static void normalizeValues() {

		StringBuilder sb = new StringBuilder("{");

		Enumeration<String> e = confProps.keys();

		while (e.hasMoreElements()) {

			String key = e.nextElement();

			String value = confProps.get(key);

			if (value != null) {
				value = value.trim();
				confProps.put(key, value);
			}

			Iterator<String> patternIterator = obfuscateKeysPattern.iterator();

			while (patternIterator.hasNext()) {

				String pattern = patternIterator.next();

				// This is a plain, case-sensitive substring test: db.password is masked,
				// DB.PASSWORD is not.
				if (key.contains(pattern)) {
					value = "***@***";
				}
			}

			// Keys absent from the reloaded file are logged as removed and left out of the
			// summary; their trimmed value stays in confProps.
			if (value != null && reloadedProps.get(key) == null) {
				LOGGER.log(Level.INFO, "Property removed. Key:{0}", key);
				continue;
			}

			sb.append(key).append("=").append(value).append(", ");
		}

		LOGGER.log(Level.INFO, "Properties loaded through Configuration API: {0}", sb.append("}").toString());
	}

	/**
	 * Rebuilt from the keys of the reloaded file; printPropertyDiff masks values by this set.
	 */
	private static void setSensitiveKeys() {

		sensitiveKeys = new HashSet<>();
		Enumeration<String> e = reloadedProps.keys();

		while (e.hasMoreElements()) {

			String key = e.nextElement();

			Iterator<String> patternIterator = obfuscateKeysPattern.iterator();

			while (patternIterator.hasNext()) {

				String pattern = patternIterator.next();

				if (key.contains(pattern)) {
					sensitiveKeys.add(key);
				}
			}
		}
	}

	private static void loadProviderImplementation() {

		// Falls back to the default provider when conf.provider is unset.
		String baseClass = getString(KEY_CONF_PROVIDER, DEFAULT_CONF_PROVIDER);

		if (baseClass != null && !baseClass.isEmpty()) {

			try {

				Class<?> c = Class.forName(baseClass);

				Object o = c.newInstance();

				if (!(o instanceof Processor)) {

					LOGGER.log(Level.INFO, "Skipping the plug custom implementation part as class :" + baseClass
							+ " isn't an instance of " + Processor.class.getName());
					return;
				}

				((Processor) o).process(confProps);

			} catch (Exception exception) {

				// Any failure, including a missing class, is logged at INFO and loading continues
				// without the provider.
				LOGGER.log(Level.INFO, "Exception occured while plugging custom implementation. Skipping the same ... ",
						exception);
			}
		}
	}

	private static void loadDecrypter() {

		String baseClass = getString(KEY_DECRYPTER_IMPL);

		if (baseClass != null && !baseClass.isEmpty()) {

			try {

				Class<?> c = Class.forName(baseClass);

				Object o = c.newInstance();

				if (!(o instanceof Decrypter)) {

					LOGGER.log(Level.INFO, "{0} isn't an instance of {1}", new Object[] { baseClass, Decrypter.class.getName() });
					return;
				}

				// The decrypter is only ever replaced here, never cleared. A reload with
				// ce.decrypter removed or invalid keeps the previous one.
				decrypter = (Decrypter) o;

				LOGGER.log(Level.INFO, "Loaded Decrypter impl successfully: {0}", baseClass);

			} catch (Exception exception) {

				LOGGER.log(Level.INFO, "Exception occured while loading Decrypter impl. Skipping the same ... ",
						exception);
			}
		}
	}

	private static void loadProperties() {

		if (confFile.exists()) {

			try (FileInputStream fis = new FileInputStream(confFile)) {

				Properties props = new Properties();
				props.load(fis);
				
				reloadedProps = new ConcurrentHashMap<>();

				Enumeration<?> elements = props.propertyNames();

				while (elements.hasMoreElements()) {

					String key = (String) elements.nextElement();
					String value = props.getProperty(key);

					reloadedProps.put(key, value);
				}

				// Merges into confProps without clearing it; removed keys are handled in onModify.
				// reloadedProps keeps the untrimmed values.
				confProps.putAll(reloadedProps);

				// The fragment set must be built before setSensitiveKeys and normalizeValues,
				// which both read it.
				setObfuscateKeysPattern();

				setSensitiveKeys();

				normalizeValues();

				// The last segment of the server home's parent names the context. For
				// /srv/apps/shop/home it is "/shop", and for a ROOT directory it is empty.
				String contextPath = serverHome.getParent();
				String contextDir = contextPath.substring(contextPath.lastIndexOf(File.separator) + 1,
						contextPath.length());
				String context = ROOT_CONTEXT_DIR.equals(contextDir) ? "" : File.separator + contextDir;
				String appHome = serverHome.getCanonicalPath();

				// These are put after the file's entries, so they override any app.home or
				// app.context set in the file.
				confProps.put(APP_HOME, appHome);

				LOGGER.log(Level.INFO, "app.home - {0}", appHome);

				confProps.put(APP_CONTEXT, context);

				LOGGER.log(Level.INFO, "app.context - {0}", context);

				// The provider gets the live confProps after app.home and app.context are set.
				// loadDecrypter runs after it, so ce.decrypter is read from whatever the provider
				// left in confProps.
				loadProviderImplementation();

				loadDecrypter();

			} catch (Exception e) {

				LOGGER.log(Level.SEVERE, "Exception while loading properties from " + PROP_FILE, e);
			}
		}
	}

	private static File getServerHome() throws URISyntaxException, UnsupportedEncodingException {

		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

		// The load.resource system property changes which resource is looked up, but the suffixes
		// searched below stay fixed.
		URL ceMainClassJarURL = classLoader
				.getResource(System.getProperty("load.resource", "com/zoho/conf/Configuration.class"));

		URI ceMainClassJarURI = ceMainClassJarURL.toURI();

		// This drops the jar: scheme and leaves the nested file: URI. Raw forms keep percent
		// escapes, so the path is decoded only once at the end.
		String ceMainClassFileString = ceMainClassJarURI.getRawSchemeSpecificPart();

		URI ceMainClassFileURI = URI.create(ceMainClassFileString);

		String confClassPath = ceMainClassFileURI.getRawPath();

		// The class must be loaded from conf.jar under lib or ppmLib, and the path before that
		// suffix is the server home. For example,
		// jar:file:/opt/app%20x/lib/conf.jar!/com/zoho/conf/Configuration.class gives the raw path
		// /opt/app%20x/lib/conf.jar!/..., then /opt/app%20x, which decodes to /opt/app x.
		int libIndex = confClassPath.lastIndexOf("/lib/conf.jar!/com/zoho/conf/Configuration.class") > 0
				? confClassPath.lastIndexOf("/lib/conf.jar!/com/zoho/conf/Configuration.class")
				: confClassPath.lastIndexOf("/ppmLib/conf.jar!/com/zoho/conf/Configuration.class");

		String serverHome = confClassPath.substring(0, libIndex);

		// URLDecoder also turns '+' into a space.
		String decodedServerHome = URLDecoder.decode(serverHome, "UTF-8");

		return new File(decodedServerHome);
	}

	private static synchronized void notify(Properties diffProps) {

		Enumeration<?> e = diffProps.propertyNames();

		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();
			String value = diffProps.getProperty(key);

			List<ConfigurationListener> listeners = keyVsListeners.get(key);

			if (listeners != null && !listeners.isEmpty()) {

				LOGGER.info("Invoking registered listener(s) for the key: " + key);

				Iterator<ConfigurationListener> listenerIterator = listeners.iterator();

				while (listenerIterator.hasNext()) {

					ConfigurationListener listener = listenerIterator.next();

					// Listeners receive the new value; keys without a registered listener are
					// skipped.
					listener.valueChanged(key, value);
				}
			}
		}
	}

	private static synchronized void checkAndAddListeners(String newKey) {

		Iterator<Map.Entry<String, List<ConfigurationListener>>> entryIterator = keyPatternVsListeners.entrySet().iterator();

		while (entryIterator.hasNext()) {

			Map.Entry<String, List<ConfigurationListener>> entry = entryIterator.next();

			if (Pattern.matches(entry.getKey(), newKey)) {

				LOGGER.info("Populating registered listeners for pattern: " + entry.getKey() + " for newly added key:" + newKey);

				Iterator<ConfigurationListener> listenerIterator = entry.getValue().iterator();

				while (listenerIterator.hasNext()) {

					ConfigurationListener listener = listenerIterator.next();

					List<ConfigurationListener> keyListeners = keyVsListeners.get(newKey);

					// A key that returns after its removal still holds the listeners bound to it.
					if (keyListeners == null || !keyListeners.contains(listener)) {
						populateListenerForKey(newKey, listener);
					}
				}
			}
		}
	}

	private static void printPropertyDiff(Properties diffProps) {

		StringBuilder sb = new StringBuilder("{");

		Enumeration<Object> e = diffProps.keys();

		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();

			String value = diffProps.getProperty(key);

			if (value != null) {

				// Masked by the sensitive keys of the reload just done.
				if (sensitiveKeys.contains(key)) {
					value = "***@***";
				}

				sb.append(key).append("=").append(value).append(", ");
			}
		}

		LOGGER.log(Level.INFO, "modified / added properties: {0}", sb.append("}").toString());
	}

	@Override
	public void onModify() {

		LOGGER.info(PROP_FILE + " modified");

		// This is a snapshot of the values before the reload. Every old key is still in confProps
		// during the loop, so each one is either dropped as unchanged or replaced. Afterwards
		// diffProps holds only added and changed keys.
		Properties diffProps = new Properties();
		diffProps.putAll(confProps);

		// Copied before loadProperties rebuilds sensitiveKeys, so a removed key is masked by the
		// rules that applied to it.
		Set<String> oldSensitiveKeys = new HashSet<>(sensitiveKeys);

		// The file's entries before the reload; loadProperties replaces reloadedProps.
		Map<String, String> oldFileProps = reloadedProps;

		loadProperties();

		Enumeration<String> e = confProps.keys();

		while (e.hasMoreElements()) {

			String newKey = e.nextElement();

			String newValue = confProps.get(newKey);

			if (newKey != null && newValue != null) {

				String oldValue = diffProps.getProperty(newKey);

				if (oldValue == null) {
					diffProps.put(newKey, newValue);
					// A new key is matched against the stored patterns so that its listeners are
					// attached before notify runs, and they hear about this same change.
					checkAndAddListeners(newKey);
					continue;
				}

				// loadProperties only adds and overwrites, so a key dropped from the file is still
				// in confProps with its old value. It is found by its absence from reloadedProps
				// while the previous file held it, so app.home, app.context and a provider's keys
				// stay. It is removed here, with its value masked by the sensitive keys in force
				// before the reload.
				if (oldValue != null && reloadedProps.get(newKey) == null && oldFileProps.containsKey(newKey)) {
					confProps.remove(newKey);
					String value = oldSensitiveKeys.contains(newKey) ? "***@***" : oldValue;
					LOGGER.info("removed property key:" + newKey + ", value:" + value);
				}

				// A removed key still holds its old value, so it also reaches this check and is
				// dropped from the diff. Listeners are told only of added or changed values.
				if (oldValue.equals(newValue)) {
					diffProps.remove(newKey, newValue);
					continue;
				}

				diffProps.replace(newKey, oldValue, newValue);
			}
		}

		printPropertyDiff(diffProps);

		if (!diffProps.isEmpty()) {
			notify(diffProps);
		}
	}
}
