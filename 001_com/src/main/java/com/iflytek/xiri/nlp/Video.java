/*
 * Maps a video result onto the on-demand search intent. Category elements are split into a main
 * category and a modifier. Actors, hosters and dubbers are merged into one person list, and name,
 * director, country, popularity, episode, season and operation are copied over. A spoken info
 * phrase is built from these values, and the intent, carrying the talk id, goes to
 * VideoTransit.execute; nothing is logged with the Collector.
 */
package com.iflytek.xiri.nlp;

import android.content.Context;
import android.content.Intent;

import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.video.VideoTransit;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 点播. Sends the video result's slots to XiriVideoService as an on-demand search, in the extras
 * VideoManager reads (info, name, category, modifier, person/personlist, director, area,
 * popularity, episode, season, operation). NlpManager also tries it as a last resort for any
 * document, so it takes only a result whose focus is video.
 */
public class Video extends Xiri.NLPHandler {

	public static final String TAG = Video.class.getSimpleName();
	public static Context mContext;

	public Video(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "video");
			if (resultelement == null) {
				return false;
			}
			Intent intent = new Intent("com.iflytek.xiri.video.ondemandsearch");
			String category = "";
			String modifier = "";
			String name = "";
			String director = "";
			String area = "";
			ArrayList<String> personlist = new ArrayList<String>();
			Element objelement = getElement(resultelement, "object");
			if (objelement != null) {
				NodeList categories = objelement.getElementsByTagName("category");
				for (int i = 0; i < categories.getLength(); i++) {
					String str = categories.item(i).getTextContent();
					// Only the first of the four main categories becomes category, and only the
					// first other value becomes modifier; 影视 is skipped. E.g. [影视, 喜剧, 电影] gives
					// category 电影 and modifier 喜剧.
					if (str.equals("电影") || str.equals("电视剧") || str.equals("动漫") || str.equals("综艺")) {
						if ("".equals(category)) {
							category = str;
						}
					} else if (!"影视".equals(str) && "".equals(modifier)) {
						modifier = str;
					}
				}
				// Actors are read first, so person is the first actor when there is one, else the
				// first hoster, else the first dubber.
				for (String tag : new String[] { "actor", "hoster", "dubber" }) {
					NodeList persons = objelement.getElementsByTagName(tag);
					for (int i = 0; i < persons.getLength(); i++) {
						personlist.add(persons.item(i).getTextContent());
					}
				}
				name = getText(objelement, "name");
				director = getText(objelement, "director");
				Element location = getElement(objelement, "location");
				if (location != null) {
					area = getText(location, "country");
				}
				// These three extras are set, possibly empty, only when an object exists;
				// operation likewise only when an action exists.
				intent.putExtra("popularity", getText(objelement, "popularity"));
				intent.putExtra("episode", getText(objelement, "episode"));
				intent.putExtra("season", getText(objelement, "season"));
			}
			Element action = getElement(resultelement, "action");
			if (action != null) {
				intent.putExtra("operation", getText(action, "operation"));
			}

			// 播报: 人名、导演、地区的 + 分类类型, or the name, e.g. "周星驰的喜剧电影".
			String info = (personlist.size() > 0 ? personlist.get(0) : "") + director + area;
			// E.g. actor 周星驰 with no name, modifier 喜剧 and category 电影 gives 周星驰 + 的 + 喜剧电影 =
			// 周星驰的喜剧电影. A name replaces modifier and category in the phrase, and with nothing at
			// all info becomes 影视.
			if (!"".equals(name)) {
				info += ("".equals(info) ? "" : "的") + name;
			} else if (!"".equals(modifier + category)) {
				info += ("".equals(info) ? "" : "的") + modifier + category;
			}
			if ("".equals(info)) {
				info = "影视";
			}
			intent.putExtra("info", info);
			intent.putExtra("name", name);
			intent.putExtra("category", category);
			intent.putExtra("modifier", modifier);
			intent.putExtra("director", director);
			intent.putExtra("area", area);
			// person and personlist are left out entirely when no person was found, rather than
			// being sent empty.
			if (personlist.size() > 0) {
				intent.putExtra("person", personlist.get(0));
				intent.putStringArrayListExtra("personlist", personlist);
			}
			intent.putExtra("_token", getTalkid());
			MyLog.logD(TAG, "ondemandsearch info=" + info);
			VideoTransit.getInstance(mContext).execute(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
