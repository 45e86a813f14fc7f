/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a raw key and
 * IV supplied by the caller. Both public methods wrap the key, get an initialised Cipher in the
 * matching mode from getCipher, and run a single doFinal. Every failure is logged and returned as
 * null rather than thrown, so callers must check for null.
 */
package com.android.alog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class UtilEncryption {
	private final static String TAG = "UtilEncryption";

	/**
	 * データを暗号化する。
	 * @param targetData 暗号化対象のデータ
	 * @param KEY 暗号化Key
	 * @param IV IV
	 * @return NULLの場合は、エラー
	 */
	public static byte[] encrypt(byte[] targetData, byte[] KEY, byte[] IV) {
		DebugLog.debugLog(TAG, "start - encrypt");
		byte[] retBytes = null;
		// Only null is checked here. A key that is not 16, 24 or 32 bytes long, or an IV that is
		// not 16 bytes long, fails later in cipher.init, and that also yields null.
		if ((KEY == null) || (IV == null)) {
			DebugLog.debugLog(TAG, "end1 - encrypt param error");
			return retBytes;
		}
		try {
			SecretKey key = new SecretKeySpec(KEY, "AES");
			Cipher cipher = getCipher(
					Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			if (cipher == null) {
				DebugLog.debugLog(TAG, "end2 - encrypt getCipher() error");
				return retBytes;
			}
			// Padding rounds the output up to the next multiple of 16 and always adds at least one
			// byte, so 20 bytes become 32 and exactly 16 bytes also become 32. A null targetData
			// makes doFinal throw, and the catch below returns null.
			retBytes = cipher.doFinal(targetData);
		} catch (Exception e) {
			DebugLog.errorLog(TAG, "exception", e);
			e.printStackTrace();
			return null;
		}

		DebugLog.debugLog(TAG, "end - encrypt ");
		return retBytes;
	}

	/**
	 * データを復号する。
	 * @param targetData 復号対象のデータ
	 * @param KEY 暗号化Key
	 * @param IV IV
	 * @return NULLの場合は、エラー
	 */
	public static byte[] decrypt(byte[] targetData, byte[] KEY, byte[] IV) {
		DebugLog.debugLog(TAG, "start - decrypt");
		byte[] retBytes = null;
		if ((KEY == null) || (IV == null)) {
			DebugLog.debugLog(TAG, "end1 - decrypt param error ");
			return retBytes;
		}
		try {
			SecretKey key = new SecretKeySpec(KEY, "AES");

			Cipher cipher = getCipher(
					Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			if (cipher == null) {
				DebugLog.debugLog(TAG, "end2 - decrypt getCipher() error");
				return retBytes;
			}
			// A wrong key or IV, or ciphertext whose length is not a multiple of 16, normally
			// fails here with a padding or block-size exception, and the catch turns it into null.
			retBytes = cipher.doFinal(targetData);
		} catch (Exception e) {
			DebugLog.errorLog(TAG, "exception", e);
			e.printStackTrace();
			return null;
		}
		DebugLog.debugLog(TAG, "end - decrypt");
		return retBytes;
	}

	/**
	 * Cipherインスタンスを取得する
	 * @param mode : Cipher.ENCRYPT_MODE & Cipher.DECRYPT_MODE
	 * @param mSkey	:暗号用Key
	 * @param ivSpec :IV
	 * @return Cipher
	 */
	private static Cipher getCipher(int mode, SecretKey mSkey,
			IvParameterSpec ivSpec) {
		DebugLog.debugLog(TAG, "start - getCipher");

		Cipher cipher = null;
		// Other Cipher mode constants, such as wrap or unwrap, are rejected before any cipher is
		// created.
		if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
			DebugLog.debugLog(TAG, "end1 - getCipher mode err");
			return null;
		}
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			DebugLog.errorLog(TAG, "NoSuchAlgorithmException", e);
			return null;
		} catch (NoSuchPaddingException e) {
			DebugLog.errorLog(TAG, "NoSuchPaddingException", e);
			return null;
		}
		try {
			cipher.init(mode, mSkey, ivSpec);
		} catch (InvalidKeyException e) {
			DebugLog.errorLog(TAG, "InvalidKeyException", e);
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			DebugLog.errorLog(TAG, "InvalidAlgorithmParameterException", e);
			return null;
		}

		DebugLog.debugLog(TAG, "end - getCipher");
		return cipher;
	}
}
