/*
 * Process-wide cache from host name to resolved IP string. getIP returns a cached address at once;
 * otherwise it resolves on a helper thread and waits at most RESOLVE_WAIT ms. Only non-empty
 * results are stored, so a failed or slow lookup returns "" and is tried again on the next call.
 */
package com.iflytek.xiri.httprequest;

import android.content.Context;

import com.iflytek.xiri.utility.MyLog;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Resolves a server's host name once and keeps the address. The lookup runs on its own thread, so
 * callers on the main thread only wait for it a short while; an unresolved host gives "".
 */
public class IntranetDNSCache {
	private static final String TAG = "IntranetDNSCache";
	private static final long RESOLVE_WAIT = 3000;
	private static IntranetDNSCache mInstance = null;

	private final HashMap<String, String> mCache = new HashMap<String, String>();

	private IntranetDNSCache(Context context) {
	}

	public static synchronized IntranetDNSCache getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new IntranetDNSCache(context);
		}
		return mInstance;
	}

	public String getIP(URL url) {
		final String host = url.getHost();
		// Only the map access is locked, not the lookup, so two callers may resolve the same host
		// at once. The later put simply overwrites the earlier one.
		synchronized (mCache) {
			if (mCache.containsKey(host)) {
				return mCache.get(host);
			}
		}
		final AtomicReference<String> ip = new AtomicReference<String>("");
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ip.set(InetAddress.getByName(host).getHostAddress());
				} catch (Exception e) {
					MyLog.logD(TAG, "resolve " + host + " failed: " + e);
				}
			}
		});
		t.start();
		try {
			// After 3 s the method stops waiting. A lookup that finishes later sets ip on an
			// object nobody reads, so that result is not cached.
			t.join(RESOLVE_WAIT);
		} catch (InterruptedException e) {
		}
		String result = ip.get();
		if (result != null && !"".equals(result)) {
			synchronized (mCache) {
				mCache.put(host, result);
			}
			return result;
		}
		return "";
	}

	public int getPort(URL url) {
		// A URL without an explicit port gets its scheme's default, for example 80 for http.
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}
}
