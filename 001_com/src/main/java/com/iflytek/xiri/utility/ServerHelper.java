/*
 * Builds the query URLs for the app's server calls and fires each one as a GET through
 * HttpRequest, which reports to the given ServerListener. Every query value passes through enc(),
 * so null becomes empty and reserved characters are percent-encoded.
 */
package com.iflytek.xiri.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.httprequest.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The requests the app makes to its own servers. Each answers its listener on the main thread.
 */
public class ServerHelper {
	private static final String TAG = "ServerHelper";

	public interface ServerListener {
		public void onOK(String json);

		public void onError();

		public void onBitmapOK(Bitmap bmp);
	}

	/** {"uuid":"..."} for this device. */
	public static void getUUID(Context context, ServerListener listener) {
		// Each device detail is encoded on its own; a missing one gives an empty parameter such as
		// "model=" rather than dropping it.
		String url = Constants.ITVIDBaseURL + "uuid/?dvc=" + enc(Constants.getDvcID(context))
				+ "&model=" + enc(Constants.getDeviceModel(context))
				+ "&firm=" + enc(Constants.getCompany(context))
				+ "&version=" + enc(Constants.getVersionName(context));
		get(url, listener);
	}

	/** {"tvdomain":[{"appid","domain"}]}: the search domain of each video app. */
	public static void getAppidUrlList(Context context, ServerListener listener) {
		String url = Constants.ITVBaseURL + "tvdomain/?appid=" + enc(Constants.APPID)
				+ "&config=" + enc(Constants.getConfig())
				+ "&uuid=" + enc(Constants.getUUID(context));
		get(url, listener);
	}

	/** The on-demand items matching the map's conditions, the persons and the teams. */
	public static void getOndemandList(Context context, HashMap<String, String> map,
			ArrayList<String> personList, ArrayList<String> teamList, ServerListener listener) {
		StringBuilder sb = new StringBuilder(Constants.ITVBaseURL + "ondemand/?");
		boolean first = true;
		// Map entries come in HashMap iteration order, each as key=value joined by '&'. first
		// records whether anything was written, so no stray '&' appears.
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (!first) {
					sb.append('&');
				}
				first = false;
				sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
			}
		}
		if (!first) {
			sb.append('&');
		}
		// Example: map {type=movie}, persons [A, B] and teams null give
		// "ondemand/?type=movie&person=A,B&team=". person and team are always sent, empty when
		// their list is null or empty.
		sb.append("person=").append(join(personList)).append("&team=").append(join(teamList));
		get(sb.toString(), listener);
	}

	/** {"channel":[...]}: the hot programmes on live channels now. */
	public static void getHotProgramLive(ServerListener listener) {
		get(Constants.ITVBaseURL + "hotlive/", listener);
	}

	private static void get(String url, ServerListener listener) {
		MyLog.logD(TAG, "GET " + url);
		HttpRequest request = new HttpRequest();
		request.open("GET", url, listener);
		request.send(null);
	}

	private static String join(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// Each name is encoded first, so a comma inside a name becomes %2C and the
				// separating commas stay unambiguous.
				sb.append(enc(s));
			}
		}
		return sb.toString();
	}

	private static String enc(String s) {
		return s == null ? "" : Uri.encode(s);
	}
}
