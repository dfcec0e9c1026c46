package ru.vellavio.adwired;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Static helpers shared by the library.
 */
public final class Utilites {

	/**
	 * Ad server address as host:port, from the system property "adwired.server".
	 */
	private static final String SERVER_PROPERTY = "adwired.server";
	/**
	 * Used when the system property is not set.
	 */
	private static final String DEFAULT_SERVER = "localhost:8080";
	/**
	 * Milliseconds, applied to the connect and to the read separately.
	 */
	private static final int TIMEOUT = 10000;

	private Utilites() {
	}

	public static boolean isEmptyString(String value) {
		// Text made only of spaces counts as empty.
		return value == null || value.trim().length() == 0;
	}

	/**
	 * 0 for null or text that is not a number.
	 */
	public static int StringToInt(String value) {
		try {
			// " 12 " gives 12; "1.5" and "" give 0.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float StringToFloat(String value) {
		try {
			// Null or text that is not a number gives 0.
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		getDisplay(context).getSize(size);
		return size;
	}

	public static ORIENTATION_TYPE getScreenOrientation(Context context) {
		// Goes by display rotation, not by the device's natural orientation, so ROTATION_0 is
		// always reported as PORTRAIT.
		switch (getDisplay(context).getRotation()) {
		case Surface.ROTATION_0:
			return ORIENTATION_TYPE.PORTRAIT;
		case Surface.ROTATION_90:
			return ORIENTATION_TYPE.LANDSCAPE;
		case Surface.ROTATION_180:
			return ORIENTATION_TYPE.REVERSE_PORTRAIT;
		case Surface.ROTATION_270:
			return ORIENTATION_TYPE.REVERSE_LANDSCAPE;
		default:
			return ORIENTATION_TYPE.INVALID;
		}
	}

	static String getServer() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/**
	 * Folder of a banner's files on the ad server, with a trailing slash.
	 */
	public static String compileAddContentPath(String id, boolean secure) {
		return (secure ? "https://" : "http://") + getServer() + "/" + id + "/";
	}

	/**
	 * Part of the path before its last slash, or null when it has none.
	 */
	public static String getDirFromPath(String path) {
		// "a/b/c.png" gives "a/b"; "/c.png" gives "".
		int slash = path == null ? -1 : path.lastIndexOf('/');
		return slash < 0 ? null : path.substring(0, slash);
	}

	/**
	 * Unix time in seconds.
	 */
	public static int getCurrentTime() {
		// Milliseconds are truncated.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * One statistics record as a JSON object.
	 */
	public static String getSubmitElement(String bannerId, char placeId, int action, int time) {
		// Strings are escaped by JSONObject.quote; action and time stay bare numbers. "b1", 'A',
		// 1, 100 give {"banner":"b1","place":"A","action":1,"time":100}.
		return "{\"banner\":" + JSONObject.quote(bannerId) + ",\"place\":" + JSONObject.quote(String.valueOf(placeId))
				+ ",\"action\":" + action + ",\"time\":" + time + "}";
	}

	/**
	 * Posts a JSON body to a path of the ad server. Returns true when the server answers 200.
	 */
	public static boolean postToServer(String path, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + getServer() + path).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = connection.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Any code other than 200, and any exception, return false, so the caller keeps its
			// data.
			int code = connection.getResponseCode();
			connection.disconnect();
			return code == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
