package ru.vellavio.adwired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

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

	private String choose(char placeId, String keyWords) {
		AWBanner banner = AWCore.getInstance(context).getBannerForPid(placeId, keyWords);
		return banner == null ? null : banner.getID();
	}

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
		assertEquals(AWBannerType.SLIM, db().loadBannerStructure("b1").getType());
		assertEquals("b3", choose('C', null));
		assertNull(db().loadBannerStructure("b2"));
		assertNull(db().getBannerListItem("b2"));
	}

	@Test
	public void failedLoadsKeepWhatIsStoredAndEnabledZeroStopsAll() throws Exception {
		serve("b1", "A", "");
		new File(folder.getRoot(), "b1/banner.xml").delete();
		sync();
		assertNull(db().getBannerListItem("b1"));
		serve("b1", "A", "");
		sync();
		assertEquals("b1", choose('A', null));

		writeList("OK", 0);
		sync();
		assertNull(choose('A', null));
		unlist("b1");
		writeList("ERROR", 1);
		sync();
		assertNull(choose('A', null));
		assertNotNull(db().getBannerListItem("b1"));

		clearInstance(AWCore.class);
		server.stop();
		assertEquals("b1", choose('A', null));
	}

	@Test
	public void choosesTheLeastRecentlyShownBannerOfThePlace() throws Exception {
		serve("b1", "AB", "");
		serve("b2", "B", "");
		assertEquals("b1", choose('A', null));
		assertNull(choose('C', null));
		assertEquals("b1", choose('B', null));
		act('B', ActionItem.SHOWN);
		assertEquals("b2", choose('B', null));
	}

	@Test
	public void viewsCapAndAfterCloseRulesSuspendBanners() throws Exception {
		serve("b1", "A", "<ViewsMax>1</ViewsMax>");
		serve("b2", "B", "<AfterCloseType>OFF_FOR_SECOND</AfterCloseType><OffForSecond>60</OffForSecond>");
		serve("b3", "C", "<AfterCloseType>OFF_AFTER_CLOSE</AfterCloseType><OffAfterClose>2</OffAfterClose>");
		act('A', ActionItem.SHOWN);
		assertNull(choose('A', null));
		act('B', ActionItem.CLOSE);
		assertNull(choose('B', null));
		act('C', ActionItem.CLOSE);
		assertEquals("b3", choose('C', null));
		act('C', ActionItem.CLOSE);
		assertNull(choose('C', null));
	}

	@Test
	public void keywordsStopTimeAndPageFrequencyFilterBanners() throws Exception {
		serve("b1", "A", "");
		serve("b2", "B", "<StopTime>1000</StopTime>");
		serve("b3", "C", "<PageFrequency>2</PageFrequency>");
		assertNull(choose('A', "boats"));
		assertEquals("b1", choose('A', "boats, TRAVEL"));
		assertNull(choose('B', null));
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
		assertNull(choose('B', null));
		assertEquals("b3", choose('C', null));
		network().setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("b2", choose('B', null));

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
		assertTrue(waitFor(() -> db().getOfflineStatistics().contains("\"action\":1")));

		network().setDefaultNetworkActive(true);
		AWCore.getInstance(context).sendAction('A', b1, ActionItem.CLOSE);
		assertEquals(1, db().getCloseCounter("b1"));
		assertTrue(waitFor(() -> db().getOfflineStatistics().equals("[]")));
		assertEquals(1, server.getPosts("/statistics").size());
		String sent = server.getPosts("/statistics").get(0);
		assertTrue(sent, sent.startsWith("[{\"banner\":\"b1\",\"place\":\"A\",\"action\":1,") && sent.contains("\"action\":2"));
	}
}
