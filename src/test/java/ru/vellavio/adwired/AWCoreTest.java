/*
 * Robolectric tests of AWCore against the local ad server of AdServerTestBase, read through the
 * shared AWDatabase. They cover list sync, caching of linked files, failed loads, the Enabled flag
 * and the choice rules: last show, views cap, after-close suspension, keywords, stop time, page
 * frequency and network type. The last test covers queuing and sending of statistics.
 */
package ru.vellavio.adwired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AWCoreTest extends AdServerTestBase {

	private AWDatabase db() {
		return AWDatabase.getInstance(context);
	}

	/**
	 * Goes through getBannerForPid, so each call may first load the list and always counts one
	 * request for the place.
	 */
	private String choose(char placeId, String keyWords) {
		AWBanner banner = AWCore.getInstance(context).getBannerForPid(placeId, keyWords);
		return banner == null ? null : banner.getID();
	}

	/**
	 * Acts on whatever banner getBannerForPid picks at that moment, and that pick also counts a
	 * request for the place.
	 */
	private void act(char placeId, ActionItem action) {
		AWCore.getInstance(context).sendAction(placeId, AWCore.getInstance(context).getBannerForPid(placeId, null), action);
	}

	private ShadowConnectivityManager network() {
		return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@Test
	public void syncStoresNewAndUpdatedBannersAndDropsUnlistedOnes() throws Exception {
		assertEquals("b1", choose('A', null));
		AWBanner b1 = db().loadBannerStructure("b1");
		assertEquals(5, b1.getInteractive().size());
		assertEquals(2, b1.getAlOrientations().size());
		assertNotNull(db().loadBannerStructure("b2"));

		serve("b1", "A", "<Type>SLIM</Type>");
		serve("b3", "C", "");
		sync();
		// The new type can only come from the list entry being stored anew, which
		// onCoreLoadedListener does for an unknown entry or one younger than the stored entry.
		assertEquals(AWBannerType.SLIM, db().loadBannerStructure("b1").getType());
		assertEquals("b3", choose('C', null));
		// b2 is absent from the new list, so onCoreLoadedListener deletes both its banner and its
		// list item.
		assertNull(db().loadBannerStructure("b2"));
		assertNull(db().getBannerListItem("b2"));
	}

	@Test
	public void linkedFilesAreCachedAndADownloadCutShortKeepsItsLink() throws Exception {
		// A file on the working test server, expected to be cached locally.
		String whole = "http://localhost:" + server.getPort() + "/b2/portrait.png";
		try (ServerSocket cut = new ServerSocket(0)) {
			// Sends the headers and part of the body, then drops the connection.
			new Thread(() -> {
				try (Socket socket = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
					// Reads request headers until the blank line that ends them.
					while (!request.readLine().isEmpty()) {
					}
					// The chunk header declares hex 400, that is 1024 bytes, but only three follow
					// before the socket closes, so the download is cut short.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPNG".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
				}
			}).start();
			String broken = "http://localhost:" + cut.getLocalPort() + "/cut.png";
			serve("b1", "A", "<Content><HTML><![CDATA[<img src=\"" + whole + "\"><img src=\"" + broken + "\">]]></HTML><ImageLists/></Content>");
			sync();
			String html = db().loadBannerStructure("b1").getContent();
			assertFalse(html, html.contains(whole));
			assertTrue(html, html.contains("banners/b2/portrait.png") && html.contains(broken));
			assertFalse(new File(context.getDir("banners", Context.MODE_PRIVATE), "cut.png").exists());
		}
	}

	@Test
	public void failedLoadsKeepWhatIsStoredAndEnabledZeroStopsAll() throws Exception {
		serve("b1", "A", "");
		// Without its structure file the banner fails to load, so onCoreLoadedListener stores
		// neither banner nor list item. Because the stored entry stays null, the next sync tries
		// it again.
		new File(folder.getRoot(), "b1/banner.xml").delete();
		sync();
		assertNull(db().getBannerListItem("b1"));
		serve("b1", "A", "");
		sync();
		assertEquals("b1", choose('A', null));

		// Enabled 0 makes getBannerForPid return null before it looks at any banner.
		writeList("OK", 0);
		sync();
		assertNull(choose('A', null));
		unlist("b1");
		// Any result other than OK returns from onCoreLoadedListener before changing state, so
		// showing stays disabled and the unlisted b1 is not deleted.
		writeList("ERROR", 1);
		sync();
		assertNull(choose('A', null));
		assertNotNull(db().getBannerListItem("b1"));

		// A new AWCore starts enabled with no list loaded. Its load fails because the server is
		// stopped, onCoreErrorDuringLoading only logs, and the stored b1 is chosen.
		clearInstance(AWCore.class);
		server.stop();
		assertEquals("b1", choose('A', null));
	}

	@Test
	public void choosesTheLeastRecentlyShownBannerOfThePlace() throws Exception {
		serve("b1", "AB", "");
		serve("b2", "B", "");
		assertEquals("b1", choose('A', null));
		// No stored banner is suitable for place C.
		assertNull(choose('C', null));
		// Neither banner has been shown yet. The strict less-than test in getBannerForPid keeps
		// the earlier one on a tie.
		assertEquals("b1", choose('B', null));
		act('B', ActionItem.SHOWN);
		// b1 now has a last show time, so b2, never shown, is older and wins.
		assertEquals("b2", choose('B', null));
	}

	@Test
	public void viewsCapAndAfterCloseRulesSuspendBanners() throws Exception {
		serve("b1", "A", "<ViewsMax>1</ViewsMax>");
		serve("b2", "B", "<AfterCloseType>OFF_FOR_SECOND</AfterCloseType><OffForSecond>60</OffForSecond>");
		serve("b3", "C", "<AfterCloseType>OFF_AFTER_CLOSE</AfterCloseType><OffAfterClose>2</OffAfterClose>");
		act('A', ActionItem.SHOWN);
		// A single recorded show reaches the ViewsMax of 1 for the day.
		assertNull(choose('A', null));
		act('B', ActionItem.CLOSE);
		assertNull(choose('B', null));
		act('C', ActionItem.CLOSE);
		// One close is below the OffAfterClose count of 2, and the second close reaches it.
		assertEquals("b3", choose('C', null));
		act('C', ActionItem.CLOSE);
		assertNull(choose('C', null));
	}

	@Test
	public void keywordsStopTimeAndPageFrequencyFilterBanners() throws Exception {
		serve("b1", "A", "");
		serve("b2", "B", "<StopTime>1000</StopTime>");
		serve("b3", "C", "<PageFrequency>2</PageFrequency>");
		// sharesKeyWord splits on commas, trims and lower-cases, so " TRAVEL" in the second call
		// matches where "boats" alone does not.
		assertNull(choose('A', "boats"));
		assertEquals("b1", choose('A', "boats, TRAVEL"));
		// A StopTime of 1000 in Unix time is long past, so now is greater than the stop time.
		assertNull(choose('B', null));
		// Requests for C count 1, 2 and 3, and only 2 % 2 == 0 passes the PageFrequency of 2.
		assertNull(choose('C', null));
		assertEquals("b3", choose('C', null));
		assertNull(choose('C', null));
	}

	@Test
	public void connectionTypeAndOfflineFlagFollowTheNetwork() throws Exception {
		serve("b1", "A", "<OffLine>1</OffLine>");
		serve("b2", "B", "<ConnectionType>WIFI</ConnectionType>");
		serve("b3", "C", "<ConnectionType>3G</ConnectionType>");
		serve("b4", "D", "");
		// The starting network lacks the Wi-Fi bit but has the mobile one, so the WIFI banner is
		// refused and the 3G banner passes.
		assertNull(choose('B', null));
		assertEquals("b3", choose('C', null));
		network().setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("b2", choose('B', null));

		// Without an active network, only banners marked OffLine pass, so the 3G banner and the
		// banner with no network setting are refused.
		network().setDefaultNetworkActive(false);
		assertEquals("b1", choose('A', null));
		assertNull(choose('C', null));
		assertNull(choose('D', null));
	}

	@Test
	public void actionsAreCountedAndSentOrKeptWhileOffline() throws Exception {
		AWBanner b1 = AWCore.getInstance(context).getBannerForPid('A', null);
		network().setDefaultNetworkActive(false);
		AWCore.getInstance(context).sendAction('A', b1, ActionItem.SHOWN);
		assertTrue(db().getBannerLastShowInApp("b1") > 0);
		// The insert runs on the statistics thread, hence the wait. Offline, no post is made, so
		// the record stays queued.
		assertTrue(waitFor(() -> db().getOfflineStatistics().contains("\"action\":1")));

		network().setDefaultNetworkActive(true);
		// Now connected, the thread queues the close and posts the whole queue in one request,
		// then empties it.
		AWCore.getInstance(context).sendAction('A', b1, ActionItem.CLOSE);
		assertEquals(1, db().getCloseCounter("b1"));
		assertTrue(waitFor(() -> db().getOfflineStatistics().equals("[]")));
		assertEquals(1, server.getPosts("/statistics").size());
		String sent = server.getPosts("/statistics").get(0);
		assertTrue(sent, sent.startsWith("[{\"banner\":\"b1\",\"place\":\"A\",\"action\":1,") && sent.contains("\"action\":2"));
	}
}
