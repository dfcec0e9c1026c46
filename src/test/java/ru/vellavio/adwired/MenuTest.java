/*
 * Tests the banner menu and its actions under Robolectric, against the ad server that
 * AdServerTestBase starts on a copy of stubs/ads. Each test loads banner b1 or b2, then either
 * shows its menu on a fresh Activity or runs its menu elements directly. It checks the intents
 * started, the dialog text and the bodies the server recorded. JUnit runs the base class's @Before
 * first, so the server and the cleared singletons exist before startActivity builds the Activity.
 */
package ru.vellavio.adwired;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.vellavio.adwired.menu.BaseMenuElement;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AdServerTestBase {
	private Activity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Shows the dialog before reading its items; showing it also makes it the latest dialog
	 * ShadowAlertDialog tracks, which the click in the first test relies on.
	 */
	private CharSequence[] menuItems(AWBanner banner) {
		AlertDialog menu = banner.getMenuForContext(activity, 'A');
		menu.show();
		return shadowOf(menu).getItems();
	}

	@Test
	public void menuListsTheBannerActionsWithCancelLastAndRunsTheChosenOne() throws Exception {
		AWBanner banner = new AWClient(context).loadBannerStructure("b1");
		CharSequence[] expected = { "See the offer", "Phone call", "Send E-mail", "Callback request", "Show on map", "Cancel" };
		assertArrayEquals(expected, menuItems(banner));
		// A second call must give the same six items, so building the menu again adds nothing to
		// it.
		assertArrayEquals(expected, menuItems(banner));

		// Picks item 0, See the offer, on the dialog from the second call; it opens the offer link
		// with ACTION_VIEW.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/offer", started.getDataString());
		// The statistics POST is recorded by the server thread, so waitFor keeps idling the main
		// looper until exactly one body is there.
		assertTrue(waitFor(() -> server.getPosts("/statistics").size() == 1));
		assertTrue(server.getPosts("/statistics").get(0).contains("\"action\":" + ActionItem.OPENLINK.getCode()));
	}

	/**
	 * The first item comes from the banner data and stays in English, while the other labels
	 * follow the ru qualifier.
	 */
	@Test
	@Config(qualifiers = "ru")
	public void menuIsInRussianForRussianLocale() throws Exception {
		AWBanner banner = new AWClient(context).loadBannerStructure("b1");
		assertArrayEquals(new CharSequence[] { "See the offer", "Позвонить", "Отправить E-mail", "Запрос звонка", "Показать на карте",
				"Отмена" }, menuItems(banner));
	}

	@Test
	public void storedMenuElementsStartTheirIntents() throws Exception {
		// Takes AWCore's stored banner for place A; execute returns the action it ran and starts
		// its intent on the given Activity.
		ArrayList<BaseMenuElement> items = AWCore.getInstance(context).getBannerForPid('A', null).getInteractive();

		assertEquals(ActionItem.PHONECALL, items.get(0).execute(activity));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+74950000000", intent.getDataString());

		assertEquals(ActionItem.SENDEMAIL, items.get(2).execute(activity));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		// E-mail goes through a chooser, which carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent email = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "ads@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertEquals(ActionItem.SHOWONMAP, items.get(4).execute(activity));
		assertEquals("geo:55.75,37.62?q=55.75,37.62", shadowOf(activity).getNextStartedActivity().getDataString());

		// A lone action runs at once; from a non-Activity context it starts a new task.
		assertNull(new AWClient(context).loadBannerStructure("b2").getMenuForContext(context, 'B'));
		// The intent was started from the application context, so it is read from that shadow, not
		// the Activity's.
		intent = shadowOf(context).getNextStartedActivity();
		assertEquals("video/*", intent.getType());
		assertEquals("http://example.com/film", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Runs the callback element, whose form view is a LinearLayout with the name field first and
	 * the number field second, fills both and leaves the submit click to the caller.
	 */
	private AlertDialog callbackForm(BaseMenuElement callback, String name, String number) {
		assertEquals(ActionItem.CALLBACK, callback.execute(activity));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(form).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(number);
		return form;
	}

	@Test
	public void callbackRequestIsSentOnlyWithANumber() throws Exception {
		BaseMenuElement callback = new AWClient(context).loadBannerStructure("b1").getInteractive().get(3);
		// A whitespace-only number sends nothing: the list checked below holds only the later
		// body.
		callbackForm(callback, "Ivan", " ").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog form = callbackForm(callback, "Ivan", "+79000000000");
		assertEquals("Information request", shadowOf(form).getTitle());
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> !server.getPosts("/callback").isEmpty()));
		assertEquals("[{\"banner\":\"b1\",\"email\":\"sales@example.com\",\"name\":\"Ivan\",\"number\":\"+79000000000\"}]",
				server.getPosts("/callback").toString());

		// With no active network, the callback action shows this notice instead of the form.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		callback.execute(activity);
		assertEquals("Internet needed. Switch on WiFi and try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
