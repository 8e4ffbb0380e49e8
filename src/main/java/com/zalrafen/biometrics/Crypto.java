/*
 * Static helpers for symmetric encryption with AES in ECB mode and triple DES in CBC mode with a
 * zero IV, both with PKCS5 padding. Each public entry point fixes the algorithm, transform and key
 * length, then routes to the shared private encrypt or decrypt, which first fits the key to that
 * length. Keys come from SecureRandom, from caller bytes, or from a passphrase's UTF-8 bytes.
 * Failures are logged or swallowed and returned as null, so callers must check for null.
 */
package com.zalrafen.biometrics;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public final static int AES_KEY_LENGTH = 32;		// Key length in bytes
	public final static int DES3_KEY_LENGTH = 24;		// Key length in bytes
	/**
	 * One SecureRandom is shared by every random key request.
	 */
	private static Random rnd = new SecureRandom();
	/**
	 * Eight zero bytes, one DESede block, reused as the CBC IV by every triple-DES call so
	 * encryption and decryption agree.
	 */
	private static byte[] ivZeroes = new byte[] {  0,0,0,0,0,0,0,0 };

    private static byte[] rndKey(int length) {
		byte[] key = new byte[length];
		rnd.nextBytes(key);
		return key;
	}

    /**
     * Shorter keys get zero bytes appended and longer ones are cut: a 5-byte AES key keeps its 5
     * bytes followed by 27 zeros. A key already the right length comes back as the same array, not
     * a copy.
     */
    private static byte[] padKey(byte[] key,  int length) {
		if (length != key.length) {
			byte[] paddedKey = new byte[length];
			System.arraycopy(key, 0, paddedKey, 0, Math.min(key.length, paddedKey.length));
            return paddedKey;
		}
        return key;
	}

    /**
     * A null phrase throws inside the try and comes back as null.
     */
    private static byte[] keyFromPhrase(String phrase,  int length) {
		byte[] key = null;

		try {
			byte[] phraseKey = phrase.getBytes("UTF-8");
			key = padKey(phraseKey, length);
		} catch (Exception e) {
			;
		}
		return key;
	}

    private static byte[] encrypt(byte[] key, byte[] clearInput, int expectedKeyLength, String keyType, String cipherType, byte[] iv) {
        // key must not be null: padKey runs before the try, so its failure would escape this
        // method.
        byte[] paddedKey = padKey(key, expectedKeyLength);
		byte[] cipherOutput = null;
		try {
			// Create the secret key
			SecretKey sk = new SecretKeySpec(paddedKey, keyType);
			// Create the cipher object
			Cipher c = Cipher.getInstance(cipherType);
			// Only the triple-DES callers pass an IV; the AES ECB calls pass null and initialise
			// with the key alone.
			if (iv != null) {
				IvParameterSpec ivps = new IvParameterSpec(iv);
	            // Initialize the cipher for encryption
	            c.init(Cipher.ENCRYPT_MODE, sk, ivps);
			}
			else {
	            // Initialize the cipher for encryption
	            c.init(Cipher.ENCRYPT_MODE, sk);
			}
			// PKCS5 padding rounds the output up to the next full cipher block.
			cipherOutput = c.doFinal(clearInput);			
		} catch (Exception e) {
			Log.d("ENCRYPTION ERROR", e.getMessage());
		}
		return cipherOutput;
	}

	private static byte[] encrypt(byte[] key, String clearText, int expectedKeyLength, String keyType, String cipherType, byte[] iv) {
		byte[] clearInput = null;
		byte[] cipherOutput = null;

        try {
			// Text is encoded as UTF-8 first; a null text yields null.
			clearInput = clearText.getBytes("UTF-8");
			cipherOutput = encrypt(key, clearInput, expectedKeyLength, keyType, cipherType, iv);			
		} catch (Exception e) {
			;
		}

        return cipherOutput;
	}

	private static byte[]  decrypt(byte[] key, byte[] cipherInput, int expectedKeyLength, String keyType, String cipherType, byte[] iv) {
		byte[] paddedKey = padKey(key,  expectedKeyLength);
		byte[] clearOutput = null;

		try {
			// Create the secret key
			SecretKey sk = new SecretKeySpec(paddedKey, keyType);
			// Create the cipher object
			Cipher c = Cipher.getInstance(cipherType);
			if (iv != null) {
				// Create initialization vector - symmetric key and initialization vector must be the same as encryption!!
				IvParameterSpec ivps = new IvParameterSpec(iv);
				// Initialize the cipher for decryption
				c.init(Cipher.DECRYPT_MODE, sk, ivps);
			}
			else {
				// Initialize the cipher for decryption
				c.init(Cipher.DECRYPT_MODE, sk);
			}
			clearOutput = c.doFinal(cipherInput);			
		} catch (Exception e) {
            Log.d("DECRYPTION ERROR: ", e.getMessage());
		}
		return clearOutput;
	}

	private static String decryptToString(byte[] key, byte[] cipherInput, int expectedKeyLength, String keyType, String cipherType, byte[] iv) {
		byte[] decryptedData = decrypt(key, cipherInput, expectedKeyLength, keyType, cipherType, iv);
		// The bytes are decoded with the platform default charset, not the explicit UTF-8 used on
		// the string encrypt side.
		return (decryptedData == null) ? null : new String(decryptedData);
	}

    public static byte[] aesRandomKey() {
        return rndKey(AES_KEY_LENGTH);
    }

    public static byte[] aesPadKey(byte[] key) {
        return padKey(key, AES_KEY_LENGTH);
    }

    public static byte[] aesKeyFromPhrase(String passphrase) {
        return keyFromPhrase(passphrase, AES_KEY_LENGTH);
    }

    /**
     * Checks the exact length without padding; a null key throws.
     */
    public static boolean aesKeyLengthCorrect(byte[] key) {
        return (AES_KEY_LENGTH == key.length);
    }

    /**
     * The key is padded or cut to 32 bytes, giving AES-256; ECB mode takes no IV.
     */
    public static byte[] aesEncrypt(byte[] key, byte[] clearInput) {
        return encrypt(key, clearInput, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }


	public static byte[] aesEncrypt(byte[] key, String clearText) {
        return encrypt(key, clearText, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
    }

	public static byte[] aesDecrypt(byte[] key, byte[] cipherInput) {
        return decrypt(key, cipherInput, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
	}

	public static String aesDecryptToString(byte[] key, byte[] cipherInput) {
        return decryptToString(key, cipherInput, AES_KEY_LENGTH, "AES", "AES/ECB/PKCS5Padding", null);
	}

    public static byte[] des3RandomKey() {
        return rndKey(DES3_KEY_LENGTH);
    }

    public static byte[] des3PadKey(byte[] key) {
        return padKey(key, DES3_KEY_LENGTH);
    }

    public static byte[] des3KeyFromPhrase(String passphrase) {
        return keyFromPhrase(passphrase, DES3_KEY_LENGTH);
    }

    public static boolean des3KeyLengthCorrect(byte[] key) {
        // A null key throws here as well.
        return (DES3_KEY_LENGTH == key.length);
    }

    public static byte[] des3Encrypt(byte[] key, byte[] clearInput) {
        // The key is padded or cut to 24 bytes before use with the shared zero IV.
        return encrypt(key, clearInput, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }


    public static byte[] des3Encrypt(byte[] key, String clearText) {
        return encrypt(key, clearText, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }

    public static byte[] des3Decrypt(byte[] key, byte[] cipherInput) {
        return decrypt(key, cipherInput, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
	}

    public static String des3DecryptToString(byte[] key, byte[] cipherInput) {
        return decryptToString(key, cipherInput, DES3_KEY_LENGTH, "DESede", "DESede/CBC/PKCS5Padding", ivZeroes);
    }
}
