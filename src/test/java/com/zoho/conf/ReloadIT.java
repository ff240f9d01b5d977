/*
 * Drives reloads by rewriting configuration.properties, touching conf/configuration.lock and
 * polling until the new file shows. It then checks which listener hears which key, that app.home,
 * app.context and provided keys survive a reload, and that masked values never reach the
 * Configuration logger in plain text. Each write carries a rising reload.seq so a finished reload
 * can be detected. The FIXED lines keep the provider and the key pattern list in every version of
 * the file.
 */
package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>
 * Reloads through the watcher: rewrite the file, touch the lock file, wait.
 * </p>
 */
public class ReloadIT {

	/**
	 * Taken by Configuration's class name, so its messages can be searched for masked values.
	 */
	private static final Logger CONF_LOGGER = Logger.getLogger(Configuration.class.getName());

	/**
	 * Synchronized because records come from reloads run on the WatchFile thread while the test
	 * reads the list.
	 */
	private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

	private static final List<String> FIXED = Arrays.asList("name=shop",
			"conf.provider=com.zoho.conf.ConfigurationIT$CopyProvider", "obfuscate.keys.pattern=password,pin");

	/**
	 * reload increments seq before writing, so reading the new number back proves the new file was
	 * loaded; the first write carries 0.
	 */
	private static int seq;

	/**
	 * <p>
	 * Records what it hears as key=value.
	 * </p>
	 */
	private static class Recorder implements ConfigurationListener {

		private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void valueChanged(String key, String value) {

			heard.add(key + "=" + value);
		}
	}

	@BeforeClass
	public static void writeConf() throws Exception {

		CONF_LOGGER.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {

				LOG.add(new SimpleFormatter().formatMessage(record));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		write();

		assertEquals("0", Configuration.getString("reload.seq"));
	}

	private static void write(String... lines) throws Exception {

		List<String> all = new ArrayList<>(Arrays.asList(lines));
		all.add("reload.seq=" + seq);
		all.addAll(FIXED);
		ConfHome.writeConf(all.toArray(new String[0]));
	}

	/**
	 * <p>
	 * Rewrites the file with the given lines beside the fixed ones, touches the
	 * lock file, and waits until the watcher has done the reload and is asleep
	 * again.
	 * </p>
	 */
	private static void reload(String... lines) throws Exception {

		seq++;
		write(lines);
		ConfHome.touchLock();

		long end = System.currentTimeMillis() + 10000;

		// The wait needs both the new reload.seq and every WatchFile thread back in TIMED_WAITING,
		// its sleep between checks. Listeners called during the reload have then returned before
		// the test asserts; the 10 s deadline fails the test instead of hanging it.
		while (!String.valueOf(seq).equals(Configuration.getString("reload.seq")) || Thread.getAllStackTraces().keySet()
				.stream().anyMatch(t -> t instanceof WatchFile && t.getState() != Thread.State.TIMED_WAITING)) {

			if (System.currentTimeMillis() > end) {
				fail("no reload within 10 s");
			}

			Thread.sleep(50);
		}
	}

	@Test
	public void reloadTellsListenersOfChangedAndAddedKeysOnly() throws Exception {

		// This first reload sets a baseline before registering, so none of these values are heard.
		reload("changed=1", "removed=x", "pre.one=1", "same=s");

		Recorder recorder = new Recorder();
		Configuration.registerKey("changed", recorder);
		Configuration.registerKeys(new HashSet<>(Arrays.asList("removed", "same")), recorder);
		Configuration.registerKeyPattern("added\\..*", recorder);
		Configuration.registerKeyPatterns(Collections.singleton("pre\\..*"), recorder);

		// Against the baseline, changed and pre.one change, added.one is new, same is unchanged
		// and removed disappears; only the first three are heard. Sorting removes any dependence
		// on the order listeners are called.
		reload("changed=2", "pre.one=2", "added.one=a", "same=s");

		List<String> heard = new ArrayList<>(recorder.heard);
		Collections.sort(heard);
		assertEquals(Arrays.asList("added.one=a", "changed=2", "pre.one=2"), heard);
		assertNull(Configuration.getString("removed"));
		assertEquals("a", Configuration.getString("added.one"));
	}

	@Test
	public void reloadKeepsAppHomeContextAndProvidedKeys() throws Exception {

		// These three keys are not in the file, so each reload must set them again. A recorder
		// hearing nothing across two reloads shows they never count as added or changed.
		String home = Configuration.getString("app.home");
		String context = Configuration.getString("app.context");
		String provided = Configuration.getString("provided.name");

		Recorder recorder = new Recorder();
		Configuration.registerKeys(new HashSet<>(Arrays.asList("app.home", "app.context", "provided.name")), recorder);

		reload();
		assertEquals(home, Configuration.getString("app.home"));
		assertEquals(context, Configuration.getString("app.context"));
		assertEquals(provided, Configuration.getString("provided.name"));

		reload();
		assertEquals(home, Configuration.getString("app.home"));
		assertTrue(recorder.heard.isEmpty());
	}

	@Test
	public void patternListenerHearsAReturningKeyOnce() throws Exception {

		reload("db.x=1");

		Recorder recorder = new Recorder();
		Configuration.registerKeyPattern("db\\..*", recorder);

		// db.x is dropped here and returns as 2, then changes to 3; each of those is heard once
		// and the removal not at all.
		reload();
		reload("db.x=2");
		reload("db.x=3");

		assertEquals(Arrays.asList("db.x=2", "db.x=3"), recorder.heard);
	}

	@Test
	public void sensitiveValuesAreMaskedInTheLog() throws Exception {

		// user.pin falls under the pin entry of FIXED's key pattern list and api.secret under
		// neither entry. Only user.pin is shown as ***@***, both when changed and when removed by
		// the third reload.
		reload("user.pin=pin-1111", "api.secret=plain-1");
		reload("user.pin=pin-2222", "api.secret=plain-2");
		reload("api.secret=plain-2");

		String log = String.join("\n", LOG);

		assertFalse(log.contains("pin-1111"));
		assertFalse(log.contains("pin-2222"));
		assertTrue(log.contains("user.pin=***@***"));
		assertTrue(log.contains("removed property key:user.pin, value:***@***"));
		assertTrue(log.contains("api.secret=plain-2"));
	}
}
