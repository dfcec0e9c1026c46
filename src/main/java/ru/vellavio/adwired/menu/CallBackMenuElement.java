package ru.vellavio.adwired.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import ru.vellavio.adwired.ActionItem;
import ru.vellavio.adwired.NetworkManager;
import ru.vellavio.adwired.Resources;
import ru.vellavio.adwired.Utilites;

/**
 * Asks for the user's name and phone number and sends them to the ad server, so that the
 * advertiser calls back. The content is the advertiser's callback e-mail address.
 */
public class CallBackMenuElement extends BaseMenuElement {
	private static final String CALLBACK_PATH = "/callback";

	private String m_BannerId;

	public CallBackMenuElement(Context context, String bannerId) {
		super(context);
		m_ButtonName = Resources.getInstance(context).menu_callback_button;
		m_BannerId = bannerId;
	}

	/**
	 * Shows the request form, or without a connection a notice that one is needed.
	 */
	@Override
	public ActionItem execute(Context context) {
		Resources res = Resources.getInstance(context);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		// The notice still counts as CALLBACK.
		if (!NetworkManager.isConnected(context)) {
			ad.setMessage(res.menu_internet_needed);
			ad.setPositiveButton(res.dialog_continue, null);
			ad.create().show();
			return ActionItem.CALLBACK;
		}

		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(context);
		name.setHint(res.menu_callback_name);
		form.addView(name);
		final EditText number = new EditText(context);
		number.setHint(res.menu_callback_number);
		// Brings up the phone keyboard.
		number.setInputType(InputType.TYPE_CLASS_PHONE);
		form.addView(number);

		ad.setTitle(res.menu_callback_info_request);
		ad.setView(form);
		ad.setPositiveButton(res.menu_callback_send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs on the UI thread; send moves the network call to its own thread.
				send(name.getText().toString(), number.getText().toString());
			}
		});
		// Cancel sends nothing.
		ad.setNegativeButton(res.dialog_cancel, null);
		ad.create().show();
		return ActionItem.CALLBACK;
	}

	/**
	 * Posts the request off the UI thread; an empty number sends nothing.
	 */
	private void send(String name, String number) {
		// The name may be empty.
		if (Utilites.isEmptyString(number)) {
			return;
		}
		// quote escapes the user's text, so a quote in a name can't break the JSON.
		final String body = "{\"banner\":" + JSONObject.quote(m_BannerId) + ",\"email\":" + JSONObject.quote(m_Content)
				+ ",\"name\":" + JSONObject.quote(name) + ",\"number\":" + JSONObject.quote(number) + "}";
		new Thread(new Runnable() {
			public void run() {
				// The result is ignored. A failed post is neither retried nor reported.
				Utilites.postToServer(CALLBACK_PATH, body);
			}
		}, "AWCallbackThread").start();
	}
}
