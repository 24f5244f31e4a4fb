/*
 * Handles recognition results whose focus is "tvchannel". It scans the result elements for the
 * first one with that focus and parses its first object into a Channel. It then forwards an intent
 * through VideoTransit: either channel names and category, or a bare channel index. Object,
 * Datetime, Location and Action are parsers for richer object and action shapes, and Object
 * derives start and end timestamp strings from its datetime children. onbegin returns true once a
 * tvchannel result is found, even if nothing is sent, and false otherwise or on an exception.
 */
package com.iflytek.xiri.nlp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.video.VideoTransit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TVChannel extends Xiri.NLPHandler {

	public static final String TAG = TVChannel.class.getSimpleName();
	/**
	 * Static, so every constructor call replaces the context for all instances; onbegin passes it
	 * to VideoTransit.
	 */
	public static Context mContext;

	public TVChannel(Context context) {
		mContext = context;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onbegin(Document doc) {
		String focus = "";
		// Reset on each call; nothing else in onbegin reads it.
		info = "";

		// This runs before the try block, so a document without a rawtext element throws to the
		// caller instead of returning false.
		Element rawtextelement = (Element) doc.getElementsByTagName("rawtext")
				.item(0);
		mRawText = rawtextelement.getTextContent();

		Channel channel = null;
		try {
			NodeList resultNodeList = doc.getElementsByTagName("result");
			int len = resultNodeList.getLength();
			Element resultelement = null;

			// Stops at the first result whose focus text is "tvchannel", leaving resultelement
			// pointing at it. If none matches, focus stays "" and the method falls through to
			// return false.
			for (int i = 0; i < len; i++) {

				resultelement = (Element) resultNodeList.item(i);
				if (resultelement.getElementsByTagName("focus").getLength() > 0) {
					if ("tvchannel".equals(resultelement
							.getElementsByTagName("focus").item(0)
							.getTextContent())) {
						focus = resultelement
								.getElementsByTagName("focus").item(0)
								.getTextContent();
						break;
					}
				}
			}
			if (focus.equals("tvchannel")) {
				// A tvchannel result with no object is still reported as handled.
				if (resultelement.getElementsByTagName("object").getLength() > 0) {
					Element objectelement = (Element) resultelement
							.getElementsByTagName("object").item(0);
					channel = new Channel(mRawText, objectelement);
					// namelist is null only when the object had no name tags, so any name tag
					// (even if every name was filtered out) or a non-empty category picks this
					// branch. For example, an object with only channel_id leaves namelist null and
					// category "", so the index branch runs.
					if (channel.namelist != null
							|| !"".equals(channel.category)) {
						Intent intent = new Intent("com.iflytek.xiri.tvchannel");
						// namelist can be non-null but empty after filtering, and then only the
						// category extra is sent.
						if (channel.namelist != null
								&& channel.namelist.size() > 0) {
							intent.putExtra("channelName",
									channel.namelist.get(0));
							MyLog.logD("CHANNEL", " channel.namelist size="
									+ channel.namelist.size());
							intent.putStringArrayListExtra("channelnameList",
									channel.namelist);
						}
						intent.putExtra("category", channel.category);

						// Ties the forwarded request to the current conversation through the
						// inherited talk id.
						intent.putExtra("_token", getTalkid());
						VideoTransit.getInstance(mContext).execute(intent);
						MyLog.logD("CHANNEL",
								"start service com.iflytek.xiri.video.tv  category "
										+ channel.category);
					} else if (channel.namelist == null
							&& !"".equals(channel.id)) {
						Intent intent = new Intent(
								"com.iflytek.xiri.tvchannel");
						intent.putExtra("channelIndex", channel.id);

						intent.putExtra("_token", getTalkid());
						VideoTransit.getInstance(mContext).execute(intent);
						MyLog.logD("CHANNEL",
								"start service com.iflytek.xiri.channelvalue channel id "
										+ channel.id);
					}
					// Returns true whether or not an intent was sent, so the result counts as
					// consumed.
					return true;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			// getMessage can be null (for example on a NullPointerException), hence the "null"
			// placeholder.
			MyLog.logD(TAG, e.getMessage() != null ? e.getMessage() : "null");
			e.printStackTrace();

			return false;
		}
		// Reached only when no result carried the tvchannel focus.
		return false;
	}

	@Override
	public void onend() {

	}

	String info = "";
	String mRawText = "";

	/**
	 * Every string field defaults to "", so a missing tag reads as empty. categoryList and
	 * datetimeList stay null when their tags are absent. getElementsByTagName searches all
	 * descendants, so nested tags of the same name also match.
	 */
	public class Object {
		public String name = "";
		public String actor = "";
		public String director = "";
		public String season = "";
		public String episode = "";
		public String tvchannel = "";
		public String popularity = "";
		public String location = "";
		public String time_func = "";
		public String definition = "";
		public String decade = "";
		public String channelid ="";
		public List<String> categoryList;
		public List<Datetime> datetimeList;

		public Object(Element objectelement) {
			if (objectelement.getElementsByTagName("actor").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("actor").item(0);
				actor = element.getTextContent();
			}
			// Falls back to hoster, then to dubber, each only while actor is still empty.
			if ("".equals(actor)
					&& objectelement.getElementsByTagName("hoster").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("hoster").item(0);
				actor = element.getTextContent();
			}
			if ("".equals(actor)
					&& objectelement.getElementsByTagName("dubber").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("dubber").item(0);
				actor = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("category").getLength() > 0) {
				// Collects every category tag, unlike the single-valued fields, which take only
				// the first match.
				categoryList = new ArrayList<String>();
				NodeList elementlist = objectelement
						.getElementsByTagName("category");
				for (int i = 0; i < elementlist.getLength(); i++) {
					Element element = (Element) elementlist.item(i);
					categoryList.add(element.getTextContent());
				}
			}
			if (objectelement.getElementsByTagName("director").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("director").item(0);
				director = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("episode").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("episode").item(0);
				episode = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("name").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("name").item(0);
				name = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("popularity").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("popularity").item(0);
				popularity = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("season").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("season").item(0);
				season = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("tvchannel").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("tvchannel").item(0);
				tvchannel = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("location").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("location").item(0);
				// Only the country inside the first location is kept.
				if (element.getElementsByTagName("country").getLength() > 0) {
					Element element2 = (Element) element
							.getElementsByTagName("country").item(0);
					location = element2.getTextContent();
				}
			}
			if (objectelement.getElementsByTagName("time_func").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("time_func").item(0);
				time_func = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("definition").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("definition").item(0);
				definition = element.getTextContent();
			}

			if (objectelement.getElementsByTagName("decade").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("decade").item(0);
				decade = element.getTextContent();
			}
			if (objectelement.getElementsByTagName("channel_id").getLength() > 0) {
				Element element = (Element) objectelement
						.getElementsByTagName("channel_id").item(0);
				channelid = element.getTextContent();
			}

			if (objectelement.getElementsByTagName("datetime").getLength() > 0) {
				// Created only when at least one datetime exists, so a non-null datetimeList
				// always has an entry at index 0.
				datetimeList = new ArrayList<Datetime>();
				NodeList elementlist = objectelement
						.getElementsByTagName("datetime");
				for (int i = 0; i < elementlist.getLength(); i++) {
					Element element = (Element) elementlist.item(i);
					datetimeList.add(new Datetime(element));
				}
			}
		}

		public boolean isDateDuration() {
			// Two or more datetime entries are read as a range: index 0 is the start and index 1
			// is the end.
			return datetimeList != null && datetimeList.size() > 1;
		}

		public String getStartDate() {
			// Indexing 0 without a size check relies on the non-empty rule set in the constructor.
			return datetimeList != null && datetimeList.get(0).date != null ? datetimeList
					.get(0).date : "";
		}

		public String getEndDate() {
			return datetimeList != null && datetimeList.size() >= 2
					&& datetimeList.get(1).date != null ? datetimeList.get(1).date
					: "";
		}

		/**
		 * A date beginning with "0000" yields "". A missing or empty time falls back to midnight,
		 * so date D with time "" gives "D 00:00:00".
		 */
		public  String getStartTime() {
			return datetimeList != null && datetimeList.get(0) != null ? (datetimeList
					.get(0).date.startsWith("0000") ? ""
					: datetimeList.get(0).time != null
							&& !"".equals(datetimeList.get(0).time) ? datetimeList
							.get(0).date + " "
							+ datetimeList.get(0).time : datetimeList.get(0).date + " 00:00:00")
					: "";
		}

		/**
		 * Produces an exclusive end bound. For a range it uses the second entry; a time of
		 * "24:00:00" or an empty time becomes the next day's midnight. A single entry with a time
		 * reuses getStartTime. A single entry without a time gives the following midnight, so a
		 * whole-day query spans D 00:00:00 up to D+1 00:00:00. A parse failure falls through to
		 * "".
		 */
		public String getEndTime() {
			if (datetimeList != null && datetimeList.size() > 1) {
				// As in getStartTime, a "0000" date means there is no concrete end date.
				if (datetimeList.get(1).date.startsWith("0000")) {
					return "";
				} else if (datetimeList.get(1).time != null
						&& !datetimeList.get(1).time.equals("24:00:00")
						&& !"".equals(datetimeList.get(1).time)) {
					return datetimeList.get(1).date + " "
							+ datetimeList.get(1).time;
				} else {
					SimpleDateFormat sDateFormat1 = new SimpleDateFormat(
							"yyyy-MM-dd");
					Calendar c = Calendar.getInstance();
					try {
						Date date = sDateFormat1.parse(getEndDate());
						c.setTime(date);
						// Calendar.add carries over month and year, so day 31 of a 31-day month
						// becomes day 1 of the next month.
						c.add(Calendar.DAY_OF_MONTH, 1);

						return sDateFormat1.format(c.getTime()) + " 00:00:00";
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else if (datetimeList != null && datetimeList.size() > 0) {
				if (datetimeList.get(0).time != null
						&& !"".equals(datetimeList.get(0).time)) {
					// With one entry that has an explicit time, start and end coincide.
					return getStartTime();
				} else {
					SimpleDateFormat sDateFormat1 = new SimpleDateFormat(
							"yyyy-MM-dd");
					Calendar c = Calendar.getInstance();
					try {
						Date date = sDateFormat1.parse(getStartDate());
						c.setTime(date);
						c.add(Calendar.DAY_OF_MONTH, 1);

						return sDateFormat1.format(c.getTime()) + " 00:00:00";
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			return "";
		}

		public String getStartDateTip() {
			// Returns the spoken forms (date_orig, time_orig) rather than the normalised values,
			// for display hints.
			return datetimeList != null && datetimeList.size() > 0 ? datetimeList
					.get(0).date_orig : "";
		}

		public String getStartTimeTip() {
			return datetimeList != null && datetimeList.size() > 0 ? datetimeList
					.get(0).time_orig : "";
		}

		public String getEndDateTip() {
			return datetimeList != null && datetimeList.size() > 1 ? datetimeList
					.get(1).date_orig : "";
		}

		public String getEndTimeTip() {
			return datetimeList != null && datetimeList.size() > 1 ? datetimeList
					.get(1).time_orig : "";
		}

		public String getTvChannelTip() {
			// The literal "queried" is treated as a placeholder and shown as "".
			return tvchannel != null && !"queried".equals(tvchannel) ? tvchannel
					: "";
		}

		public String getNameTip() {
			return name;
		}

		/**
		 * Keeps only the country text of a location element; the Object constructor reads country
		 * directly instead.
		 */
		public class Location {
			public String country = "";

			public Location(Element element) {
				if (element.getElementsByTagName("country").getLength() > 0) {
					Element element2 = (Element) element
							.getElementsByTagName("country").item(0);
					country = element2.getTextContent();
				}
			}

		}

		/**
		 * Holds the normalised date and time next to their original spoken forms; absent children
		 * stay "".
		 */
		public class Datetime {
			public String date = "";
			public String date_orig = "";
			public String time = "";
			public String time_orig = "";

			public Datetime(Element element) {
				if (element.getElementsByTagName("date").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName(
							"date").item(0);
					date = element2.getTextContent();
				}
				if (element.getElementsByTagName("date_orig").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName(
							"date_orig").item(0);
					date_orig = element2.getTextContent();
				}
				if (element.getElementsByTagName("time").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName(
							"time").item(0);
					time = element2.getTextContent();
				}
				if (element.getElementsByTagName("time_orig").getLength() > 0) {
					Element element2 = (Element) element.getElementsByTagName(
							"time_orig").item(0);
					time_orig = element2.getTextContent();
				}

			}

		}
	}

	public class Channel {
		public ArrayList<String> namelist = null;
		public String category = "";
		public String id ="";
		public String rawtext = "";

		/**
		 * namelist becomes non-null as soon as any name tag exists, even if every candidate is
		 * later skipped.
		 */
		public Channel(String str, Element element) {
			rawtext = str;
			if (element.getElementsByTagName("name").getLength() > 0) {
				namelist = new ArrayList<String>();
				for (int i = 0; i < element.getElementsByTagName("name")
						.getLength(); i++) {
					String tvchannel = element.getElementsByTagName("name")
							.item(i).getTextContent();
					// Drops a candidate containing one of two near-homophone province names (山西 /
					// 陕西) when the raw text contains the other. This keeps the intent from
					// carrying the province the user did not say.
					if (rawtext.contains("山西") && tvchannel.contains("陕西")
							|| (rawtext.contains("陕西") && tvchannel
									.contains("山西"))) {
						continue;
					}
					namelist.add(tvchannel);
				}
			}
			// Only the first category and the first channel_id are used.
			if (element.getElementsByTagName("category").getLength() > 0) {
				Element categoryelement = (Element) element
						.getElementsByTagName("category").item(0);
				category = categoryelement.getTextContent();
			}
			if (element.getElementsByTagName("channel_id").getLength() > 0) {
				Element idelement = (Element) element
						.getElementsByTagName("channel_id").item(0);
				id = idelement.getTextContent();
			}
		}
	}

	/**
	 * Parses an action element into operation, queried and channel, taking the first match of each
	 * and defaulting to "".
	 */
	public class Action {
		public String operation = "";
		public String queried = "";
		public String channel = "";

		public Action(Element element) {
			if (element.getElementsByTagName("operation").getLength() > 0) {
				Element operationelement = (Element) element
						.getElementsByTagName("operation").item(0);
				operation = operationelement.getTextContent();
			}
			if (element.getElementsByTagName("queried").getLength() > 0) {
				Element queriedelement = (Element) element
						.getElementsByTagName("queried").item(0);
				queried = queriedelement.getTextContent();
			}
			if (element.getElementsByTagName("channel").getLength() > 0) {
				Element channelelement = (Element) element
						.getElementsByTagName("channel").item(0);
				channel = channelelement.getTextContent();
			}
		}
	}
}
