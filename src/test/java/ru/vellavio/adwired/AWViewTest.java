/*
 * Robolectric tests of AWView. They check where each banner type appears (inline, an overlay
 * window, a placed popup), the order of the start, stop and none events, the close button delay
 * and autohide, and the touch menu. They also cover the advanced overlay with its adwired: links
 * and back key, confirmation before leaving by a link, orientation handling and Bundle restore.
 * The helpers search view trees and the window list for the banner's WebView, and they drive page
 * loads and touches by hand.
 */
package ru.vellavio.adwired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import ru.vellavio.adwired.events.OnNoBannerListener;
import ru.vellavio.adwired.events.OnStartListener;
import ru.vellavio.adwired.events.OnStopListener;

@RunWith(RobolectricTestRunner.class)
public class AWViewTest extends AdServerTestBase {
	/**
	 * List fragment that marks b1 as advanced and supplies the HTML of its advanced overlay.
	 */
	private static final String ADVANCED = "<Advanced>1</Advanced><ContentAdvanced><![CDATA[<html><body>More</body></html>]]></ContentAdvanced>";

	private Activity activity;
	private AWView view;
	/**
	 * Filled in order by the three listeners and cleared at each request, so assertions see only
	 * the events since that request.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void showView() {
		// setup drives the activity through its lifecycle so the view is attached to a window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(activity);
		view = new AWView(activity);
		screen.addView(view);
		activity.setContentView(screen);
		view.setOnStartListener(new OnStartListener() {
			public void onStart() {
				events.add("start");
			}
		});
		view.setOnStopListener(new OnStopListener() {
			public void onStop() {
				events.add("stop");
			}
		});
		view.setOnNoBannerListener(new OnNoBannerListener() {
			public void onNoBanner() {
				events.add("none");
			}
		});
	}

	/**
	 * Depth-first search that returns the root itself when it matches, otherwise the first match
	 * in child order, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The WebView of a window that the library added, or null. */
	private static WebView overlayPage() {
		// Runs pending main-thread work first so windows added by the library are in the list.
		shadowOf(Looper.getMainLooper()).idle();
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			WebView page = find(window, WebView.class);
			// A window holding an AWView is the activity's own, so only windows the library added
			// count.
			if (page != null && find(window, AWView.class) == null) {
				return page;
			}
		}
		return null;
	}

	/** Requests a banner and returns its page once shown, or null when none is. */
	private WebView request(char placeId) throws Exception {
		events.clear();
		view.request(placeId);
		// A one-element array lets the lambda store the page it finds.
		final WebView[] page = new WebView[1];
		// Stops on a "none" event, a WebView inside the view, or one in an overlay window. The
		// result of waitFor is ignored, so a timeout returns null.
		waitFor(() -> events.contains("none") || (page[0] = find(view, WebView.class)) != null || (page[0] = overlayPage()) != null);
		return page[0];
	}

	/** Finishes the page load as the WebView host would. */
	private static void finishLoading(WebView page) {
		// Called by hand because the test WebView never finishes loads by itself, and the banner's
		// start waits for this call.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
	}

	private static void touch(View page) {
		// A single ACTION_UP at 0,0 stands for a tap on the page.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void standartBannerShowsInlineAndStartsWhenItsPageFinishes() throws Exception {
		WebView page = request('A');
		// The page sits in a container whose parent is the AWView, so a standard banner shows
		// inline.
		assertSame(view, page.getParent().getParent());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
		// Nothing starts until the page finishes loading.
		assertTrue(events.isEmpty());
		finishLoading(page);
		assertEquals("[start]", events.toString());
		assertTrue(AWDatabase.getInstance(context).getBannerLastShowInApp("b1") > 0);
	}

	@Test
	public void fullscreenBannerGoesToAnOverlayCustomToAPopupAndAnEmptyPlaceIsReported() throws Exception {
		serve("b2", "B", "<Type>FULLSCREEN</Type>");
		serve("b3", "C", "<Type>CUSTOM</Type><Orientations><OrientationNormal><IsOrigin>1</IsOrigin><Left>10</Left><Top>50</Top>"
				+ "<Width>200</Width><Height>100</Height></OrientationNormal></Orientations>");
		WebView page = request('B');
		// A fullscreen banner shows in its own window, not inside the view.
		assertNull(find(view, WebView.class));
		assertSame(page, overlayPage());

		page = request('C');
		PopupWindow popup = shadowOf(context).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertSame(page, find(popup.getContentView(), WebView.class));
		WindowManager.LayoutParams placed = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		int width = ShadowDisplay.getDefaultDisplay().getWidth();
		int height = ShadowDisplay.getDefaultDisplay().getHeight();
		// Left and Top are percentages and Width and Height pixels. On a 480 by 800 display, Left
		// 10 and Top 50 would give x 48 and y 400.
		assertEquals(width / 10, placed.x);
		assertEquals(height / 2, placed.y);
		assertEquals(200, placed.width);
		assertEquals(100, placed.height);

		assertNull(request('D'));
		// Requesting D first stops the banner still shown from C, then reports that D has none.
		assertEquals("[stop, none]", events.toString());
	}

	@Test
	public void closeButtonComesAfterItsDelayAndClosesTheBannerAndAutohideHidesByItself() throws Exception {
		serve("b1", "A", "<CloseDelay>0.3</CloseDelay>");
		serve("b2", "B", "<CloseDelay>5</CloseDelay><AutocloseTime>0.3</AutocloseTime>");
		finishLoading(request('A'));
		// Right after start the close button is not there yet, and it appears once CloseDelay 0.3
		// seconds has passed.
		assertNull(find(view, ImageView.class));
		assertTrue(waitFor(() -> find(view, ImageView.class) != null));
		find(view, ImageView.class).performClick();
		// The click counts a close, empties the view and hides it.
		assertEquals(1, AWDatabase.getInstance(context).getCloseCounter("b1"));
		assertEquals(0, view.getChildCount());
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals("[start, stop]", events.toString());

		// b2's close button waits 5 seconds, but AutocloseTime 0.3 hides the banner long before
		// that.
		finishLoading(request('B'));
		assertTrue(waitFor(() -> events.contains("stop")));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void touchOnATypicalBannerOpensItsMenu() throws Exception {
		WebView page = request('A');
		finishLoading(page);
		touch(page);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		assertEquals(6, shadowOf(menu).getItems().length);
	}

	@Test
	public void advancedBannerOpensItsOverlayWhoseLinksAndBackKeyAct() throws Exception {
		serve("b1", "A", ADVANCED);
		WebView page = request('A');
		finishLoading(page);
		touch(page);
		WebView advanced = overlayPage();
		assertEquals("<html><body>More</body></html>", shadowOf(advanced).getLastLoadDataWithBaseURL().data);
		// The ADVOPEN action, code 4, reaches the server from the statistics thread, hence the
		// wait.
		assertTrue(waitFor(() -> server.getPosts("/statistics").toString().contains("\"action\":" + ActionItem.ADVOPEN.getCode())));

		// An adwired:tel link is consumed either way, but without a number after the semicolon it
		// starts nothing.
		assertTrue(shadowOf(advanced).getWebViewClient().shouldOverrideUrlLoading(advanced, "adwired:tel"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(advanced).getWebViewClient().shouldOverrideUrlLoading(advanced, "adwired:tel;+79001112233"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+79001112233", dial.getDataString());
		// The close link removes the overlay and counts a close, as the close button does.
		shadowOf(advanced).getWebViewClient().shouldOverrideUrlLoading(advanced, "adwired:close");
		assertNull(overlayPage());
		assertEquals(1, AWDatabase.getInstance(context).getCloseCounter("b1"));

		// Opens the overlay again to check the back key.
		touch(page);
		advanced = overlayPage();
		// The WebView host hands the key to the view's OnKeyListener.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(advanced, "mListenerInfo"), "mOnKeyListener");
		// Pressing back on the overlay closes it.
		keys.onKey(advanced, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(overlayPage());
	}

	@Test
	public void linkInATypicalBannerAsksBeforeOpeningTheBrowser() throws Exception {
		WebView page = request('A');
		// Returning true keeps the WebView from navigating, and the browser starts only after the
		// dialog is confirmed.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/offer"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open link", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the click run before looking for the started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/offer", browser.getDataString());
	}

	@Test
	public void orientationChangeSwapsImagesAndShowsTheBannerByIsOrigin() throws Exception {
		WebView page = request('A');
		finishLoading(page);
		View banner = (View) page.getParent();
		// ROTATION_90 maps to LANDSCAPE, and a layout pass applies the change.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		view.layout(0, 0, 400, 100);
		assertEquals("javascript:AWImageChange(\"AWLandscape\")", shadowOf(page).getLastLoadedUrl());
		// Hidden because b1's landscape entry is not marked IsOrigin, while its portrait entry
		// shows it again below.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		view.layout(0, 0, 300, 100);
		assertEquals("javascript:AWImageChange(\"AWPortrait\")", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, banner.getVisibility());

		// A custom banner without an entry for the screen's orientation stays unplaced.
		serve("b3", "C", "<Type>CUSTOM</Type>");
		sync();
		// ROTATION_180 maps to REVERSE_PORTRAIT, for which b3 has no entry, so the popup is left
		// with zero width.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		page = request('C');
		PopupWindow popup = shadowOf(context).getLatestPopupWindow();
		assertSame(page, find(popup.getContentView(), WebView.class));
		assertEquals(0, popup.getWidth());
	}

	@Test
	public void bannerSavedToABundleIsRestoredFromTheDatabase() {
		AWBanner banner = AWCore.getInstance(context).getBannerForPid('A', null);
		Bundle bundle = new Bundle();
		banner.saveToBundle(bundle);
		AWBanner restored = AWBanner.restoreFromBundle(bundle, activity);
		assertEquals("b1", restored.getID());
		assertEquals(banner.getContent(), restored.getContent());
		assertEquals(5, restored.getInteractive().size());
		assertEquals(2, restored.getAlOrientations().size());
		// A Bundle without a saved banner restores to null.
		assertNull(AWBanner.restoreFromBundle(new Bundle(), activity));
	}
}
