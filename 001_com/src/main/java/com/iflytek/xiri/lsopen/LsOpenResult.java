/*
 * A plain holder with public fields for one phrase match; it has no behavior, and whoever reads
 * the result fills the fields directly.
 */
package com.iflytek.xiri.lsopen;

/**
 * One phrase match as read back from the result of Utility.getSimilarWordLsOpen: the command key
 * of the matched phrase, the slot list name and the slot word heard.
 */
public class LsOpenResult {
	public String key;
	public String value;
	public String value_key;
}
