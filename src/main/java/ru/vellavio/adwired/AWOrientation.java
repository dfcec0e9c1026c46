package ru.vellavio.adwired;

/**
 * Placement of a banner for one screen orientation. left and top are percentages of the display,
 * width and height are pixels, and isOrigin tells whether the banner shows in that orientation.
 */
class AWOrientation {
	ORIENTATION_TYPE type;
	boolean isOrigin;
	float left;
	float top;
	float width;
	float height;

	AWOrientation(ORIENTATION_TYPE type) {
		this.type = type;
	}

	/**
	 * Numeric form of the type, converted through ORIENTATION_TYPE.fromInt.
	 */
	AWOrientation(int type) {
		this(ORIENTATION_TYPE.fromInt(type));
	}
}
