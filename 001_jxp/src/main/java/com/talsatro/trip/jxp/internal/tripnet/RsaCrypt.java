/*
 * Generates a fresh 1024-bit RSA key pair for each instance and hands out its public modulus and
 * exponent as byte arrays to send to the peer. It then decrypts data the peer encrypted with that
 * public key. Failures in key creation or decryption become a TdbException with code -999.
 */
package com.talsatro.trip.jxp.internal.tripnet;

import com.talsatro.trip.jxp.TdbException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

class RsaCrypt
{
	private KeyPair keyPair;
	private BigInteger publicModulus;
	private BigInteger publicExponent;

	public RsaCrypt() throws TdbException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");  
			SecureRandom random = new SecureRandom();  
			generator.initialize(1024, random);  
			keyPair = generator.generateKeyPair();  
			KeyFactory fact = KeyFactory.getInstance("RSA");  
			  
			// obtain public key  
			RSAPublicKeySpec pub =  
				fact.getKeySpec(keyPair.getPublic(), RSAPublicKeySpec.class);  
			publicModulus = pub.getModulus();  
			publicExponent = pub.getPublicExponent();
		}
		catch (Exception x)
		{
			throw new TdbException(
					-999, x, 
					"Failed to create asymmetric encryption key. " +
					x.getMessage());
		}
	}

	public byte[] getModulus()
	{
		// BigInteger.toByteArray is big-endian two's complement, so a 1024-bit modulus with its
		// top bit set comes out as 129 bytes with a leading zero.
		return publicModulus.toByteArray(); 
	}

	public byte[] getExponent()
	{
		return publicExponent.toByteArray(); 
	}

	public byte[] decrypt(byte[] data, int offset, int length) throws TdbException
	{
		try
		{
			// PKCS#1 v1.5 padding, so with this key one call takes one 128-byte block.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());  
			return cipher.doFinal(data, offset, length);  
		}
		catch (Exception x)
		{
			throw new TdbException(
					-999, x, 
					"Failed to decrypt session key. " +
					x.getMessage());
		}
	}
}
