/*
 * Checks Configuration against one conf/configuration.properties written before all tests. It
 * checks that values are trimmed, that app.home and app.context come from the home folder, and
 * that typed reads parse values or fall back to defaults. It also checks that decrypt goes through
 * the class named by ce.decrypter, that the conf.provider class can add keys, and that registering
 * rejects bad arguments. Every test but the ROOT one reads the Configuration already loaded by the
 * test's class loader.
 */
package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>
 * Loading, typed reads, the decrypter and the provider, and registering, with
 * {@link Configuration} loaded from target/lib/conf.jar.
 * </p>
 */
public class ConfigurationIT {

	/**
	 * <p>
	 * The test's decrypter: the value reversed.
	 * </p>
	 */
	public static class ReverseDecrypter implements Decrypter {

		@Override
		public String decrypt(String value) {

			// Reversing turns the stored "terces" back into "secret", the value
			// decryptGoesThroughTheNamedDecrypter expects.
			return new StringBuilder(value).reverse().toString();
		}
	}

	/**
	 * <p>
	 * The test's provider: puts a key made of two loaded values.
	 * </p>
	 */
	public static class CopyProvider implements Processor {

		@Override
		public void process(Map<String, String> properties) {

			// Runs with the live map on load, and app.context is already present then: with
			// name=shop and target/ under a folder P, provided.name becomes shop@/P.
			properties.put("provided.name", properties.get("name") + "@" + properties.get("app.context"));
		}
	}

	@BeforeClass
	public static void writeConf() throws Exception {

		// The spaces around shop and 42 check trimming; 9000000000 is beyond int range, so only
		// getLong can read it; TRUE in upper case still reads as true. Nested classes are named
		// with $, the binary name Class.forName needs.
		ConfHome.writeConf("name =   shop  ", "count = 42 ", "big=9000000000", "flag=TRUE", "secret.value=terces",
				"ce.decrypter=com.zoho.conf.ConfigurationIT$ReverseDecrypter",
				"conf.provider=com.zoho.conf.ConfigurationIT$CopyProvider");
	}

	@Test
	public void loadingTrimsValuesAndSetsHomeAndContext() throws Exception {

		// The canonical form is used because app.home is expected as the resolved absolute path of
		// target/, and app.context as "/" plus the name of its parent folder.
		File home = ConfHome.HOME.getCanonicalFile();

		assertEquals("shop", Configuration.getString("name"));
		assertEquals(home.getPath(), Configuration.getString("app.home"));
		assertEquals("/" + home.getParentFile().getName(), Configuration.getString("app.context"));
	}

	@Test
	public void contextIsEmptyForAHomeUnderRoot() throws Exception {

		// The ROOT test gives the home a parent folder named ROOT, which must yield an empty
		// context instead of /ROOT, so a copy of the jar and its own conf folder are laid out
		// there.
		File home = new File(ConfHome.HOME, "ROOT/home");
		File jar = new File(home, "lib/conf.jar");
		jar.getParentFile().mkdirs();
		new File(home, "conf").mkdirs();
		Files.copy(new File(ConfHome.HOME, "lib/conf.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(home, "conf/configuration.properties").toPath(), Collections.singletonList("production=false"));

		ClassLoader previous = Thread.currentThread().getContextClassLoader();

		// The null parent stops delegation to the test's own Configuration, so a separate copy of
		// the class initialises and loads from this home. The context loader is switched for the
		// duration and restored in finally.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {

			Thread.currentThread().setContextClassLoader(loader);
			Class<?> root = Class.forName(Configuration.class.getName(), true, loader);

			// Reflection is needed because the class from this loader is not the Configuration
			// type the test was compiled against.
			assertEquals("", root.getMethod("getString", String.class).invoke(null, "app.context"));
			assertEquals(home.getCanonicalPath(), root.getMethod("getString", String.class).invoke(null, "app.home"));

		} finally {

			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void typedReads() {

		assertEquals("none", Configuration.getString("missing", "none"));
		assertEquals("shop", Configuration.getString("name", "none"));
		assertTrue(Configuration.getBoolean("flag"));
		// A missing key reads as false here and as 0 from getInteger, without throwing.
		assertFalse(Configuration.getBoolean("missing"));
		assertTrue(Configuration.getBoolean("missing", "true"));
		// The default applies only to a missing key: name holds "shop", which is not true, so the
		// result is false.
		assertFalse(Configuration.getBoolean("name", "true"));
		assertEquals(42, Configuration.getInteger("count"));
		assertEquals(0, Configuration.getInteger("missing"));
		assertEquals(7, Configuration.getInteger("missing", 7));
		assertEquals(9000000000L, Configuration.getLong("big"));
		assertEquals(5L, Configuration.getLong("missing", 5L));
		// A present non-numeric value throws NumberFormatException even when a default is given.
		assertThrows(NumberFormatException.class, () -> Configuration.getInteger("name"));
		assertThrows(NumberFormatException.class, () -> Configuration.getLong("name", 1L));
	}

	@Test
	public void decryptGoesThroughTheNamedDecrypter() {

		assertEquals("secret", Configuration.decrypt("secret.value"));
	}

	@Test
	public void providerSeesLoadedPropertiesAndItsKeysAreRead() throws Exception {

		String context = "/" + ConfHome.HOME.getCanonicalFile().getParentFile().getName();

		assertEquals("shop@" + context, Configuration.getString("provided.name"));
	}

	@Test
	public void registeringRejectsNullAndEmptyArguments() {

		ConfigurationListener listener = (key, value) -> {
		};

		// Empty keys, null listeners, and null or empty collections or patterns all give
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKey("", listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKey("name", null));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeys(null, listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeys(Collections.emptySet(), listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeyPattern(null, listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeyPatterns(Collections.emptySet(), listener));
	}
}
