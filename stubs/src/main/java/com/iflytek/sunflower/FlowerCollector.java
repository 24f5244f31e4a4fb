package com.iflytek.sunflower;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's collector (com.iflytek.sunflower.FlowerCollector); no package
 * serves it. It keeps the parameters set and sends nothing.
 */
public class FlowerCollector {
	private static final Map<String, String> sParams = new HashMap<String, String>();

	public static synchronized void setParameter(String key, String value) {
		sParams.put(key, value);
	}

	public static synchronized String getParameter(String key) {
		return sParams.get(key);
	}
}
