package com.iflytek.sunflower;

/**
 * Stand-in for the analytics SDK's collector (com.iflytek.sunflower.FlowerCollector); no package
 * serves it. It takes the parameters set and sends nothing.
 */
public class FlowerCollector {

	public static void setParameter(String key, String value) {
	}
}
