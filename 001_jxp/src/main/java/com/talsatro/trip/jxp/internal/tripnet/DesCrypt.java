package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES encryption/decryption for TRIP buffers
 * <dl>
 * <dt>Package:</dt>
 * <dd>com.talsatro.trip.jxp.internal.tripnet</dd>
 * <dt>Classname:</dt>
 * <dd>DesCrypt</dd>
 * </dl>
 *
 */
class DesCrypt {

	/**
	 * TRIP default encrypted chunk size for DES.
	 */
	private static final int DES_CHUNK_SIZE = 512;

	/**
	 * The same key and IV are used for every chunk, so each chunk starts a fresh CBC chain.
	 */
	private SecretKey        key;
	private IvParameterSpec  iv;

	/**
	 * Construct instance for encrypting/decrypting TRIP message buffers
	 * using DESEDE (triple DES) with Cipher Block Chaining Mode
	 * (DESede/CBC/NoPadding, padding is done in software)
	 * @param key key data of triple des cipher
	 * @param iv 64-bit initialization vector for cipher
	 */
	public DesCrypt(byte[] key, byte[] iv) throws TdbException {
		try {
			// The key data must hold at least 24 bytes. Shorter keys throw here and are reported
			// with code -999.
			DESedeKeySpec keyspec = new DESedeKeySpec(key);
			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
			this.key = keyfactory.generateSecret(keyspec);
			// DESede in CBC mode needs an 8-byte vector. Another length is rejected when the
			// cipher is initialised.
			this.iv =  new IvParameterSpec(iv);

		} catch (Exception x) {
			throw new TdbException(-999, x, "Unable to recreate session key . " + x.getMessage());
		}
	}

	/**
	 * Encrypt one block and copy it to encrypted array
	 */
	private int encryptBlock(byte[] in, int offset, int len, byte[] out, int outOffset)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// A new cipher is created for each chunk, so each chunk is chained from the original iv.
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] result;
		/**
		 * Use software padding
		 */
		if (len % 8 > 0) {
			// The block is zero-padded up to a multiple of 8. For example, len 13 becomes 16 bytes
			// ending in 3 zeros.
			byte[] padded = new byte[len + (8 - len % 8)];
			System.arraycopy(in, offset, padded, 0, len);
			result = cipher.doFinal(padded, 0, padded.length);

		} else {
			result = cipher.doFinal(in, offset, len);
		}
		System.arraycopy(result, 0, out, outOffset, result.length);
		outOffset += result.length;
		return outOffset;
	}
	/**
	 * Decrypt one block and copy it to decrypted array
	 */
	private int decryptBlock(byte[] in, int offset, int len, byte[] out, int outOffset)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// Nothing is unpadded, so len must be a multiple of 8. Zero padding added on the sending
		// side stays in the output.
		byte[] result = cipher.doFinal(in, offset, len);
		System.arraycopy(result, 0, out, outOffset, result.length);
		outOffset += result.length;
		return outOffset;
	}
	/**
	 * Encrypt or decrypt data in chunks of {@link #DES_CHUNK_SIZE}
	 * Returns processed array
	 */
	private byte[] process(boolean decrypt, byte[] data,  int offset, int inLength)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		/**
		 * Create Output buffer with maximum expected size
		 */
		int len;
		int outOffset = 0;
		int processedSize = inLength - offset;

		// Rounded up to a multiple of 8, matching the per-chunk padding. For example, 1030 becomes
		// 1032.
		if (processedSize % 8 > 0)
			processedSize += 8 - processedSize % 8;

		byte[] processed = new byte[processedSize];

		/**
		 * Process data in chunks
		 */
		int i = offset;
		// Data is processed in 512-byte chunks. For 1030 bytes from offset 0, the chunks are 512,
		// 512 and 6, and the 6-byte chunk is padded to 8.
		while (i < inLength) {
			len = DES_CHUNK_SIZE;
			if (inLength - i - DES_CHUNK_SIZE < 0)
				len = inLength - i;

			if(decrypt) {
				outOffset = decryptBlock(data,i,len, processed, outOffset);
			} else {
				outOffset = encryptBlock(data,i,len, processed, outOffset);
			}
			i += DES_CHUNK_SIZE;
		}
		return processed;
	}
	/**
	 * Create TRIP encrypted message
	 */
	public byte[] encrypt(byte[] data, int offset, int inLength) throws TdbException {
		try {
			return process(false, data, offset, inLength);
		} catch (Exception x) {
			throw new TdbException(-999, x, "Encryption of request failed. " + x.getMessage());
		}
	}

	/**
	 * Decrypt TRIP encrypted message
	 */
	public byte[] decrypt(byte[] data, int offset, int inLength) throws TdbException {
		try {
			return process(true, data, offset, inLength);
		} catch (Exception x) {
			throw new TdbException(-999, x, "Decryption of request failed. " + x.getMessage());
		}
	}
}
