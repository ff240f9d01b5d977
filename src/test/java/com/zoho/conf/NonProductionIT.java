/*
 * Expects two things with production=false and no enable.ce: decrypt fails for lack of
 * ce.decrypter, and touching the lock file reloads nothing.
 */
package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>
 * production=false without enable.ce, and no ce.decrypter.
 * </p>
 */
public class NonProductionIT {

	@BeforeClass
	public static void writeConf() throws Exception {

		ConfHome.writeConf("production=false", "value=1");
	}

	@Test
	public void decryptWithoutDecrypterThrows() {

		assertThrows(RuntimeException.class, () -> Configuration.decrypt("value"));
	}

	@Test
	public void touchingTheLockFileReloadsNothing() throws Exception {

		assertEquals("1", Configuration.getString("value"));

		ConfHome.writeConf("production=false", "value=2");
		ConfHome.touchLock();
		// Three seconds spans several one-second WatchFile checks, so the unchanged "1" shows no
		// reload took place.
		Thread.sleep(3000);

		assertEquals("1", Configuration.getString("value"));
	}
}
