package com.talsatro.trip.jxp.session;

/**
 * An access token and its refresh token, each with its lifetime in seconds,
 * as handed out by the server for REST API calls.
 */
public class TdbTokenPair
{
	private final String m_accessToken;
	private final long m_accessExpiresIn;
	private final String m_refreshToken;
	private final long m_refreshExpiresIn;

	public TdbTokenPair(String accessToken, long accessExpiresIn, String refreshToken, long refreshExpiresIn)
	{
		m_accessToken = accessToken;
		m_accessExpiresIn = accessExpiresIn;
		m_refreshToken = refreshToken;
		m_refreshExpiresIn = refreshExpiresIn;
	}

	public String getAccessToken()
	{
		return m_accessToken;
	}

	public long getAccessExpiresIn()
	{
		return m_accessExpiresIn;
	}

	public String getRefreshToken()
	{
		return m_refreshToken;
	}

	public long getRefreshExpiresIn()
	{
		return m_refreshExpiresIn;
	}
}
