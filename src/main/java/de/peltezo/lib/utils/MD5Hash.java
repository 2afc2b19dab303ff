package de.peltezo.lib.utils;

import java.security.MessageDigest;

/**
 * This class provides a wrapper-method to MD5-hash a string into a hash-string.
 * 
 */
final class MD5Hash {


	/**
	 * The method name says MD5, but the second overload hashes with whatever algorithm is passed.
	 */
	static String md5Hash(String key) {
		return md5Hash(key, "MD5");
	}

	/**
	 * Hash a string using the provided algorithm.
	 * 
	 * @param key
	 * @param algorithm
	 * @return hashed key as string
	 */
	static String md5Hash(String key, String algorithm) {
		if (key == null) {
			return ""; //$NON-NLS-1$
		}

		byte[] input = key.getBytes();

		byte[] result = MD5Hash.md5Hash(input, algorithm);

		if (null == result) {
			return ""; //$NON-NLS-1$
		}

		String hashedKey = ""; //$NON-NLS-1$
		try {
			StringBuffer md5KeyHex = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// The 0xFF mask stops sign extension. For example, byte -1 becomes "ff" instead of
				// "ffffffff".
				md5KeyHex.append(Integer.toHexString(0xFF & result[i]));
			}
			hashedKey = md5KeyHex.toString();
		} catch (Exception e) {

		}

		return hashedKey;
	}

	/**
	 * Hash the list of bytes in params using the provided algorithm.
	 * 
	 * @param params
	 * @param algorithm
	 *            should be MD5 or SHA1
	 * @return a byte representing the hash of the input.
	 */
	static byte[] md5Hash(byte[] params, String algorithm) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithm);
			md.update(params);
			return md.digest();
		} catch (Exception e) {
			// An unknown algorithm name gives null, which the string overload turns into "".
			return null;
		}
	}

}
