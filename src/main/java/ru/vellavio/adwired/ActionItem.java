package ru.vellavio.adwired;

/**
 * What the user or the library did with a banner. The code is what statistics send.
 */
public enum ActionItem {
	/**
	 * Statistics send these codes, so keep each constant's number unchanged.
	 */
	SHOWN(1), CLOSE(2), CANCEL(3), ADVOPEN(4), OPENLINK(5), VIDEO(6), PHONECALL(7), SENDEMAIL(8), CALLBACK(9), SHOWONMAP(10);

	private int m_Code;

	ActionItem(int code) {
		this.m_Code = code;
	}

	public int getCode() {
		return m_Code;
	}
}
