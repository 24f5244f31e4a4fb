/*
 * Fire-and-forget HTTP client. open stores the method, URL and listener; send or requestBitmap
 * copies them and runs the blocking request on a new thread. The result, or onError on any
 * failure, is delivered on the main looper through one shared Handler. request does the actual
 * transfer: it writes an optional UTF-8 body, rejects non-2xx codes, and returns the whole
 * response as bytes.
 */
package com.iflytek.xiri.httprequest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request: open(method, url, listener), then send(body) for text or requestBitmap(w, h)
 * for an image. The request runs on its own thread; the listener is answered on the main thread.
 */
public class HttpRequest {
	private static final String TAG = "HttpRequest";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * Created lazily by post and shared by all instances. Access is guarded by post's class-level
	 * lock.
	 */
	private static Handler sMainHandler = null;

	private String mMethod = "GET";
	private String mUrl = "";
	private ServerHelper.ServerListener mListener = null;

	public HttpRequest() {
	}

	public void open(String method, String url, ServerHelper.ServerListener listener) {
		mMethod = method;
		mUrl = url;
		mListener = listener;
	}

	public void send(final String body) {
		// The fields are copied before the thread starts, so a later open on the same object does
		// not change a request already in flight.
		final String method = mMethod;
		final String url = mUrl;
		final ServerHelper.ServerListener listener = mListener;
		new Thread(new Runnable() {
			public void run() {
				byte[] data = request(method, url, body);
				if (data == null) {
					postError(listener);
					return;
				}
				// The response is always decoded as UTF-8, whatever charset the server declares.
				final String result = new String(data, java.nio.charset.StandardCharsets.UTF_8);
				post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onOK(result);
						}
					}
				});
			}
		}).start();
	}

	public void requestBitmap(final int width, final int height) {
		final String method = mMethod;
		final String url = mUrl;
		final ServerHelper.ServerListener listener = mListener;
		new Thread(new Runnable() {
			public void run() {
				byte[] data = request(method, url, null);
				// A null response and undecodable image data both end in onError.
				Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp == null) {
					postError(listener);
					return;
				}
				// The image is scaled only when both sizes are positive. Otherwise it is delivered
				// at its decoded size.
				if (width > 0 && height > 0) {
					bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
				}
				final Bitmap bitmap = bmp;
				post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onBitmapOK(bitmap);
						}
					}
				});
			}
		}).start();
	}

	/** The answer's body, or null when the request fails or the answer is not 2xx. */
	private static byte[] request(String method, String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			// A null body (always the case for requestBitmap) means no output stream is opened.
			// The method string is still sent as given.
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// Any code outside 200..299 is treated as a failure and its body is not read.
			if (code < 200 || code >= 300) {
				MyLog.logD(TAG, "http " + code + " " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The body is read in 4 KB chunks until the stream reports end (-1).
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toByteArray();
		} catch (Exception e) {
			MyLog.logD(TAG, "request failed " + url + " " + e);
			return null;
		} finally {
			// The connection is disconnected on every path, including after an early return or an
			// exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void postError(final ServerHelper.ServerListener listener) {
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError();
				}
			}
		});
	}

	private static synchronized void post(Runnable r) {
		// The handler is rebuilt if it is missing or not bound to the main looper, so callbacks
		// always run on the main thread.
		if (sMainHandler == null || sMainHandler.getLooper() != Looper.getMainLooper()) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		sMainHandler.post(r);
	}
}
