package app.common.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered credentials of the login screen (file se.txt): AES with a key derived
 * from the given key string, Base64 text without line breaks (so the '#' separators of the file
 * stay unambiguous).
 */
public final class CryptoHelper {

	private CryptoHelper() {
	}

	/**
	 * The key string must be the same one later given to decrypt, since the AES key is derived
	 * only from it.
	 */
	public static String encrypt(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
		// Malformed Base64 or ciphertext throws instead of returning a value.
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Uses the first 16 of the 32 SHA-256 bytes as a 128-bit AES key.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
