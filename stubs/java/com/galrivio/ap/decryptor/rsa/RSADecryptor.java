// Stand-in for the platform's RSA decryptor: decrypts a Base64 RSA value (PKCS#1 v1.5 padding)
// with the private key kept for this build in stubs/resources/rsa/private.pem.
package com.galrivio.ap.decryptor.rsa;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts values encrypted with stubs/resources/rsa/public.pem, e.g.
 * {@code printf '%s' secret | openssl pkeyutl -encrypt -pubin -inkey stubs/resources/rsa/public.pem | base64 -w0}.
 */
public class RSADecryptor {

	private static final String PRIVATE_KEY = "/rsa/private.pem";

	/**
	 * Returns the plain text of a Base64 RSA value.
	 */
	public String rsaDecrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey());
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot decrypt the RSA value", e);
		}
	}

	private static PrivateKey privateKey() throws IOException, GeneralSecurityException {
		try (InputStream in = RSADecryptor.class.getResourceAsStream(PRIVATE_KEY)) {
			if (in == null) {
				throw new IOException("Private key " + PRIVATE_KEY + " not on the classpath");
			}
			String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
					.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		}
	}
}
