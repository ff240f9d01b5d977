package com.zoho.conf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * <p>
 * The home the tests load {@link Configuration} from: failsafe runs them
 * against target/lib/conf.jar, so the home is target/.
 * </p>
 */
final class ConfHome {

	static final File HOME = new File("target");

	private ConfHome() {
	}

	static void writeConf(String... lines) throws IOException {

		File conf = new File(HOME, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "configuration.properties").toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
	}

	static void touchLock() throws IOException {

		File lock = new File(HOME, "conf/configuration.lock");

		if (!lock.createNewFile()) {
			lock.setLastModified(System.currentTimeMillis());
		}
	}
}
