package com.zoho.conf;

/**
 * <p>
 * Decrypts the values of configuration.properties. The implementation is the
 * calling application's, named by the ce.decrypter property.
 * </p>
 */
public interface Decrypter {

	/**
	 * <p>
	 * Decrypts the specified value.
	 * </p>
	 *
	 * @param value
	 *            - The encrypted value, null for a missing key
	 * @return String - The decrypted value
	 */
	String decrypt(String value);
}
