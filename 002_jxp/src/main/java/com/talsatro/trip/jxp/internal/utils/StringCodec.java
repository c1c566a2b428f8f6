package com.talsatro.trip.jxp.internal.utils;

import java.util.Random;

/**
 * Used for naive encoding/decoding
 *
 */
public class StringCodec {
	
	/**
	 * There is a single shared instance; the type argument of both getters is ignored.
	 */
	private static StringCodec m_instance = new StringCodec();

	private static final int STRLENGTH_LOW = 5;
	private static final int STRLENGTH_HIGH = 15;
		
	
	private StringCodec() {};
	
	public static StringCodec getEncoder(String type) {
		return m_instance;
	}
	public static StringCodec getDecoder(String type) {
		return m_instance;
	}

	/* Table of prime numbers used as the XOR filter */
	private int[] filter = { 
		 2, 3, 5, 7, 11, 13, 17, 19,
		23,29,31,37,41,43,47,53,59,61,
		67,71,73,79,83,89,97,101,103,
		107,109,113,127,131,137,139,149,
		151,157,163,167,173,179,181,191,
		193,197,199,211,223,227,229,223,
		239,241,251
	};

	
	
	public String encrypt(Base64 b64impl,String plain) {

		/*
		 * Create a 512 byte buffer; not meant for long strings.
		 */
		byte[] cipher = new byte[512];
		
		int plen = plain.length();
		// The filter start depends on the length, so strings of different lengths are XORed with
		// different filter sequences.
		int foffs = plen % filter.length;	/* our filtering offset */
		int offs = 100 + plen; /* our cipher offset */
		
		/* fill the buffer with random data */
		Random rnd = new Random();
		// The random fill differs on every call, so the same plain text encodes to different
		// output.
		rnd.nextBytes(cipher);
		
		/* make sure no pos is zero ... we might want to terminate on zeros */
		for (int i=0;i<cipher.length;i++)
			if (cipher[i] == 0)
				cipher[i] = (byte) 0xff;
		
		/* Code the length into the cipher at fixed positions */
		cipher[5] = (byte) ((plen & 0xf0) ^ filter[filter.length - 1]);
		cipher[15] = (byte) ((plen & 0x0f) ^ filter[filter.length >> 1]);
		
		/* Encode the rest */
		for (int i=0;i<plen;i++) {
			// The high byte is stored first, then the low byte, each XORed with the next filter
			// entry and wrapping at the table end.
			int val = ((plain.charAt(i) & 0xff00) >> 8) ^ filter[foffs++];
			cipher[offs++] = (byte) (val != 0 ? val : 0xff);
			if (foffs >= filter.length) foffs = 0;
			val = (plain.charAt(i) & 0xff) ^ filter[foffs++];
			cipher[offs++] = (byte) (val != 0 ? val : 0xff);
			if (foffs >= filter.length) foffs = 0;
		}
		return b64impl.encode(cipher);
	}
	
	public String decrypt(Base64 b64impl,String cipher) {
		
		byte[] buf = b64impl.decode(cipher);
		StringBuffer sb = new StringBuffer();
		
		/* get the string len */
		int slen = ((buf[5]  & 0xff) ^ filter[filter.length - 1]) |
		           ((buf[15] & 0xff) ^ filter[filter.length >> 1]);
		int foffs = slen % filter.length;	/* our filtering offset */
		int offs = 100 + slen; /* our cipher offset */

		for (int i=0;i<slen;i++) {
			int val = (buf[offs++] & 0xff) ^ filter[foffs++]; 
			char ch = (char) ((val == 0xff ? 0 : val) << 8);
			if (foffs >= filter.length) foffs = 0;
			val = (buf[offs++] & 0xff) ^ filter[foffs++]; 
			ch |= (char) (val == 0xff ? 0 : val);
			if (foffs >= filter.length) foffs = 0;
			sb.append(ch);
		}
		return sb.toString();
	}
}
