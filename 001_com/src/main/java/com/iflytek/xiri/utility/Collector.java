/*
 * Turns usage events into JSON records and posts them to a log server in the background. Every
 * public method builds a record with record(), which stamps the event name and current time, adds
 * fields through put() and hands it to send(). send() appends to the shared mRecords list and
 * queues an upload on one worker thread. The worker posts every kept record, one per line, and
 * drops exactly those it sent once the server answers 200, so failed records go out again with the
 * next event.
 */
package com.iflytek.xiri.utility;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics: each call becomes one JSON record ({"event":..., "time":..., fields}); the
 * records are kept until the log server (the LOG URL of Constants.getManifest) has taken them,
 * one record a line in a POST.
 */
public class Collector {
	private static final String TAG = "Collector";
	private static final String LOG_URL = "http://log.example/";

	private static Collector mCollector;

	private Context mContext;
	/**
	 * Pending records as JSON strings, oldest first. Callers only append at the end and only the
	 * worker removes from the front, which lets the worker clear a prefix after a post.
	 */
	private List<String> mRecords = new ArrayList<String>();
	/**
	 * A single thread, so uploads run one at a time in queue order and never overlap on mRecords.
	 */
	private ExecutorService mSender = Executors.newSingleThreadExecutor();
	/**
	 * Filled by the setters and carried into every nlp record until replaced.
	 */
	private String mRawText = "";
	private String mSid = "";

	public static synchronized Collector getInstance(Context context) {
		if (mCollector == null) {
			mCollector = new Collector(context);
		}
		return mCollector;
	}

	private Collector(Context context) {
		mContext = context;
	}

	/** The text of the current utterance; nlp records carry it. */
	public void setNlpSetRawText(String rawText) {
		mRawText = rawText == null ? "" : rawText;
	}

	/** The recognition session id of the current utterance; nlp records carry it. */
	public void setNlpSetSid(String sid) {
		mSid = sid == null ? "" : sid;
	}

	public void uploadNlpInfo(String key, String scope, String pkg, String scene,
			HashMap<String, String> params) {
		JSONObject obj = record("nlp");
		try {
			obj.put("key", key == null ? "" : key);
			obj.put("scope", scope == null ? "" : scope);
			obj.put("pkg", pkg == null ? "" : pkg);
			obj.put("scene", scene == null ? "" : scene);
			obj.put("rawtext", mRawText);
			obj.put("sid", mSid);
			if (params != null) {
				// The map is copied into a nested JSON object; a null map leaves the field out.
				obj.put("params", new JSONObject(params));
			}
		} catch (JSONException e) {
		}
		send(obj);
	}

	public void doCollector(String focus) {
		send(put(record("focus"), "focus", focus));
	}

	public void countView(String view) {
		send(put(record("view"), "view", view));
	}

	public void collectorHelpViewItem(String name, int index) {
		JSONObject obj = put(record("helpitem"), "name", name);
		send(put(obj, "index", index));
	}

	public void collectorCancelEvent(String time) {
		// The caller's string goes under "duration", so it does not clash with the "time" stamp
		// record() writes.
		send(put(record("cancel"), "duration", time));
	}

	public void collectorTime(int errorCode, int errorType, String responseTime,
			String processTime, String sid, String name) {
		JSONObject obj = put(record("time"), "name", name);
		put(obj, "errorcode", errorCode);
		put(obj, "errortype", errorType);
		put(obj, "responsetime", responseTime);
		put(obj, "processtime", processTime);
		send(put(obj, "sid", sid));
	}

	public void collectInitUUID(long costTime, int count, int result) {
		JSONObject obj = put(record("uuid"), "cost", costTime);
		put(obj, "count", count);
		send(put(obj, "result", result));
	}

	public void collectorSatrtup() {
		send(put(record("startup"), "pkg", mContext.getPackageName()));
	}

	private JSONObject record(String event) {
		JSONObject obj = new JSONObject();
		put(obj, "event", event);
		return put(obj, "time", System.currentTimeMillis());
	}

	private JSONObject put(JSONObject obj, String name, Object value) {
		try {
			// A null value becomes an empty string, so every field a method names is present in
			// the record.
			obj.put(name, value == null ? "" : value);
		} catch (JSONException e) {
		}
		return obj;
	}

	/** Keeps the record and sends all kept records; those not taken stay for the next send. */
	private void send(JSONObject obj) {
		synchronized (mRecords) {
			mRecords.add(obj.toString());
		}
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				List<String> records;
				synchronized (mRecords) {
					// Empty when an earlier queued task already posted everything, e.g. two quick
					// events: the first task posts both and the second finds nothing.
					if (mRecords.isEmpty()) {
						return;
					}
					// The snapshot is taken under the lock so the network call runs without
					// holding it.
					records = new ArrayList<String>(mRecords);
				}
				StringBuilder body = new StringBuilder();
				for (String r : records) {
					body.append(r).append('\n');
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(LOG_URL).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
					OutputStream os = conn.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						synchronized (mRecords) {
							// Removes just the posted prefix. With 3 records snapshotted and 2
							// added during the post, the first 3 go and the 2 stay. A non-200
							// answer or an exception keeps all of them.
							mRecords.subList(0, records.size()).clear();
						}
					}
				} catch (Exception e) {
					MyLog.logE(TAG, "upload: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
}
