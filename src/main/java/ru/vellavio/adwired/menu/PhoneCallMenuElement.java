/*
 * Menu entry that opens the dialer, without placing the call, with its content as the number, and
 * reports PHONECALL.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.vellavio.adwired.ActionItem;
import ru.vellavio.adwired.Resources;

/**
 * Opens the dialer with a phone number.
 */
public class PhoneCallMenuElement extends BaseMenuElement {

	public PhoneCallMenuElement(Context context) {
		super(context);
		m_ButtonName = Resources.getInstance(context).menu_tel_button;
	}

	public PhoneCallMenuElement(Context context, String number) {
		this(context);
		m_Content = number;
	}

	@Override
	public ActionItem execute(Context context) {
		// The content is appended unchanged after "tel:", so with the default empty content the
		// dialer opens with no number.
		return startIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m_Content)), ActionItem.PHONECALL);
	}
}
