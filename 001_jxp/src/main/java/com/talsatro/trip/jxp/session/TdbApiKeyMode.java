package com.talsatro.trip.jxp.session;

/**
 * Whether the server expects an API key with token requests, as reported by
 * the VALUE of its REQUIRES_APIKEY capability.
 */
public enum TdbApiKeyMode
{
	/** No API key is needed. */
	No("NO"),
	/** An API key is needed to create tokens. */
	Create("CREATE"),
	/** An API key is needed with every token request. */
	All("ALL");

	private final String m_mode;

	TdbApiKeyMode(String mode)
	{
		m_mode = mode;
	}

	/**
	 * Is the mode string one of the known modes (case is ignored)?
	 */
	public static boolean isKnown(String mode)
	{
		return find(mode) != null;
	}

	/**
	 * Get the mode for a mode string; No if it is unknown.
	 */
	public static TdbApiKeyMode getMode(String mode)
	{
		TdbApiKeyMode m = find(mode);
		return m == null ? No : m;
	}

	private static TdbApiKeyMode find(String mode)
	{
		if (mode != null) {
			for (TdbApiKeyMode m : values()) {
				if (m.m_mode.equalsIgnoreCase(mode.trim())) {
					return m;
				}
			}
		}
		return null;
	}
}
