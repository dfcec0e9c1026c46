/*
 * Builds ExampleActivity and polls, idling the main looper each round, until its banner view holds
 * a WebView or a listener has fired. With no WebView it prints the listener calls and returns.
 * Otherwise it finishes the page load by hand, reads the shown banner from AWView's private
 * m_Banner field and prints its id, type, HTML and the listener calls, asserting nothing.
 */
package ru.vellavio.adwired.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.vellavio.adwired.AWBanner;
import ru.vellavio.adwired.AWView;

/**
 * Runs ExampleActivity under Robolectric against the running ad server stand-in and prints what
 * its banner view shows. Not a test: start it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		WebView page = null;
		// Up to 300 rounds of 100 ms, about 30 s; any listener call also ends the wait, even with
		// no WebView yet.
		for (int i = 0; i < 300 && page == null && activity.events.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			page = findWebView(activity.banner);
		}
		if (page == null) {
			System.out.println("No banner shown; listeners fired: " + activity.events);
			return;
		}
		// The WebView host would finish loading the page now.
		ShadowWebView web = shadowOf(page);
		web.getWebViewClient().onPageFinished(page, null);
		// Runs whatever onPageFinished queued on the main looper before the results are printed.
		shadowOf(Looper.getMainLooper()).idle();

		Field field = AWView.class.getDeclaredField("m_Banner");
		field.setAccessible(true);
		AWBanner banner = (AWBanner) field.get(activity.banner);
		System.out.println("Banner shown: " + banner.getID() + ", type " + banner.getType());
		System.out.println("HTML loaded: " + web.getLastLoadDataWithBaseURL().data);
		System.out.println("Listeners fired: " + activity.events);
	}

	/**
	 * Depth-first: returns the view itself if it is a WebView, else the first one found among its
	 * children in order, or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
