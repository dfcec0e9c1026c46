package ru.vellavio.adwired;

/**
 * Network a banner needs before it may be shown.
 */
public enum CONNECTION_TYPE {
	CONNECTION_ANY,
	CONNECTION_3G,
	CONNECTION_WIFI;

	/**
	 * A null argument or an unknown name maps to CONNECTION_ANY, the banner's default.
	 */
	public static CONNECTION_TYPE parseString(String type)
	{
		try{
			// Matching ignores case and surrounding spaces, but the text must be the constant's
			// full name.
			return CONNECTION_TYPE.valueOf(type.trim().toUpperCase());
		}catch(Exception ex)
		{
			return CONNECTION_ANY;
		}
	}
}
