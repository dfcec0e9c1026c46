/*
 * Menu entry that opens a geo: URI for a point and reports SHOWONMAP. The overriding setContent
 * keeps the raw text and parses it into latitude and longitude floats. setLocation formats the two
 * floats back into that text, and execute builds the URI from the floats.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.vellavio.adwired.ActionItem;
import ru.vellavio.adwired.Resources;
import ru.vellavio.adwired.Utilites;

/**
 * Shows a point on a map. The content is "latitude,longitude", kept in step with the two floats.
 */
public class ShowOnMapMenuElement extends BaseMenuElement {
	private float m_Latitude;
	private float m_Longitude;

	public ShowOnMapMenuElement(Context context) {
		super(context);
		m_ButtonName = Resources.getInstance(context).menu_gps_button;
	}

	/**
	 * Goes through the overriding setContent so the floats are parsed as well.
	 */
	public ShowOnMapMenuElement(Context context, String coordinates) {
		this(context);
		setContent(coordinates);
	}

	/**
	 * Text that is not "latitude,longitude" gives the point 0,0.
	 */
	@Override
	public void setContent(String content) {
		super.setContent(content);
		// For example, "55.7, 37.6" gives two parts, and StringToFloat trims them to 55.7 and
		// 37.6. Input such as "1,2,3" or null gives a part count other than two, which leaves the
		// point at 0,0.
		String[] parts = content == null ? new String[0] : content.split(",");
		m_Latitude = parts.length == 2 ? Utilites.StringToFloat(parts[0]) : 0;
		m_Longitude = parts.length == 2 ? Utilites.StringToFloat(parts[1]) : 0;
	}

	public void setLocation(float latitude, float longitude) {
		// Float concatenation yields text such as "55.7,37.6", which parses back to the same
		// floats.
		setContent(latitude + "," + longitude);
	}

	public float getLatitude() {
		return m_Latitude;
	}

	public float getLongitude() {
		return m_Longitude;
	}

	@Override
	public ActionItem execute(Context context) {
		// Built from the floats rather than the raw content, so content that did not parse still
		// opens geo:0.0,0.0?q=0.0,0.0.
		String point = m_Latitude + "," + m_Longitude;
		return startIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)), ActionItem.SHOWONMAP);
	}
}
