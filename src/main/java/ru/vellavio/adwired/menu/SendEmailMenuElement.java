/*
 * Menu entry that opens a chooser of e-mail apps with the content as the recipient and the subject
 * and text taken from Resources, and reports SENDEMAIL.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;

import ru.vellavio.adwired.ActionItem;
import ru.vellavio.adwired.Resources;

/**
 * Offers the e-mail apps to write to an address.
 */
public class SendEmailMenuElement extends BaseMenuElement {

	public SendEmailMenuElement(Context context) {
		super(context);
		m_ButtonName = Resources.getInstance(context).menu_email_button;
	}

	public SendEmailMenuElement(Context context, String address) {
		this(context);
		m_Content = address;
	}

	@Override
	public ActionItem execute(Context context) {
		Resources res = Resources.getInstance(context);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle e-mail messages.
		intent.setType("message/rfc822");
		// EXTRA_EMAIL takes an array of recipients, here just the one address.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { m_Content });
		intent.putExtra(Intent.EXTRA_SUBJECT, res.menu_email_subject);
		intent.putExtra(Intent.EXTRA_TEXT, res.menu_email_text);
		// The chooser intent is what startIntent receives, so any FLAG_ACTIVITY_NEW_TASK lands on
		// the chooser itself.
		return startIntent(context, Intent.createChooser(intent, res.menu_email_title), ActionItem.SENDEMAIL);
	}
}
