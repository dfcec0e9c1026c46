package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.vellavio.adwired.ActionItem;
import ru.vellavio.adwired.Resources;

/**
 * Opens a link; a link of type "video" is opened as a video.
 */
public class OpenLinkMenuElement extends BaseMenuElement {
	private static final String TYPE_VIDEO = "video";

	private String m_Type = "";

	public OpenLinkMenuElement(Context context) {
		super(context);
		m_ButtonName = Resources.getInstance(context).menu_link_button;
	}

	public OpenLinkMenuElement(Context context, String url) {
		this(context);
		m_Content = url;
	}

	public String getType() {
		return m_Type;
	}

	public void setType(String type) {
		m_Type = type;
	}

	@Override
	public ActionItem execute(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Calling equalsIgnoreCase on the constant also matches "Video" and lets a null type fall
		// through to a plain link.
		if (TYPE_VIDEO.equalsIgnoreCase(m_Type)) {
			// Data and type are set in one call because Intent.setData alone clears any type.
			intent.setDataAndType(Uri.parse(m_Content), "video/*");
			return startIntent(context, intent, ActionItem.VIDEO);
		}
		intent.setData(Uri.parse(m_Content));
		return startIntent(context, intent, ActionItem.OPENLINK);
	}
}
