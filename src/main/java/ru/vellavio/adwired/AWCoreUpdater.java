/*
 * Parses the ad server's list.xml into AWBannerListItems with android.sax listeners and hands the
 * result to one listener. update() first registers a listener for each element: root children
 * Result, RefreshTime and Enabled fill fields, and each Banners/Banner fills the per-banner fields
 * and then adds one item. It then parses the HTTP stream on the calling thread. Each update ends
 * in exactly one callback: onCoreErrorDuringLoading on any exception, or onCoreLoadedListener with
 * the items and header values.
 */
package ru.vellavio.adwired;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Loads the ad server's banner list, list.xml, and hands it to a listener. One load at a time
 * per instance.
 */
class AWCoreUpdater {
	private static final String LIST_FILE = "/list.xml";

	private IAWCoreUpdaterListener m_Listener;
	private String m_Result;
	/**
	 * Stays 0 when the list has no RefreshTime tag; AWCore then reloads once more than a second
	 * has passed since the last load.
	 */
	private int m_RefreshTime = 0;
	/**
	 * Stays 1, enabled, when the list has no Enabled tag.
	 */
	private int m_Enabled = 1;
	/**
	 * Scratch values for the Banner being parsed, shared by the listeners below and reset at each
	 * Banner start.
	 */
	private String m_BannerId;
	private int m_Updated;
	private String m_Pids;

	AWCoreUpdater(IAWCoreUpdaterListener listener) {
		m_Listener = listener;
	}

	/**
	 * Loads the list on the calling thread; any network or parse failure goes to
	 * onCoreErrorDuringLoading.
	 */
	void update() {
		// Final so that the Banner end listener can add to it; each update call starts with an
		// empty list.
		final ArrayList<AWBannerListItem> items = new ArrayList<AWBannerListItem>();

		RootElement root = new RootElement("root");
		root.getChild("Result").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Trimmed so that whitespace around "OK" still passes AWCore's equalsIgnoreCase
				// check.
				m_Result = body.trim();
			}
		});
		root.getChild("RefreshTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				m_RefreshTime = Utilites.StringToInt(body);
			}
		});
		root.getChild("Enabled").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// StringToInt gives 0 for text that is not a number, so such a value disables
				// showing just as "0" does.
				m_Enabled = Utilites.StringToInt(body);
			}
		});

		Element banner = root.getChild("Banners").getChild("Banner");
		banner.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Reset so that a Banner without its own Id, Updated or Pids does not inherit the
				// previous banner's values.
				m_BannerId = null;
				m_Updated = 0;
				m_Pids = "";
			}
		});
		banner.getChild("Id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				m_BannerId = body.trim();
			}
		});
		banner.getChild("Updated").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				m_Updated = Utilites.StringToInt(body);
			}
		});
		banner.getChild("Pids").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				m_Pids = body.trim();
			}
		});
		banner.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// A Banner with a missing or blank Id is dropped.
				if (!Utilites.isEmptyString(m_BannerId)) {
					items.add(new AWBannerListItem(m_BannerId, m_Updated, m_Pids));
				}
			}
		});

		try {
			URL url = new URL("http://" + Utilites.getServer() + LIST_FILE);
			// A network error or malformed XML partway through lands in the catch, and the items
			// parsed so far are discarded.
			Xml.parse(url.openConnection().getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			m_Listener.onCoreErrorDuringLoading(e);
			return;
		}
		m_Listener.onCoreLoadedListener(items, m_Result, m_RefreshTime, m_Enabled);
	}
}
