package com.galrivio.bip.components.el;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/**
 * A value encrypted with the build's public key decrypts to the same text.
 */
class RSADecryptorTest {

	@Test
	void decryptsWhatThePublicKeyEncrypted() throws Exception {
		String pem = Files.readString(Paths.get("stubs/resources/rsa/public.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("db-Pässword".getBytes(StandardCharsets.UTF_8)));
		assertEquals("db-Pässword", new RSADecryptor().rsaDecrypt(encrypted));
	}
}
