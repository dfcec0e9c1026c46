/*
 * Banner types, each with a numeric code; fromInt and parseString map a code or a name back to a
 * type, and return INVALID when nothing matches.
 */
package ru.vellavio.adwired;

/**
 * Set of possible banner types.
 */
public enum AWBannerType {
	INVALID(0), STANDART(1), SLIM(2), FULLSCREEN(7), CUSTOM(8);
	
	private int m_Code;
	
	AWBannerType(int code) {
		this.m_Code = code;
	}		
	
	public int getCode() {
		return m_Code;
	}
	
	/**
	 * Scans all values in turn, so fromInt(7) gives FULLSCREEN and an unlisted code such as 3
	 * gives INVALID.
	 */
	public static AWBannerType fromInt(int code) {
		for(AWBannerType t : AWBannerType.values()) {
			if(t.getCode() == code) {
				return t;
			}
		}
			
		return AWBannerType.INVALID;
	}	
	
	public static AWBannerType parseString(String type) {
		try{
			return AWBannerType.valueOf(type.trim().toUpperCase());
		}catch (Exception e) {
			return AWBannerType.INVALID;
		}
	} 
}
