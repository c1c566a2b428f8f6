package com.talsatro.trip.jxp;

/**
 * Language of the messages the server sends, sent as LANG at login.
 */
public enum TdbLanguage
{
	English(9),
	Swedish(10),
	Chinese(11),
	German(12),
	French(13),
	Finnish(14),
	Norwegian(15);

	private final int m_id;

	TdbLanguage(int id)
	{
		m_id = id;
	}

	/**
	 * Get the numeric TRIP language id.
	 */
	public int getLanguageId()
	{
		return m_id;
	}
}
