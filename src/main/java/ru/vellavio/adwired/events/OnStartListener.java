/*
 * Callback run when a banner starts to show on the view.
 */
package ru.vellavio.adwired.events;

public interface OnStartListener {
	void onStart();
}
