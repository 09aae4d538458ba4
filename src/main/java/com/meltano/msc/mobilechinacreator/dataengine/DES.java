package com.meltano.msc.mobilechinacreator.dataengine;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) over UTF-8 text, with the cipher text as Base64. The key is the first
 * eight bytes of the key text. A null, blank or unreadable input gives "".
 */
public class DES {

	public static String encryptDES(String plain, String key) {
		if (plain == null || key == null) {
			return "";
		}
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decryptDES(String cipherText, String key) {
		if (cipherText == null || cipherText.trim().length() == 0 || key == null) {
			return "";
		}
		try {
			byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, factory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}
}
