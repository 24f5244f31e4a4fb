/*
 * Gathers every team element and the category of a match result, builds a spoken info phrase from
 * them, and passes an on-demand search intent to VideoTransit.execute. The talk id travels as
 * _token. Nothing is logged with the Collector here.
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
 * 比赛. Sends the teams and the sport of a match result to XiriVideoService as an on-demand search
 * (teamlist, category 比赛, modifier = the sport), which VideoManager hands to a video app.
 */
public class Match extends Xiri.NLPHandler {

	private static final String TAG = Match.class.getSimpleName();
	public static Context mContext;

	public Match(Context context) {
		mContext = context;
	}

	@Override
	public boolean onbegin(Document doc) {
		try {
			Element resultelement = getResult(doc, "match");
			if (resultelement == null) {
				return false;
			}
			ArrayList<String> teamlist = new ArrayList<String>();
			String modifier = "";
			Element objelement = getElement(resultelement, "object");
			if (objelement != null) {
				NodeList teams = objelement.getElementsByTagName("team");
				for (int i = 0; i < teams.getLength(); i++) {
					teamlist.add(teams.item(i).getTextContent());
				}
				// The result's category becomes the modifier, while the intent's own category
				// extra is always the fixed 比赛.
				modifier = getText(objelement, "category");
			}
			// 播报: "中国对日本的足球比赛"
			String info = "";
			// Teams are joined with 对, so [中国, 日本] with 足球 give 中国对日本的足球比赛. No teams with 足球 give
			// just 足球比赛, and nothing at all gives 比赛.
			for (String team : teamlist) {
				info += ("".equals(info) ? "" : "对") + team;
			}
			info += ("".equals(info) ? "" : "的") + modifier + "比赛";
			MyLog.logD(TAG, "match info=" + info);
			Intent intent = new Intent("com.iflytek.xiri.video.ondemandsearch");
			intent.putExtra("info", info);
			intent.putExtra("category", "比赛");
			intent.putExtra("modifier", modifier);
			intent.putStringArrayListExtra("teamlist", teamlist);
			intent.putExtra("_token", getTalkid());
			VideoTransit.getInstance(mContext).execute(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
