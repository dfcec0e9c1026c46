package ru.vellavio.adwired.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.vellavio.adwired.ActionItem;

/**
 * One entry of a banner's interaction menu: a button name, the content it acts on (a link, a
 * number, an address) and the action itself.
 */
public abstract class BaseMenuElement {
	private static final String TAG = "BaseMenuElement:";

	protected String m_ButtonName;
	/**
	 * Starts empty rather than null.
	 */
	protected String m_Content = "";

	/**
	 * The context is not kept; subclasses read their button names from it.
	 */
	public BaseMenuElement(Context context) {
	}

	public String getButtonName() {
		return m_ButtonName;
	}

	public void setButtonName(String buttonName) {
		m_ButtonName = buttonName;
	}

	public String getContent() {
		return m_Content;
	}

	public void setContent(String content) {
		m_Content = content;
	}

	/**
	 * Runs the action from the given context and returns what was done, for statistics.
	 */
	public abstract ActionItem execute(Context context);

	/**
	 * Starts the intent, as a new task when the context is not an Activity, and returns action.
	 */
	protected ActionItem startIntent(Context context, Intent intent, ActionItem action) {
		// Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Can't start " + intent + ": " + e.getMessage());
		}
		return action;
	}
}
