/*
 * Stores ad banners, their interactive menu items, layout rectangles per screen orientation,
 * per-banner show and close counters and queued offline events in a local SQLite database, and
 * rebuilds banners from it. One shared instance is created lazily by getInstance, which opens the
 * writable database through the inner helper; close drops that instance so the next getInstance
 * opens a fresh one. insertBanner writes the banner row, clears and rewrites its menu rows by
 * element subtype, resets its statistics row and stores its orientations; loadBannerStructure
 * reads these back in the reverse direction. The statistics methods read and update the row that
 * insertBanner created, and isSuspended weighs those counters against the banner's limits. Most
 * methods catch database errors themselves and return a default instead of throwing.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import ru.vellavio.adwired.menu.BaseMenuElement;
import ru.vellavio.adwired.menu.CallBackMenuElement;
import ru.vellavio.adwired.menu.OpenLinkMenuElement;
import ru.vellavio.adwired.menu.PhoneCallMenuElement;
import ru.vellavio.adwired.menu.SendEmailMenuElement;
import ru.vellavio.adwired.menu.ShowOnMapMenuElement;

/**
 * Serves the structure-filler interface through loadBannerStructure; every other operation is
 * reached through the shared instance from getInstance.
 */
public final class AWDatabase implements IAWBannerStructureFiller {
	private static final String TAG = "AWDatabase:";
	private static final String DATABASE_NAME = "adwired.db";
	/**
	 * Raising this number makes OpenHelper.onUpgrade run on the next open, which drops and
	 * recreates every table, so all stored banners, counters and queued events are lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_COMPANIES = "COMPANIES";
	private static final String TABLE_BANNERS = "BANNERS";
	private static final String TABLE_MENU_URLS = "MENU_URLS";
	private static final String TABLE_MENU_PHONES = "MENU_PHONES";
	private static final String TABLE_MENU_EMAILS = "MENU_EMAILS";
	private static final String TABLE_MENU_CALLBACKS = "MENU_CALLBACKS";
	private static final String TABLE_MENU_GPS = "MENU_GPS";
	private static final String TABLE_APP_SHOW_STATISTICS = "APP_SHOW_STATISTICS";
	private static final String TABLE_OFFLINE_STATISTICS = "OFFLINE_STATISTICS";
	private static final String TABLE_ORIENTATIONS = "ORIENTATIONS";
	
	/**
	 * Declared volatile so the double-checked locking in getInstance hands other threads a fully
	 * built instance.
	 */
	private static volatile AWDatabase m_This = null;
	/**
	 * Opened writable once in the constructor and used by every method; after close it stays
	 * closed, and isClose reports that to anyone still holding this instance.
	 */
	private SQLiteDatabase m_Database;
	/**
	 * Passed to the menu element constructors when rows are turned back into elements.
	 */
	private Context m_Context;
	
	/**
	 * getWritableDatabase runs OpenHelper.onCreate when the file is new and onUpgrade when
	 * DATABASE_VERSION is higher than the stored version, before any query here can run.
	 */
	private AWDatabase(Context context){	   
	    OpenHelper openhelper = this.new OpenHelper(context);
	    m_Database = openhelper.getWritableDatabase();
	    m_Context = context;
	}
	
	
	/**
	 * Clearing m_This makes the next getInstance build a new instance with a new connection.
	 */
	protected void close(){
		m_Database.close();
		m_This = null;
	}
	
	protected boolean isClose(){
		return !m_Database.isOpen();
	}
	
	/**
	 * Double-checked locking: the context is used only by the call that actually creates the
	 * instance, and later calls return the existing one whatever context they pass.
	 */
	protected static AWDatabase getInstance(Context context){
		if (m_This == null){
			synchronized (AWDatabase.class) {
				if (m_This == null)
					m_This = new AWDatabase(context);
			}
		}
		return m_This;
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String escape(String value) {
		// Example: O'Neil becomes O''Neil, which stays one literal inside '...'. A null passes
		// through, and String.format then writes the four letters null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public AWBanner loadBannerStructure(String strId) {
		// Returns null when there is no banner row; an error in any later menu read just yields
		// fewer elements.
		AWBanner banner = getBannerForId(strId);
		
		if (banner == null) {
			return null;
		}
		
		// Elements are appended grouped by kind, phones, links, emails, callbacks, then map
		// points, so their order differs from the order in which insertBanner wrote them.
		banner.m_alInteractive.addAll(getPhoneCallsForBannerId(strId));
		banner.m_alInteractive.addAll(getUrlsForBannerId(strId));
		banner.m_alInteractive.addAll(getEmailsForBannerId(strId));
		banner.m_alInteractive.addAll(getCallbacksForBannerId(strId));
		banner.m_alInteractive.addAll(getMapPointsForBannerId(strId));
		// Replaces the orientation list outright, rather than appending, with whatever rows
		// getOrientations finds.
		banner.m_alOrientations = this.getOrientations(strId);

		return banner;
	}
		
	/**
	 * Writes the banner, its menu, a fresh statistics row and its orientations, in that order; a
	 * failure on the banner row or on the statistics row ends the method at that point.
	 */
	protected void insertBanner(AWBanner bannerElement){
		if (bannerElement == null){
			return;
		}
		// Only the id is bound as a parameter; all other values are formatted into the SQL text.
		// Booleans are stored as the strings true or false, which getBannerForId reads back with
		// parseBoolean, and floats are stored as text, e.g. a 2.5f delay becomes '2.5'.
		String query = String.format(
				"INSERT OR REPLACE INTO %s (id, type, advanced, max_views, page_frequency, stop_time, offline, direct_interaction, closeable, connection_type, content, content_advanced, button_delay,autoclose_delay, after_close_type, after_close_parameter, clear_html, keywords)" +
				" VALUES (?, '%s', '%s', %d, %d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', '%s')", 
				TABLE_BANNERS,
				bannerElement.m_Type.toString(),
				Boolean.valueOf(bannerElement.m_AdvancedFlag).toString(),
				bannerElement.m_MaxViews,
				bannerElement.m_PageFrequency,
				bannerElement.m_StopTime,
				Boolean.valueOf(bannerElement.m_OffLineFlag).toString(),
				Boolean.valueOf(bannerElement.m_DirectInteraction).toString(),
				Boolean.valueOf(bannerElement.m_ClosableFlag).toString(),	
				bannerElement.m_ConnectionType.toString(),
				escape(bannerElement.m_ContentHTML),
				escape(bannerElement.m_ContentAdvanced),
				Float.toString(bannerElement.m_CloseButtonDelay),
				Float.toString(bannerElement.m_AutocloseTime),
				bannerElement.m_AfterCloseType.toString(),
				bannerElement.m_AfterCloseParameter,
				Boolean.valueOf(bannerElement.m_ClearHtml),
				escape(bannerElement.m_keyWords));
		
		// If the banner row cannot be written, nothing else is touched, so the old menu,
		// statistics and orientations stay as they were.
		try {
			m_Database.execSQL(query, new Object[] { bannerElement.m_ID });
		} catch (SQLException e) {
			return;
		}

		// Old menu rows are removed first because INSERT OR REPLACE only overwrites rows with the
		// same key; without this, items dropped from the banner would still be loaded.
		this.deleteMenuForId(bannerElement.getID());
		
		// Elements of any other subtype are skipped. Each menu table is keyed by banner id plus
		// content, so two phone items with the same number collapse into one row, and the later
		// one's button name is kept.
		for (BaseMenuElement elem : bannerElement.getInteractive()) {
			if (elem instanceof PhoneCallMenuElement) {
				this.insertPhone(bannerElement.m_ID, (PhoneCallMenuElement) elem);
			} else if (elem instanceof OpenLinkMenuElement) {
				this.insertLink(bannerElement.m_ID, (OpenLinkMenuElement) elem);
			} else if (elem instanceof CallBackMenuElement) {
				this.insertCallback(bannerElement.m_ID, (CallBackMenuElement) elem);
			} else if (elem instanceof SendEmailMenuElement) {
				this.insertEmail(bannerElement.m_ID, (SendEmailMenuElement) elem);
			} else if (elem instanceof ShowOnMapMenuElement) {
				this.insertGps(bannerElement.m_ID, (ShowOnMapMenuElement) elem);
			}
		}
		
		// The statistics row is reset to zeros on every insert, so storing a banner again restarts
		// its show and close counts and its last show and close times.
		query = String.format("INSERT OR REPLACE INTO %s (id, last_show, show_counter, last_closed, close_counter) VALUES (?, %d, %d, %d, %d)",
					TABLE_APP_SHOW_STATISTICS, 0, 0, 0, 0);
		try {
			m_Database.execSQL(query, new Object[] { bannerElement.m_ID });
		} catch (SQLException e) {
			return;
		}
		
		// Orientation rows are not cleared first: an orientation in the new list replaces the
		// stored row for the same orientation, but orientations missing from the list keep their
		// old rows.
		this.insertOrientations(bannerElement.m_ID, bannerElement.m_alOrientations);
	}

	/**
	 * Primary key is (id, tel), so writing the same number again for a banner only replaces its
	 * button name.
	 */
	protected void insertPhone(String bannerId, PhoneCallMenuElement element) {
		if ((element == null) || (bannerId == null)){
			return;
		}

		String query = String.format("INSERT OR REPLACE INTO %s (id, tel, button) VALUES (?, '%s', '%s')", 
									TABLE_MENU_PHONES, escape(element.getContent()), escape(element.getButtonName()));
		try {
			m_Database.execSQL(query, new Object[] { bannerId });
		} catch (SQLException e) {
		}
	}
	
	/**
	 * Keyed by (id, url); the link type is stored through toString and restored in
	 * getUrlsForBannerId with setType on the same text.
	 */
	protected void insertLink(String bannerId, OpenLinkMenuElement element) {
		if ((element == null) || (bannerId == null)){
			return;
		}
		
		String query = String.format("INSERT OR REPLACE INTO %s (id, url, button, type) VALUES (?, '%s', '%s', '%s')", 
									TABLE_MENU_URLS, escape(element.getContent()), escape(element.getButtonName()), element.getType().toString());
		try {
			m_Database.execSQL(query, new Object[] { bannerId });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * Keyed by (id, email); a repeated address overwrites the button name of the earlier row.
	 */
	protected void insertEmail(String bannerId, SendEmailMenuElement element) {
		if ((element == null) || (bannerId == null)){
			return;
		}
		
		String query = String.format("INSERT OR REPLACE INTO %s (id, email, button) VALUES (?, '%s', '%s')", 
									TABLE_MENU_EMAILS, escape(element.getContent()), escape(element.getButtonName()));
		try {
			m_Database.execSQL(query, new Object[] { bannerId });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * Keyed by (id, callback_email); the banner id is not stored in the element itself, and
	 * getCallbacksForBannerId passes it back in when rebuilding the element.
	 */
	protected void insertCallback(String bannerId, CallBackMenuElement element) {
		if ((element == null) || (bannerId == null)){
			return;
		}
		
		String query = String.format("INSERT OR REPLACE INTO %s (id, callback_email, button) VALUES (?, '%s', '%s')", 
									TABLE_MENU_CALLBACKS, escape(element.getContent()), escape(element.getButtonName()));
		try {
			m_Database.execSQL(query, new Object[] { bannerId });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * Latitude goes to column x and longitude to y. Both are written as decimal text with a dot,
	 * e.g. 55.75f as '55.75'. Because the key is (id, x, y), two points at the same coordinates
	 * merge into one row.
	 */
	protected void insertGps(String bannerId, ShowOnMapMenuElement element) {
		if ((element == null) || (bannerId == null)){
			return;
		}
		
		String query = String.format("INSERT OR REPLACE INTO %s (id, x, y, button) VALUES (?, '%s', '%s', '%s')", 
									TABLE_MENU_GPS, Float.valueOf(element.getLatitude()).toString().replace(',', '.'), 
									Float.valueOf(element.getLongitude()).toString().replace(',','.'), escape(element.getButtonName()));

		try {
			m_Database.execSQL(query, new Object[] { bannerId });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * Returns null when the id has no COMPANIES row or the query fails; otherwise the item carries
	 * the stored update time and pids text.
	 */
	protected AWBannerListItem getBannerListItem(String bannerId) {
		AWBannerListItem ret = null;
		Cursor cursor;
		String query = String.format("SELECT updated, pids FROM %s WHERE id=?", TABLE_COMPANIES);
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			if (cursor.moveToFirst()){
				ret = new AWBannerListItem(bannerId ,cursor.getInt(0), cursor.getString(1));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLiteException e) {
		}

		return ret;
	}
	
	/**
	 * An empty table gives an empty list, but any exception gives null, so callers must handle
	 * both results.
	 */
	protected ArrayList<AWBannerListItem> getAllBannerListItems() {
		Cursor cursor;
		ArrayList<AWBannerListItem> ret;
		try {
			cursor = m_Database.rawQuery("SELECT id, updated, pids FROM "+TABLE_COMPANIES, null);
			ret = new ArrayList<AWBannerListItem>();
			while (cursor.moveToNext()){
				AWBannerListItem element = new AWBannerListItem(cursor.getString(0),cursor.getInt(1), cursor.getString(2));
				ret.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			return null;
		} 

		return ret;
	}
	
	/**
	 * The update time is written as quoted digits, e.g. '1700', which SQLite converts to a number
	 * because the column is INTEGER.
	 */
	protected void insertBannerListItem(AWBannerListItem objItem) {
		if (objItem == null){
			return;
		}

		String query = String.format("INSERT OR REPLACE INTO %s (id, updated, pids) VALUES (?, '%d', '%s')", 
									TABLE_COMPANIES, objItem.m_UpdatedTime, escape(objItem.m_Pids));
		try {
			m_Database.execSQL(query, new Object[] { objItem.m_BannerId });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * Clears only the COMPANIES list; banner rows, menus, statistics and orientations remain.
	 */
	protected void deleteAllBannerListItems() {
		String query = "DELETE FROM " + TABLE_COMPANIES;
	
		try {
			m_Database.execSQL(query);
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * String.valueOf turns a null id into the text null, so only a row with that literal id could
	 * match.
	 */
	public void deleteBannerListItemForId(String id) {	
		try {
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_COMPANIES), new Object[] { String.valueOf(id) });
		} catch (SQLException e) {
			return;
		}
	}
	
	/**
	 * The column indexes used below follow the order of the SELECT list, so adding or reordering a
	 * column means shifting every later index.
	 */
	private AWBanner getBannerForId(String bannerId) {
		AWBanner objBanner = null;
		Cursor cursor;
		String query = String.format("SELECT type, advanced, max_views, page_frequency, stop_time, offline, direct_interaction, closeable, connection_type,"
				+ " content, content_advanced, button_delay, autoclose_delay,after_close_type, after_close_parameter, clear_html, keywords FROM %s WHERE id=?", TABLE_BANNERS);
		
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			// With no matching row objBanner stays null, and loadBannerStructure treats that as an
			// unknown banner.
			if (cursor.moveToFirst()){
				objBanner = new AWBanner(bannerId);
				objBanner.m_Type = AWBannerType.parseString(cursor.getString(0));
				objBanner.m_AdvancedFlag = Boolean.parseBoolean(cursor.getString(1));
				objBanner.m_MaxViews = cursor.getInt(2);
				objBanner.m_PageFrequency = cursor.getInt(3);
				objBanner.m_StopTime = cursor.getInt(4);
				objBanner.m_OffLineFlag = Boolean.parseBoolean(cursor.getString(5));
				objBanner.m_DirectInteraction = Boolean.parseBoolean(cursor.getString(6));
				objBanner.m_ClosableFlag = Boolean.parseBoolean(cursor.getString(7));
				objBanner.m_ConnectionType = CONNECTION_TYPE.parseString(cursor.getString(8));	
				objBanner.m_ContentHTML = cursor.getString(9);
				objBanner.m_ContentAdvanced = cursor.getString(10);
				objBanner.m_CloseButtonDelay = cursor.getFloat(11);				
				objBanner.m_AutocloseTime = cursor.getFloat(12);
				// The enum values are restored from the toString text that insertBanner wrote,
				// through each type's parseString.
				objBanner.m_AfterCloseType = AFTER_CLOSE_REJECTOR_TYPE.parseString(cursor.getString(13));
				objBanner.m_AfterCloseParameter = cursor.getInt(14);
				objBanner.m_ClearHtml = Boolean.parseBoolean(cursor.getString(15));
				objBanner.m_keyWords = cursor.getString(16);
			} 
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return null;
		}

		return objBanner;
	}
	
	/**
	 * If the query fails partway through, the elements read so far are returned rather than an
	 * empty list.
	 */
	protected ArrayList<OpenLinkMenuElement> getUrlsForBannerId(String bannerId){
		ArrayList<OpenLinkMenuElement> result = new ArrayList<OpenLinkMenuElement>();
		Cursor cursor;
		String query = String.format("SELECT url, button, type FROM %s WHERE id=?", TABLE_MENU_URLS);
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			while(cursor.moveToNext()){
				OpenLinkMenuElement element = new OpenLinkMenuElement(m_Context);
				element.setContent(cursor.getString(0));
				element.setButtonName(cursor.getString(1));
				element.setType(cursor.getString(2));
				result.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return result;
		}

		return result;
	}
	
	/**
	 * Rebuilds each phone element from its number and button name, in the order the cursor returns
	 * the rows.
	 */
	protected ArrayList<PhoneCallMenuElement> getPhoneCallsForBannerId(String bannerId){
		ArrayList<PhoneCallMenuElement> result = new ArrayList<PhoneCallMenuElement>();
		Cursor cursor;
		String query = String.format("SELECT tel, button FROM %s WHERE id=?", TABLE_MENU_PHONES);
		
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			while(cursor.moveToNext()) {
				PhoneCallMenuElement element = new PhoneCallMenuElement(m_Context);
				element.setContent(cursor.getString(0));
				element.setButtonName(cursor.getString(1));
				result.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return result;
		}

		return result;
	}
	
	/**
	 * Rebuilds each email element from its address and button name.
	 */
	protected ArrayList<SendEmailMenuElement> getEmailsForBannerId(String bannerId){
		ArrayList<SendEmailMenuElement> result = new ArrayList<SendEmailMenuElement>();
		Cursor cursor;
		String query = String.format("SELECT email, button FROM %s WHERE id=?", TABLE_MENU_EMAILS);
		
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			while(cursor.moveToNext()) {
				SendEmailMenuElement element = new SendEmailMenuElement(m_Context);
				element.setContent(cursor.getString(0));
				element.setButtonName(cursor.getString(1));
				result.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return result; 
		}		
		
		return result;
	}
	
	/**
	 * Unlike the other menu kinds, each callback element is built with the banner id as well as
	 * the context.
	 */
	protected ArrayList<CallBackMenuElement> getCallbacksForBannerId(String bannerId){
		ArrayList<CallBackMenuElement> result = new ArrayList<CallBackMenuElement>();
		Cursor cursor;
		String query = String.format("SELECT callback_email, button FROM %s WHERE id=?", TABLE_MENU_CALLBACKS);
		
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			while(cursor.moveToNext()) {
				CallBackMenuElement element = new CallBackMenuElement(m_Context, bannerId);
				element.setContent(cursor.getString(0));
				element.setButtonName(cursor.getString(1));
				result.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return result;
		}

		return result;
	}
	
	/**
	 * Uses the same x as latitude and y as longitude mapping that insertGps writes.
	 */
	protected ArrayList<ShowOnMapMenuElement> getMapPointsForBannerId(String bannerId){
		ArrayList<ShowOnMapMenuElement> result = new ArrayList<ShowOnMapMenuElement>();
		Cursor cursor;
		String query = String.format("SELECT x, y, button FROM %s WHERE id=?", TABLE_MENU_GPS);
		
		try {
			cursor = m_Database.rawQuery(query, new String[] { String.valueOf(bannerId) });
			while(cursor.moveToNext()){
				ShowOnMapMenuElement element = new ShowOnMapMenuElement(m_Context);
				element.setLocation(cursor.getFloat(0), cursor.getFloat(1));
				element.setButtonName(cursor.getString(2));
				result.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return result;
		}

		return result;
	}

	/**
	 * Removes the banner row, its statistics row and its menu rows. Orientation rows and the
	 * COMPANIES entry are left alone, and if an earlier delete throws, the later ones are skipped.
	 */
	protected void deleteBannerForId(String id) {
		if (id == null){
			return;
		}
		try {
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_BANNERS), new Object[] { id });
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_APP_SHOW_STATISTICS), new Object[] { id });
			this.deleteMenuForId(id);
		} catch (Exception e) {
			return;
		}
	}
		
	/**
	 * The five deletes run in sequence inside one try, so a failure leaves the later tables
	 * untouched.
	 */
	protected void deleteMenuForId(String bannerId) {
		if (bannerId == null){
			return;
		}
		
		try {
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_MENU_URLS), new Object[] { bannerId });
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_MENU_PHONES), new Object[] { bannerId });
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_MENU_EMAILS), new Object[] { bannerId });
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_MENU_CALLBACKS), new Object[] { bannerId });
			m_Database.execSQL(String.format("DELETE FROM %s WHERE id=?", TABLE_MENU_GPS), new Object[] { bannerId });
		} catch (SQLException e) {
			return;
		}
	}
	

	/**
	 * Reads the current show count, adds one and stores it with the current time; e.g. a stored 4
	 * becomes 5. If there is no statistics row, the UPDATE matches nothing and no row is created.
	 */
	protected void insertShowRecord(char source, String bannerId){
		if (bannerId == null) {
			return;
		}
		
		try {
			int time = Utilites.getCurrentTime();
			int show_counter = 0;
			Cursor cursor = m_Database.rawQuery(String.format("SELECT show_counter FROM %s WHERE id=?", TABLE_APP_SHOW_STATISTICS), new String[] { bannerId });
			
			if (cursor.moveToFirst()) {
				show_counter = cursor.getInt(0);
				show_counter++;
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			String sql = String.format("UPDATE %s SET last_show=%d, show_counter=%d WHERE id=?", 
										TABLE_APP_SHOW_STATISTICS, time, show_counter);	
			
			m_Database.execSQL(sql, new Object[] { bannerId });
		} catch (SQLException e) {
		}
	}

	/**
	 * Zeroes both counters but keeps last_show and last_closed, so a time-based after-close
	 * suspension in isSuspended still applies.
	 */
	protected void resetCloseAndShowCounter(String bannerId) {
		if (bannerId == null) {
			return;
		}
		
		try {
			String sql = String.format("UPDATE %s SET close_counter=0, show_counter=0 WHERE id=?", TABLE_APP_SHOW_STATISTICS);
			m_Database.execSQL(sql, new Object[] { bannerId });
		} catch (SQLException e) {}
	}

	
	/**
	 * Returns the new count, e.g. 2 becomes 3. With no statistics row the read gives 0, the UPDATE
	 * matches nothing, and 1 is returned.
	 */
	protected int incrementCloseRecord(String bannerId){
		if (bannerId == null) {
			return 0;
		}
		
		int close_counter = 0;
		try {
			close_counter = getCloseCounter(bannerId);
			close_counter++;
			
			String query = String.format("UPDATE %s SET close_counter=%d, last_closed=%d WHERE id=?", TABLE_APP_SHOW_STATISTICS, close_counter, Utilites.getCurrentTime());
			m_Database.execSQL(query, new Object[] { bannerId });
			return close_counter;
		} catch (SQLException e) {
			return close_counter;
		}
	}
	
	/**
	 * Returns 0 for a null id, a missing row or a failed query, so those cases cannot be told
	 * apart from a count of zero.
	 */
	protected int getCloseCounter(String bannerId) {
		if (bannerId == null) {
			return 0;
		}
		
		int close_counter = 0;
		try {
			Cursor cursor = m_Database.rawQuery(String.format("SELECT close_counter FROM %s WHERE id=?", TABLE_APP_SHOW_STATISTICS), new String[] { bannerId });
			
			if (cursor.moveToFirst()) {
				close_counter = cursor.getInt(0);
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return close_counter;
		} catch (SQLException e) {
			return close_counter;
		}
	}

	/**
	 * Returns -1 for a null id or a missing row, and 0 after insertBanner resets the row until the
	 * first insertShowRecord.
	 */
	protected int getBannerLastShowInApp(String bannerId){
		if (bannerId == null) {
			return -1;
		}
		
		int ret = -1;
		try {
			String sql = String.format("SELECT last_show FROM %s WHERE id=?", TABLE_APP_SHOW_STATISTICS);

			Cursor cursor = m_Database.rawQuery(sql, new String[] { bannerId });
			
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return ret;
		} catch (SQLException e) {
			return ret;
		}
	}
	
	/**
	 * A missing statistics row or a failed query gives false. The banner must not be null, because
	 * getID is called inside the try and a null pointer is not caught.
	 */
	protected boolean isSuspended(AWBanner objBanner){
		String query = String.format("SELECT show_counter, last_closed, close_counter FROM %s WHERE id=?", TABLE_APP_SHOW_STATISTICS);
		boolean answer = false;
		
		try {
			Cursor cursor = m_Database.rawQuery(query, new String[] { String.valueOf(objBanner.getID()) }); 
			
			if (cursor.moveToFirst()) {
				int show_counter = cursor.getInt(0);
				int last_closed = cursor.getInt(1);
				int close_counter = cursor.getInt(2);
				
				// Java gives && higher precedence than ||, so the after-close part reads
				// (OFF_FOR_SECOND and within the window) or (OFF_AFTER_CLOSE and enough closes). A
				// limit of 0 disables either rule. Examples: m_MaxViews 3 with show_counter 3
				// gives true; OFF_FOR_SECOND with parameter 60, current time 1000 and last_closed
				// 950 gives a difference of 50, so true.
				answer = ((show_counter >= objBanner.m_MaxViews) && (objBanner.m_MaxViews != 0)) ||
						 ((objBanner.m_AfterCloseParameter != 0) && 
							((objBanner.m_AfterCloseType == AFTER_CLOSE_REJECTOR_TYPE.OFF_FOR_SECOND) && 
									(Math.abs(Utilites.getCurrentTime() - last_closed) <= objBanner.m_AfterCloseParameter)
							 || (objBanner.m_AfterCloseType == AFTER_CLOSE_REJECTOR_TYPE.OFF_AFTER_CLOSE)  && 
							 	(close_counter >= objBanner.m_AfterCloseParameter)));
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {
			return answer;
		}

		return answer;
	}
	
	/**
	 * A plain INSERT into a table with no key, so each call adds a row and identical events are
	 * all kept. The place char is stored as a one-character string, and getOfflineStatistics reads
	 * it back with charAt(0).
	 */
	protected void insertOfflineStatisticsRecord(String bannerID, char placeID, int actionID, int time){
		String sql;
		
		try {
			sql = String.format("INSERT INTO %s (banner_id, place_id, action, time) VALUES (?, ?, %d, %d)",
								TABLE_OFFLINE_STATISTICS, actionID, time);
			m_Database.execSQL(sql, new Object[] { String.valueOf(bannerID), String.valueOf(placeID) });
		} catch (SQLException e) {
		}
	}

	/**
	 * Joins one element per queued row into a bracketed, comma-separated list, e.g. [a,b] for two
	 * rows and [] for none. If the query fails, whatever was built so far is closed with ] and
	 * returned.
	 */
	protected String getOfflineStatistics(){
		StringBuilder submitParams = new StringBuilder("[");
		Cursor cursor;
		String sql;
		String banner_id;
		String place_id;
		int action;
		int time;
		
		sql = String.format("SELECT banner_id, place_id, action, time FROM %s", TABLE_OFFLINE_STATISTICS);
		
		try {
			cursor = m_Database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				banner_id = cursor.getString(0);
				place_id = cursor.getString(1);
				action = cursor.getInt(2);
				time = cursor.getInt(3);
				
				submitParams.append(Utilites.getSubmitElement(banner_id, place_id.charAt(0), action, time));
				// The isLast check places a comma only between elements, so there is none after
				// the last one.
				if (!cursor.isLast()) {
					submitParams.append(",");
				}
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException e) {}

		submitParams.append("]");
		
		return submitParams.toString();		
	}
	
	/**
	 * Deletes every queued row, including any added after the last getOfflineStatistics call that
	 * were never read.
	 */
	protected void deleteOfflineStatistics(){		
		try {
			m_Database.execSQL("DELETE FROM " + TABLE_OFFLINE_STATISTICS);
		} catch (SQLException e) { }
	}
	
	/**
	 * Each orientation replaces the row with the same (id, orientation) key. All inserts share one
	 * try, so a failure skips the remaining elements.
	 */
	protected void insertOrientations(String bannerID, ArrayList<AWOrientation> alOrientations) {
		String sql;
		
		if ((alOrientations == null) || (bannerID == null)) {
			return;
		}
		
		try {
			for (AWOrientation elem : alOrientations) {
				sql = String.format("INSERT OR REPLACE INTO %s (id, orientation, is_origin, left, top, width, height) " +
									"VALUES (?, %d, '%s', '%s', '%s', '%s', '%s')", 
									TABLE_ORIENTATIONS, elem.type.toInt(),
									Boolean.valueOf(elem.isOrigin).toString(),
									Float.valueOf(elem.left).toString().replace(',', '.'),
									Float.valueOf(elem.top).toString().replace(',', '.'),
									Float.valueOf(elem.width).toString().replace(',', '.'),
									Float.valueOf(elem.height).toString().replace(',', '.'));
				m_Database.execSQL(sql, new Object[] { bannerID });
			}
		} catch (SQLException e) { }
	}
	
	/**
	 * Returns an empty list for a null id, a missing banner or a failed query; floats come back
	 * through getFloat from the REAL columns.
	 */
	protected ArrayList<AWOrientation> getOrientations(String bannerID) {
		ArrayList<AWOrientation> ret = new ArrayList<AWOrientation>();
		String sql;
		Cursor cursor;
		AWOrientation element;
		
		if (bannerID == null) {
			return ret;
		}
		
		try {
			sql = String.format("SELECT orientation, is_origin, left, top, width, height "+
								"FROM %s WHERE id=?", TABLE_ORIENTATIONS);
			cursor = m_Database.rawQuery(sql, new String[] { bannerID });
			while (cursor.moveToNext()) {
				// The stored integer is the value that insertOrientations wrote through
				// type.toInt, and it is passed back to the AWOrientation constructor.
				element = new AWOrientation(cursor.getInt(0));
				element.isOrigin = Boolean.parseBoolean(cursor.getString(1));
				element.left = cursor.getFloat(2);
				element.top = cursor.getFloat(3);
				element.width = cursor.getFloat(4);
				element.height = cursor.getFloat(5);
				
				ret.add(element);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
		} catch (SQLException e) { }	
		
		return ret;
	}

	/**
	 * An inner class, so it can use the outer table name constants; it is created only in the
	 * AWDatabase constructor.
	 */
	private class OpenHelper extends SQLiteOpenHelper{
	    OpenHelper(Context context){
	       super(context, DATABASE_NAME, null,	DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// Creates all ten tables. The menu tables and ORIENTATIONS use composite keys that
	    	// start with the banner id, which is why the inserts above replace matching rows
	    	// instead of adding new ones.
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_COMPANIES +
	    					" (id TEXT PRIMARY KEY, updated INTEGER, pids TEXT)");
	    	db.execSQL("CREATE TABLE " + 
	    					TABLE_BANNERS +
	    					" (id TEXT PRIMARY KEY, type TEXT, advanced TEXT, max_views INTEGER, page_frequency INTEGER, stop_time INTEGER, offline TEXT, direct_interaction, TEXT, closeable TEXT, connection_type TEXT, content TEXT, content_advanced TEXT,button_delay REAL, autoclose_delay REAL, after_close_type TEXT, after_close_parameter INTEGER, clear_html TEXT, keywords TEXT)");
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_MENU_URLS + 
	    					" (id TEXT, url TEXT, button TEXT, type TEXT, PRIMARY KEY(id, url))");
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_MENU_PHONES +
	    					" (id TEXT, tel TEXT, button TEXT, PRIMARY KEY(id, tel))");
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_MENU_EMAILS +
	    					" (id TEXT, email TEXT, button TEXT, PRIMARY KEY(id, email))");
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_MENU_CALLBACKS +
	    					" (id TEXT, callback_email TEXT, button TEXT, PRIMARY KEY(id, callback_email))");
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_MENU_GPS +
	    					" (id TEXT, x REAL, y REAL, button TEXT, PRIMARY KEY(id, x, y))");
	    	// Holds one row per banner id, created by insertBanner and updated by the show and
	    	// close methods.
	    	db.execSQL("CREATE TABLE " +
	    					TABLE_APP_SHOW_STATISTICS +
	    					" (id TEXT PRIMARY KEY, last_show INTEGER, show_counter INTEGER, last_closed INTEGER, close_counter INTEGER)");
	    	// Has no primary key, so it works as an append-only queue that getOfflineStatistics
	    	// reads and deleteOfflineStatistics empties.
	    	db.execSQL("CREATE TABLE " +
					TABLE_OFFLINE_STATISTICS +
					" (banner_id TEXT, place_id TEXT, action INTEGER, time INTEGER)");
	    	db.execSQL("CREATE TABLE " +
					TABLE_ORIENTATIONS +
					" (id TEXT, orientation INTEGER, is_origin TEXT, left REAL, top REAL, width REAL, height REAL, PRIMARY KEY(id, orientation))");
		     
	    	Log.d(TAG, "Database " +
					DATABASE_NAME +
					" created");

	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// Runs for any version increase regardless of oldVersion, dropping each table and
	    	// recreating it with the same schema as onCreate, so nothing is carried over.
	    	db.execSQL("DROP TABLE " + 
						TABLE_COMPANIES);
	    	db.execSQL("CREATE TABLE " +
						TABLE_COMPANIES +
						" (id TEXT PRIMARY KEY, updated INTEGER, pids TEXT)");
	    	db.execSQL("DROP TABLE " +
						TABLE_BANNERS);
	    	db.execSQL("CREATE TABLE " + 
						TABLE_BANNERS +
						" (id TEXT PRIMARY KEY, type TEXT, advanced TEXT, max_views INTEGER, page_frequency INTEGER, stop_time INTEGER, offline TEXT, direct_interaction, TEXT, closeable TEXT, connection_type TEXT, content TEXT, content_advanced TEXT,button_delay REAL, autoclose_delay REAL, after_close_type TEXT, after_close_parameter INTEGER, clear_html TEXT, keywords TEXT)");
	    	db.execSQL("DROP TABLE " +
						TABLE_MENU_URLS);
	    	db.execSQL("CREATE TABLE " +
						TABLE_MENU_URLS + 
						" (id TEXT, url TEXT, button TEXT, type TEXT, PRIMARY KEY(id, url))");
	    	db.execSQL("DROP TABLE " +
						TABLE_MENU_PHONES);
	    	db.execSQL("CREATE TABLE " +
						TABLE_MENU_PHONES +
						" (id TEXT, tel TEXT, button TEXT, PRIMARY KEY(id, tel))");
	    	db.execSQL("DROP TABLE " +
						TABLE_MENU_EMAILS);
	    	db.execSQL("CREATE TABLE " +
						TABLE_MENU_EMAILS +
						" (id TEXT, email TEXT, button TEXT, PRIMARY KEY(id, email))");
	    	db.execSQL("DROP TABLE " +
						TABLE_MENU_CALLBACKS);
	    	db.execSQL("CREATE TABLE " +
						TABLE_MENU_CALLBACKS +
						" (id TEXT, callback_email TEXT, button TEXT, PRIMARY KEY(id, callback_email))");
	    	db.execSQL("DROP TABLE " +
						TABLE_MENU_GPS);
	    	db.execSQL("CREATE TABLE " +
						TABLE_MENU_GPS +
						" (id TEXT, x REAL, y REAL, button TEXT, PRIMARY KEY(id, x, y))");
	    	db.execSQL("DROP TABLE " +
						TABLE_APP_SHOW_STATISTICS);
	    	db.execSQL("CREATE TABLE " +
						TABLE_APP_SHOW_STATISTICS +
						" (id TEXT PRIMARY KEY, last_show INTEGER, show_counter INTEGER, last_closed INTEGER, close_counter INTEGER)");
	    	db.execSQL("DROP TABLE " +
					TABLE_OFFLINE_STATISTICS);
			db.execSQL("CREATE TABLE " +
					TABLE_OFFLINE_STATISTICS +
					" (banner_id TEXT, place_id TEXT, action INTEGER, time INTEGER)");
			db.execSQL("DROP TABLE " +
					TABLE_ORIENTATIONS);
			db.execSQL("CREATE TABLE " +
					TABLE_ORIENTATIONS +
					" (id TEXT, orientation INTEGER, is_origin TEXT, left REAL, top REAL, width REAL, height REAL, PRIMARY KEY(id, orientation))");
	    }
	 }
}
