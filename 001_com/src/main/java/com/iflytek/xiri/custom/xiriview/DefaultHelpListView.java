/*
 * Builds new help views on each call and routes their clicks to the HelpViewCallBack. getGuideView
 * chooses between a guide and the default menu and records which one is shown in mIsDefault and
 * mGuideDeep; its back handling reads these. getHelpMenu builds the default menus, and a level-1
 * click stores the chosen domain so the next level-2 menu lists that domain's phrases. View tags
 * such as HelpView_1 and Level2_Title let the caller tell which view or row it has.
 */
package com.iflytek.xiri.custom.xiriview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.app.manager.TopActivityManager;
import com.iflytek.xiri.utility.GuidePreferencesUtil;

/**
 * The help shown on a short press of the voice key. When the foreground app (or "global") has a
 * guide stored in GuidePreferencesUtil ({"guide":[["label","phrase",...],...]}), the guide is
 * shown; otherwise the default menu: level 1 lists the domains, level 2 the phrases of one domain.
 * Clicks go to the HelpViewCallBack.
 */
public class DefaultHelpListView {
	private static final String TAG = "DefaultHelpListView";

	public interface HelpViewCallBack {
		public void level1Onclick(View v);

		public void level2Onclick(View v);

		public void guideLevel1OnClick(View v);

		public void guideLevel2OnClick(View v);
	}

	/**
	 * mSaysList: the label, then the phrases to say.
	 */
	public static class GuideItem {
		public List<String> mSaysList;
	}

	/**
	 * LEVEL1_IDS, LEVEL1_TITLES and LEVEL2_SAYS are parallel by index: the domain clicked at
	 * LEVEL1_IDS[i] shows LEVEL1_TITLES[i] and LEVEL2_SAYS[i], so all three must keep the same
	 * length and order.
	 */
	private static final int[] LEVEL1_IDS = { R.id.xiri_help_yshss, R.id.xiri_help_dshpd,
			R.id.xiri_help_dshjmd, R.id.xiri_help_tq, R.id.xiri_help_gp };
	private static final String[] LEVEL1_TITLES = { "影视搜索", "电视频道", "电视节目单", "天气", "股票" };
	private static final String[][] LEVEL2_SAYS = {
			{ "我想看刘德华的电影", "播放甄嬛传", "搜索动画片" },
			{ "我要看中央一台", "换到湖南卫视", "下一个频道" },
			{ "中央一台的节目单", "今晚有什么电视剧", "现在在播什么" },
			{ "今天天气怎么样", "明天北京下雨吗" },
			{ "招商银行的股价", "今天上证指数" } };

	private Context mContext;
	private HelpViewCallBack mCallBack;
	/**
	 * Only stored and returned for the caller; nothing in this class reads it.
	 */
	private int mMenuDeep = -1;
	/**
	 * Index of the domain last clicked in a level-1 menu; it is 0 until then, so a level-2 menu
	 * built first shows the first domain.
	 */
	private int mLevel1Index = 0;
	private boolean mIsDefault = true;
	/**
	 * 0 for the default menu, 1 for the guide's list, 2 for one guide item's phrases.
	 */
	private int mGuideDeep = 0;

	public DefaultHelpListView(Context context, HelpViewCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	public int getMenuDeep() {
		return mMenuDeep;
	}

	public void setMenuDeep(int deep) {
		mMenuDeep = deep;
	}

	public boolean isDefaultView() {
		return mIsDefault;
	}

	/**
	 * level 1: the domains and the settings item; level 2: the phrases of the domain clicked last.
	 */
	public LinearLayout getHelpMenu(int level) {
		if (level == 1) {
			LinearLayout menu = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.no6_help_list, null, false);
			menu.setTag("HelpView_1");
			for (int i = 0; i < LEVEL1_IDS.length; i++) {
				final int index = i;
				menu.findViewById(LEVEL1_IDS[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mLevel1Index = index;
						mCallBack.level1Onclick(v);
					}
				});
			}
			// The settings item leaves mLevel1Index unchanged.
			menu.findViewById(R.id.xiri_help_set).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallBack.level1Onclick(v);
				}
			});
			return menu;
		}
		LinearLayout menu = newList(R.id.xiri_help_lever2, "HelpView_2");
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.level2Onclick(v);
			}
		};
		// The title row uses the same listener as the phrases and is told apart by its
		// Level2_Title tag.
		TextView title = addItem(menu, "< " + LEVEL1_TITLES[mLevel1Index], Color.WHITE, listener);
		title.setTag("Level2_Title");
		for (String say : LEVEL2_SAYS[mLevel1Index]) {
			addItem(menu, "“" + say + "”", Color.rgb(0x66, 0xcc, 0xff), listener);
		}
		return menu;
	}

	/**
	 * keyCode -1: item null gives the top view (the guide, or the default level-1 menu when there
	 * is no guide), an item gives its phrases. Another keyCode (back/left) steps back from the
	 * phrases to the guide; null when there is nothing to go back to.
	 */
	public LinearLayout getGuideView(int keyCode, GuideItem item) {
		if (keyCode != -1) {
			// Only the guide's phrase view has a step back; from the guide list or the default
			// menu, the caller gets null.
			if (!mIsDefault && mGuideDeep == 2) {
				return getGuideView(-1, null);
			}
			return null;
		}
		if (item == null) {
			List<GuideItem> guide = loadGuide();
			if (guide.isEmpty()) {
				// Resetting the state here makes a later back key return null rather than a guide
				// view.
				mIsDefault = true;
				mGuideDeep = 0;
				return getHelpMenu(1);
			}
			mIsDefault = false;
			mGuideDeep = 1;
			LinearLayout view = newList(R.id.xiri_guide_level1, "HelpView_auto");
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallBack.guideLevel1OnClick(v);
				}
			};
			for (GuideItem guideItem : guide) {
				// Each row carries its GuideItem as its tag, so the click handler can pass it back
				// as item to get that item's phrases.
				TextView tv = addItem(view, guideItem.mSaysList.get(0), Color.WHITE, listener);
				tv.setTag(guideItem);
			}
			TextView set = addItem(view, "设置", Color.LTGRAY, listener);
			set.setId(R.id.xiri_guide_level1set);
			set.setTag("xiri_set");
			return view;
		}
		mGuideDeep = 2;
		LinearLayout view = newList(R.id.xiri_guide_level2, "HelpView_auto");
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.guideLevel2OnClick(v);
			}
		};
		// When the item came from loadGuide its list is never empty, because empty entries are
		// dropped there, so get(0) is the label.
		TextView title = addItem(view, item.mSaysList.get(0), Color.WHITE, listener);
		title.setTag("Level2_Title");
		for (int i = 1; i < item.mSaysList.size(); i++) {
			addItem(view, item.mSaysList.get(i), Color.rgb(0x66, 0xcc, 0xff), listener);
		}
		return view;
	}

	private List<GuideItem> loadGuide() {
		List<GuideItem> guide = new ArrayList<GuideItem>();
		GuidePreferencesUtil prefs = GuidePreferencesUtil.getInstance(mContext);
		// The foreground app's own guide wins; the global guide is read only when the app has
		// none.
		String info = prefs.getGuideInfo(TopActivityManager.getInstance(mContext).getTopActivityPkgName());
		if (TextUtils.isEmpty(info)) {
			info = prefs.getGuideInfo("global");
		}
		if (TextUtils.isEmpty(info)) {
			return guide;
		}
		// Example: {"guide":[["Music","play songs","next"]]} gives one item whose label is Music,
		// followed by its two phrases.
		try {
			JSONArray items = new JSONObject(info).getJSONArray("guide");
			for (int i = 0; i < items.length(); i++) {
				JSONArray says = items.getJSONArray(i);
				GuideItem guideItem = new GuideItem();
				guideItem.mSaysList = new ArrayList<String>();
				for (int j = 0; j < says.length(); j++) {
					guideItem.mSaysList.add(says.getString(j));
				}
				if (!guideItem.mSaysList.isEmpty()) {
					guide.add(guideItem);
				}
			}
		} catch (Exception e) {
			// A parse error stops the reading but keeps the items parsed before it; an entirely
			// broken string gives an empty list and so the default menu.
			Log.d(TAG, "guide info error " + info);
		}
		return guide;
	}

	private LinearLayout newList(int id, String tag) {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setId(id);
		list.setTag(tag);
		return list;
	}

	private TextView addItem(LinearLayout list, String text, int color, View.OnClickListener listener) {
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv.setPadding(30, 8, 30, 8);
		tv.setBackgroundResource(R.drawable.help_lel1_item_bg);
		tv.setFocusable(true);
		tv.setOnClickListener(listener);
		list.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv;
	}
}
