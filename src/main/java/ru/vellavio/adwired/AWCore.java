package ru.vellavio.adwired;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Keeps the local copy of the ad server's banners in step with its list, chooses the banner for a
 * place and reports what happened to banners. There is a single shared instance.
 */
public class AWCore implements IAWCoreUpdaterListener {
	/**
	 * Tag for Log calls, ending in a colon.
	 */
	private static final String TAG = "AWCore:";
	private static final String RESULT_OK = "OK";
	private static final String STATISTICS_PATH = "/statistics";
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	private static AWCore m_This = null;

	private Context m_Context;
	/**
	 * Unix time of the last loaded list, -1 until one is loaded in this process.
	 */
	private int m_ListLoadedTime = -1;
	private int m_RefreshTime = 0;
	private boolean m_Enabled = true;
	/**
	 * Requests made so far per place, for page frequency.
	 */
	private HashMap<Character, Integer> m_Requests = new HashMap<Character, Integer>();
	/**
	 * Held while the statistics table is written or sent, so no record is deleted unsent.
	 */
	private final Object m_StatisticsLock = new Object();

	private AWCore(Context context) {
		// Keeps only the application context, because the single instance outlives any Activity
		// that first asks for it.
		m_Context = context.getApplicationContext();
	}

	/**
	 * Synchronized so that two first callers on different threads can't create two instances.
	 */
	public static synchronized AWCore getInstance(Context context) {
		if (m_This == null) {
			m_This = new AWCore(context);
		}
		return m_This;
	}

	private AWDatabase getDatabase() {
		// Creation of the database instance is serialized on the AWDatabase class.
		synchronized (AWDatabase.class) {
			return AWDatabase.getInstance(m_Context);
		}
	}

	/**
	 * Chooses the banner to show on a place, or null when none may be shown. Loads the banner
	 * list first when it was never loaded in this process or is older than its refresh time, so
	 * call it off the UI thread.
	 */
	public AWBanner getBannerForPid(char placeId, String keyWords) {
		int request;
		// The lock makes concurrent callers wait for one list load instead of starting several,
		// and it guards m_Requests. The load calls onCoreLoadedListener on this thread while the
		// lock is still held.
		synchronized (this) {
			// A refused or failed load leaves m_ListLoadedTime unchanged, so the next call tries
			// to load again.
			if (m_ListLoadedTime < 0 || Utilites.getCurrentTime() - m_ListLoadedTime > m_RefreshTime) {
				new AWCoreUpdater(this).update();
			}
			if (!m_Enabled) {
				return null;
			}
			Integer done = m_Requests.get(placeId);
			// Counting starts at 1 for each place. With page frequency 2, only requests 2, 4, 6
			// and so on can show the banner.
			request = done == null ? 1 : done + 1;
			m_Requests.put(placeId, request);
		}

		AWDatabase db = getDatabase();
		ArrayList<AWBannerListItem> items = db.getAllBannerListItems();
		if (items == null) {
			return null;
		}
		// Read once, so every banner in this pass is checked against the same time.
		int now = Utilites.getCurrentTime();
		long today = getDay(now);
		int connection = NetworkManager.getConnectionType(m_Context);
		AWBanner chosen = null;
		// A banner never shown has lastShow 0 and beats any banner that was shown.
		int chosenLastShow = 0;
		for (AWBannerListItem item : items) {
			if (!item.suitableForPid(placeId)) {
				continue;
			}
			AWBanner banner = db.loadBannerStructure(item.getBannerId());
			if (banner == null) {
				continue;
			}
			int lastShow = db.getBannerLastShowInApp(banner.getID());
			// ViewsMax counts the shows of one day.
			if (lastShow > 0 && getDay(lastShow) < today) {
				// The reset runs before isAllowed, so shows from an earlier day don't count
				// against today's cap.
				db.resetCloseAndShowCounter(banner.getID());
			}
			// The least recently shown allowed banner wins. On a tie the earlier list item stays,
			// because the comparison is strict.
			if (isAllowed(db, banner, keyWords, connection, request, now)
					&& (chosen == null || lastShow < chosenLastShow)) {
				chosen = banner;
				chosenLastShow = lastShow;
			}
		}
		return chosen;
	}

	private boolean isAllowed(AWDatabase db, AWBanner banner, String keyWords, int connection, int request, int now) {
		if (db.isSuspended(banner)) {
			return false;
		}
		// A stop time of 0 means the banner has no end.
		if (banner.getStopTime() != 0 && now > banner.getStopTime()) {
			return false;
		}
		// Null or blank keyWords skip the key word filter.
		if (!Utilites.isEmptyString(keyWords) && !sharesKeyWord(banner.getKeyWords(), keyWords)) {
			return false;
		}
		// connection holds one bit per ConnectivityManager type. Offline, only banners marked
		// offline pass. CONNECTION_ANY passes on any live network.
		if (connection == NetworkManager.CONNECTION_OFFLINE) {
			if (!banner.isOffline()) {
				return false;
			}
		} else if (banner.getConnectionType() == CONNECTION_TYPE.CONNECTION_WIFI) {
			if ((connection & (1 << ConnectivityManager.TYPE_WIFI)) == 0) {
				return false;
			}
		} else if (banner.getConnectionType() == CONNECTION_TYPE.CONNECTION_3G) {
			if ((connection & (1 << ConnectivityManager.TYPE_MOBILE)) == 0) {
				return false;
			}
		}
		// Zero or a negative frequency allows every request. Frequency 3 allows requests 3, 6, 9
		// and so on.
		return banner.getPageFrequency() <= 0 || request % banner.getPageFrequency() == 0;
	}

	/**
	 * bannerWords are already lower-cased; keyWords are comma-separated.
	 */
	private static boolean sharesKeyWord(ArrayList<String> bannerWords, String keyWords) {
		// "boats, TRAVEL" gives "boats" and " TRAVEL"; after trim and toLowerCase the second one
		// is compared as "travel".
		for (String word : keyWords.split(",")) {
			if (bannerWords.contains(word.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of the local calendar day of a Unix time.
	 */
	private static long getDay(int time) {
		// Multiplying by 1000L keeps the milliseconds from overflowing an int. Adding the zone
		// offset makes days break at local midnight. For example, time 86399 in UTC+3 gives
		// (86,399,000 + 10,800,000) / 86,400,000 = 1, the next local day.
		long ms = time * 1000L;
		return (ms + TimeZone.getDefault().getOffset(ms)) / DAY_MS;
	}

	/**
	 * Counts a show or a close and queues the action for the statistics; when connected, a
	 * background thread sends the queue to the ad server.
	 */
	public void sendAction(final char placeId, final AWBanner banner, final ActionItem action) {
		// A null banner, meaning none was chosen, records nothing.
		if (banner == null || action == null) {
			return;
		}
		final AWDatabase db = getDatabase();
		if (action == ActionItem.SHOWN) {
			db.insertShowRecord(placeId, banner.getID());
		} else if (action == ActionItem.CLOSE) {
			db.incrementCloseRecord(banner.getID());
		}
		// Taken here so the record carries the time of the action, not the time the thread runs.
		final int time = Utilites.getCurrentTime();
		new Thread(new Runnable() {
			public void run() {
				// Each post sends the whole queue. A failed post, or no connection, leaves the
				// queue for the next action.
				synchronized (m_StatisticsLock) {
					db.insertOfflineStatisticsRecord(banner.getID(), placeId, action.getCode(), time);
					if (NetworkManager.isConnected(m_Context)
							&& Utilites.postToServer(STATISTICS_PATH, db.getOfflineStatistics())) {
						db.deleteOfflineStatistics();
					}
				}
			}
		}, "AWStatisticsThread").start();
	}

	/**
	 * Stores new and updated banners and removes those the list no longer holds. A banner whose
	 * structure fails to load is left for the next load.
	 */
	@Override
	public void onCoreLoadedListener(ArrayList<AWBannerListItem> bannerArray, String resultText, int refreshTime, int enabled) {
		// A null or refused result keeps the stored banners and the previous settings.
		if (!RESULT_OK.equalsIgnoreCase(resultText)) {
			Log.e(TAG, "Banner list refused: " + resultText);
			return;
		}
		m_ListLoadedTime = Utilites.getCurrentTime();
		m_RefreshTime = refreshTime;
		m_Enabled = enabled != 0;

		AWDatabase db = getDatabase();
		for (AWBannerListItem item : bannerArray) {
			AWBannerListItem stored = db.getBannerListItem(item.getBannerId());
			// The list item is stored only after its banner. A structure that fails to load leaves
			// no list item, so the banner is fetched again on the next load.
			if (stored == null || item.younger(stored)) {
				AWBanner banner = new AWClient(m_Context).loadBannerStructure(item.getBannerId());
				if (banner != null) {
					db.insertBanner(banner);
					db.insertBannerListItem(item);
				}
			}
		}

		// This runs over every stored item, the ones just stored included. An empty list removes
		// all banners.
		ArrayList<AWBannerListItem> storedItems = db.getAllBannerListItems();
		if (storedItems == null) {
			return;
		}
		for (AWBannerListItem stored : storedItems) {
			if (!isListed(bannerArray, stored)) {
				db.deleteBannerForId(stored.getBannerId());
				db.deleteBannerListItemForId(stored.getBannerId());
			}
		}
	}

	private static boolean isListed(ArrayList<AWBannerListItem> items, AWBannerListItem item) {
		for (AWBannerListItem listed : items) {
			if (listed.equals(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The banners stored so far stay in use.
	 */
	@Override
	public void onCoreErrorDuringLoading(Exception e) {
		Log.e(TAG, "Banner list not loaded: " + e);
	}
}
