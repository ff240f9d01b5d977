import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.zoho.conf.Configuration;
import com.zoho.conf.Decrypter;

/**
 * <p>
 * An application that reads its conf/configuration.properties through
 * {@link Configuration}, then prints what its listeners hear until it is
 * stopped.
 * </p>
 */
public class Example {

	/**
	 * <p>
	 * The example's own {@link Decrypter}, named by ce.decrypter: the stored
	 * value is Base64.
	 * </p>
	 */
	public static class Base64Decrypter implements Decrypter {

		@Override
		public String decrypt(String value) {

			return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
		}
	}

	public static void main(String[] args) throws InterruptedException {

		System.out.println("app.home = " + Configuration.getString("app.home"));
		System.out.println("app.context = " + Configuration.getString("app.context"));
		System.out.println("shop.name = " + Configuration.getString("shop.name"));
		System.out.println("shop.port = " + Configuration.getInteger("shop.port"));
		System.out.println("shop.max.upload = " + Configuration.getLong("shop.max.upload"));
		System.out.println("shop.open = " + Configuration.getBoolean("shop.open"));
		System.out.println("shop.threads = " + Configuration.getInteger("shop.threads", 4) + " (default, not in the file)");
		System.out.println("db.password, decrypted = " + Configuration.decrypt("db.password"));

		Configuration.registerKey("shop.name", (key, value) -> System.out.println("key listener heard " + key + " = " + value));

		Configuration.registerKeyPattern("feature\\..*",
				(key, value) -> System.out.println("pattern listener heard " + key + " = " + value));

		System.out.println("Listening for reloads; Ctrl-C stops.");

		Thread.currentThread().join();
	}
}
