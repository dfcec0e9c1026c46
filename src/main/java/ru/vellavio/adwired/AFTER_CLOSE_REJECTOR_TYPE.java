/*
 * Lists the after-close rejector kinds; parseString ignores case and surrounding spaces, and
 * returns INVALID for null or unknown text.
 */
package ru.vellavio.adwired;

/**
 * Defines banner rejector type
 */
enum AFTER_CLOSE_REJECTOR_TYPE {
	INVALID,
	OFF_FOR_SECOND,
	OFF_AFTER_CLOSE;
	
	public static AFTER_CLOSE_REJECTOR_TYPE parseString(String type)
	{
		try{
			return AFTER_CLOSE_REJECTOR_TYPE.valueOf(type.trim().toUpperCase());
		}catch(Exception ex)
		{
			return INVALID;			
		}
	}
}
