package com.talsatro.trip.jxp.internal.utils;

import com.talsatro.trip.jxp.TdbException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64 coder in the two variants TRIP servers accept: variant 2 (default) is plain RFC 4648 base64 on one line,
 * variant 1 (older servers) breaks the text into lines of 76 characters with CRLF (MIME). Both variants decode
 * either form.
 */
public class Base64
{
	private static final Base64 m_v1 = new Base64(java.util.Base64.getMimeEncoder());

	private static final Base64 m_v2 = new Base64(java.util.Base64.getEncoder());

	private final java.util.Base64.Encoder m_encoder;

	private final java.util.Base64.Decoder m_decoder = java.util.Base64.getMimeDecoder();

	private Base64(java.util.Base64.Encoder encoder)
	{
		m_encoder = encoder;
	}

	/** Returns the default coder (variant 2). */
	public static Base64 getInstance()
	{
		return m_v2;
	}

	/** Returns the coder of the given variant (1 or 2; anything else gives 2). */
	public static Base64 getInstance(int variant)
	{
		return variant == 1 ? m_v1 : m_v2;
	}

	public String encode(byte[] data)
	{
		return m_encoder.encodeToString(data);
	}

	/** Encodes the rest of a stream; the stream is not closed. */
	public String encode(InputStream in) throws IOException
	{
		return encode(in.readAllBytes());
	}

	/** Decodes base64 text; characters outside the alphabet (line breaks) are skipped. */
	public byte[] decode(String text)
	{
		return m_decoder.decode(text);
	}

	/** Decodes base64 text holding UTF-8 text. */
	public String decodeText(String text) throws TdbException
	{
		try
		{
			return new String(decode(text), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException err)
		{
			throw new TdbException(TdbException.PARSER_ERROR, err);
		}
	}

	/** Decodes base64 text and writes the bytes to a stream. */
	public void decodeToStream(OutputStream out, String text) throws IOException
	{
		try
		{
			out.write(decode(text));
		}
		catch (IllegalArgumentException err)
		{
			throw new IOException(err);
		}
	}
}
