/*
 * Builds a screen whose only child is an AWView pinned to the bottom, records each start, stop and
 * no-banner listener call, and requests a banner for place A once the listeners are set.
 */
package ru.vellavio.adwired.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.vellavio.adwired.AWView;
import ru.vellavio.adwired.events.OnNoBannerListener;
import ru.vellavio.adwired.events.OnStartListener;
import ru.vellavio.adwired.events.OnStopListener;

/**
 * An app's screen with an ad banner at its bottom, on place A.
 */
public class ExampleActivity extends Activity {
	private static final String TAG = "ExampleActivity";

	/**
	 * Package-private, so ExampleRun can search it for a WebView and read its banner.
	 */
	AWView banner;
	/** Listener calls, in order. */
	final List<String> events = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout screen = new FrameLayout(this);
		banner = new AWView(this);
		screen.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(screen);

		banner.setOnStartListener(new OnStartListener() {
			public void onStart() {
				event("onStart");
			}
		});
		banner.setOnStopListener(new OnStopListener() {
			public void onStop() {
				event("onStop");
			}
		});
		banner.setOnNoBannerListener(new OnNoBannerListener() {
			public void onNoBanner() {
				event("onNoBanner");
			}
		});
		banner.request('A');
	}

	/**
	 * Logs under TAG and appends to events, which ExampleRun reads to see which listeners fired.
	 */
	private void event(String name) {
		Log.i(TAG, name);
		events.add(name);
	}
}
