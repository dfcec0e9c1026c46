/*
 * Callback run when a shown banner stops, such as on close.
 */
package ru.vellavio.adwired.events;

public interface OnStopListener {
	void onStop();
}
