package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	private static final int BUFFER_SIZE = 4096;
	private static final String KEY_ALGORITHM = "RSA";
	// The padding is named because a bare "RSA" means no padding on Android and PKCS#1 on the JDK
	private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Reads a PKCS#8 private key, either PEM ("-----BEGIN PRIVATE KEY-----" lines around the
	 * base64 text) or the bare base64 text. The stream is closed.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream stream) throws Exception {
		ByteArrayOutputStream contents = new ByteArrayOutputStream();
		try {
			int len;
			byte[] buffer = new byte[ BUFFER_SIZE ];
			while ((len = stream.read(buffer)) > 0) contents.write(buffer, 0, len);
		} finally {
			stream.close();
		}
		// PEM header and footer lines are dropped; the line breaks of the base64 text are
		// ignored by the decoder.
		String key = new String(contents.toByteArray(), StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}
	
	/**
	 * Decrypts base64 text that was encrypted with the matching public key and returns it as UTF-8.
	 */
	public static String rsaDecrypt(PrivateKey key, String encrypted_text) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(encrypted_text, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
