/*
 * Callback for a place that has no banner to show.
 */
package ru.vellavio.adwired.events;

public interface OnNoBannerListener {
	void onNoBanner();
}
