/*
 * Callback pair for a core update: one for a loaded banner list with its settings, one for a
 * failure.
 */
package ru.vellavio.adwired;

import java.util.ArrayList;

public interface IAWCoreUpdaterListener {
	void onCoreLoadedListener(ArrayList<AWBannerListItem> bannerArray, String resultText, int refreshTime, int enabled);
	void onCoreErrorDuringLoading(Exception e);
}
