/*
 * Orientation codes 0 to 4 with conversions both ways; toInt returns the stored code and fromInt
 * maps it back.
 */
package ru.vellavio.adwired;

enum ORIENTATION_TYPE {
	INVALID(0), PORTRAIT(1), LANDSCAPE(2), REVERSE_PORTRAIT(3), REVERSE_LANDSCAPE(
			4);

	private final int m_Type;

	ORIENTATION_TYPE(int type) {
		this.m_Type = type;
	}

	public int toInt() {
		return m_Type;
	}

	/**
	 * Any code outside 0..4, for example 7 or -1, falls back to INVALID.
	 */
	public static ORIENTATION_TYPE fromInt(int type) {
		switch (type) {
		case 0:
			return INVALID;
		case 1:
			return PORTRAIT;
		case 2:
			return LANDSCAPE;
		case 3:
			return REVERSE_PORTRAIT;
		case 4:
			return REVERSE_LANDSCAPE;
		default:
			return INVALID;
		}
	}
}
