/*
 * Routes a recognized voice request for video playback to an installed video app, or to a fallback
 * when no app can handle it. execute shows an app picker through MultiSelectManager, and its
 * callbacks either hand the chosen package to _doApp or handle the unsupported cases. _doApp reads
 * the scanner's mode for that package and builds a command intent, a search URL, a server lookup
 * or a plain text query. The class keeps its state in static fields (context, last intent, detail
 * package, support flag, feedback), so init must run before execute, and the item-mode lookup
 * depends on _doApp having stored the intent and package first.
 */
package com.iflytek.xiri.app.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.iflytek.xiri.Constants;
import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.Xiri;
import com.iflytek.xiri.app.scanner.FuzzyAppScanner;
import com.iflytek.xiri.app.scanner.FuzzyGlobalData;
import com.iflytek.xiri.custom.IExitTips;
import com.iflytek.xiri.custom.IVideo;
import com.iflytek.xiri.nlp.NlpManager;
import com.iflytek.xiri.recommend.showcome.ShowcomeRecommender;
import com.iflytek.xiri.utility.Collector;
import com.iflytek.xiri.utility.MyLog;
import com.iflytek.xiri.utility.ServerHelper;
import com.iflytek.xiri.utility.XiriUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every request shares one set of fields and a newer request
 * overwrites the state an older one's pending callbacks will read.
 */
public class VideoManager {
	
	/**
	 * Set only by init; the callbacks, the scene-status checks and the service starts below read
	 * it, so execute before init would dereference null.
	 */
	private static Context mContext;
	/**
	 * The most recent request intent, stored before a server lookup or a fallback search so that
	 * asynchronous callbacks can pass it to onVideoSearch later.
	 */
	private static Intent mIntent;
	private static final String TAG = VideoManager.class
			.getSimpleName();
	/**
	 * Package chosen in "item" mode; callDetail addresses its OPENITEM intent to it when the
	 * server lookup returns a match.
	 */
	private static String mDetailPackageName;

	/**
	 * Package last passed to _doApp; getOndemandDomain uses it to find the app's appid and its
	 * stored search domain.
	 */
	private static String mActivePackageName = "";
	public static final String ITVDOMAINLIST = "itvdomainlist";
	
	/**
	 * True when a picked app is handling the request, false after onNothingSupport;
	 * getOndemandListLsn passes it to callDetail to choose between the recommend/install path and
	 * opening the item in the detail app.
	 */
	private static boolean mHasAppSupprot = true;
	public static boolean hasAppSupprot() {
		return mHasAppSupprot;
	}
	
	/**
	 * Receives the result of ServerHelper.getOndemandList from item mode. A response with a
	 * "lucky" object whose "extends" string is present opens that item; any other outcome falls
	 * back to a generic video search with the stored intent.
	 */
	private static ServerHelper.ServerListener getOndemandListLsn = new ServerHelper.ServerListener() {
		public void onOK(String extrac) {
			MyLog.logD(TAG, "getOndemandListLsn  onOK " + extrac);
			try {
				JSONObject jresult = new JSONObject(extrac);
				// When "lucky" exists but has no "extends" string, getString throws and the catch
				// below runs the same fallback search.
				if (jresult.has("lucky")) {
					JSONObject jlucky = jresult.getJSONObject("lucky");
					String argus = jlucky.getString("extends");
					callDetail(mHasAppSupprot, argus);
				} else {
					IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
			}
		}

		public void onBitmapOK(Bitmap bitmap) {

		}

		// Request failure gets the same fallback as a response without a match, so the user still
		// sees search results.
		public void onError() {
			IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
		}

	};
	
	/**
	 * The parameter shadows the static field of the same name, so the branch follows the value
	 * passed in, not the field's current value. extrac is the JSON string taken from the server's
	 * "extends" field and is read for videoid, groupid and name.
	 */
	public static void callDetail(final Boolean mHasAppSupprot, final String extrac){
		MyLog.logD(TAG, "callDetail extrac="+extrac);
			// No app supports the request: the item is passed by service intent to a specific
			// package, and a recommendation comes first when that package is not installed.
			if(!mHasAppSupprot){
				// The recommendation is shown only if the package is missing; once it completes,
				// the same install-action service intent as in the else branch is started.
				if (!XiriUtil.apkInstalled(mContext, "com.zbmv")) {
					MyLog.logD(TAG, "recommad showcome");
					// The name is taken from extrac only to build the recommendation text; if
					// parsing fails it stays empty and the recommendation still runs.
					String videoname = "";
					try {
						JSONObject mJSONobject = new JSONObject(extrac);
						videoname = mJSONobject.optString("name", "");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					ShowcomeRecommender.
					getInstance(mContext).recommend("点播"+videoname, "秀控视频", "视频", 
							new ShowcomeRecommender.RecommandCompletedListener() {
						// Runs after the recommendation finishes and re-parses extrac because the
						// outer parse result is out of scope; a parse failure here sends no
						// intent.
						public void onRecommandCompleted() {
							JSONObject mJSONobject;
							try {
								mJSONobject = new JSONObject(extrac);
								Intent it = new Intent();
								it.setAction("com.lunzn.video.install.action");
								String videoid = mJSONobject.optString("videoid","");
								String groupid = mJSONobject.optString("groupid","");
								String vname = mJSONobject.optString("name","");
								it.putExtra("mvid", videoid);
								it.putExtra("groupid", groupid);
								it.putExtra("mvname", vname);
								it.putExtra("isFromXiriRecommend", true);
								mContext.startService(it);
							} catch (JSONException e) {
								e.printStackTrace();
							}
				        	
				        }
				     }); 
				} else {
					MyLog.logD(TAG, "in showcome");
					try {
						JSONObject mJSONobject = new JSONObject(extrac);
						
						Intent it = new Intent();
						it.setAction("com.lunzn.video.install.action");
						String videoid = mJSONobject.optString("videoid","");
						String groupid = mJSONobject.optString("groupid","");
						String vname = mJSONobject.optString("name","");
						it.putExtra("mvid", videoid);
						it.putExtra("groupid", groupid);
						it.putExtra("mvname", vname);
						it.putExtra("isFromXiriRecommend", true);
						mContext.startService(it);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{ 
				// Supported path: sends an OPENITEM command carrying the raw extrac to
				// mDetailPackageName, so that field must already have been set by item mode.
				Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
				in.putExtra("_command", "_video");
				in.putExtra("_action", "OPENITEM");
				in.putExtra("extrac", extrac);
				in.setPackage(mDetailPackageName);
				// A registered plugin receives the intent in-process through pluginOnExecute;
				// otherwise it is delivered as a service start to the app's package.
				boolean ishave = Xiri.getInstance().hasPlugin(mDetailPackageName);
				MyLog.logD("PLUGIN", "videomanger ishave:"+ishave);
				if(ishave){
					MyLog.logD("PLUGIN", "videomanger url:"+in.toURI());
					Xiri.getInstance().pluginOnExecute(mDetailPackageName, in);
				}else{
					mContext.startService(in);
				}
			}
	}

	
	/**
	 * Collects the names of slots that carry a value in the request, for MultiSelectManager to
	 * compare with what each app supports. For example, name "X" plus a personlist of one entry
	 * gives [person, name].
	 */
	private static List<String> getArgusFromIntent(final Intent intent){
		MyLog.logD(TAG, "getArgusFromIntent intent "+Uri.decode(intent.toURI()));
		List<String> unsupportList = new ArrayList<String>();
		String category = (intent.getStringExtra("category") != null) ? intent
				.getStringExtra("category") : "";
		if(!category.isEmpty()){unsupportList.add("category");}
		String modifier = (intent.getStringExtra("modifier") != null) ? intent
				.getStringExtra("modifier") : "";
		if(!modifier.isEmpty()){unsupportList.add("modifier");}
		String person = (intent.getStringExtra("person") != null) ? intent
				.getStringExtra("person") : "";
		// A director is used in place of a person when no person is given, and it reports under
		// the same "person" key.
		if(person == null || "".equals(person))person = (intent.getStringExtra("director") != null) ? intent
				.getStringExtra("director") : "";
		if(!person.isEmpty()){unsupportList.add("person");}
		String area = (intent.getStringExtra("area") != null) ? intent
				.getStringExtra("area") : "";
		if(!area.isEmpty()){unsupportList.add("area");}
		String popularity = (intent.getStringExtra("popularity") != null) ? intent
				.getStringExtra("popularity") : "";
		if(!popularity.isEmpty()){unsupportList.add("popularity");}
		ArrayList<String> teamList = (intent
				.getStringArrayListExtra("teamlist") != null) ? intent
				.getStringArrayListExtra("teamlist") : null;
		if(teamList != null && teamList.size()>0){unsupportList.add("team");}
		ArrayList<String> personList = (intent
				.getStringArrayListExtra("personlist") != null) ? intent
				.getStringArrayListExtra("personlist") : null;
		// The "person" key is added again here if personlist is non-empty, so the list can hold it
		// twice.
		if(personList != null && personList.size()>0){unsupportList.add("person");}
		String videoname = (intent.getStringExtra("name") != null) ? intent
				.getStringExtra("name") : "";
		if(!videoname.isEmpty()){unsupportList.add("name");}
		MyLog.logD(TAG, "getArgusFromIntent "+unsupportList.toString());
		return unsupportList;
	}
	
	/**
	 * Entry point for a video request; isForOSD skips starting feedback for the request. The
	 * picker runs with the result of getArgusFromIntent, and one of the three callbacks below
	 * decides what happens.
	 */
	public static void execute(final Context context, final Intent intent,final boolean isForOSD) {
		MyLog.logD(TAG, "receive the intent " +Uri.decode(intent.toURI()));
		// The Feedback instance is created lazily on the first call and reused, so later calls
		// keep the context from that first call.
		if(mFeedback==null){
			mFeedback = new Feedback(context);
		}
		if (!isForOSD)
			mFeedback.begin(intent);
		// "_video" selects the category of apps to offer; the listener methods are invoked by
		// MultiSelectManager depending on which apps support the request's slots.
		MultiSelectManager.getInstance(context).onMultiAppSelectViewShow("_video", new MultiSelectManager.IDOListener() {
			@Override
			public void onDo(String pkgname) {
				// The flag is set before dispatch so that a later server lookup in item mode takes
				// the open-in-app path in callDetail.
				mHasAppSupprot = true;
				_doApp(context, pkgname, intent);
			}
			@Override
			public void onNothingSupport() {
				// Even when no app supports the request, the slot values are uploaded so that
				// unhandled requests are recorded.
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, getNlpUploadArgus(intent));
				mHasAppSupprot = false;
				// When recommending is wanted, the request goes to the generic video search
				// listener; otherwise the user gets a failure message at feedback level 4.
				if (ShowcomeRecommender.getInstance(mContext).needRecommendShowcome()) {
					int mStatus = NlpManager.getInstance(mContext).getSceneStatus();
					// A positive scene status with no picker on screen first shows an exit prompt,
					// and the search runs only if the user confirms exiting.
					if(mStatus > 0&&!MultiSelectManager.getInstance(mContext).isShowMuliView()){
						IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {	
							@Override
							public void click(boolean isExit) {
								if(isExit){
									mIntent = intent;
									String prompt = "点播"+mIntent.getStringExtra("info");
									mFeedback.feedback(prompt, 2);
									IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
								}
							}
						};
						// Status 1 is reported to the exit-tip display as the in-game case; any
						// other positive status is passed as false.
						boolean isInGame = false;
						if(mStatus == 1){
							isInGame = true;
						}
						IExitTips.getInstance().getIExitTipsShowListener().onShow(mContext, 
								NlpManager.getInstance(mContext).getExitTips(mStatus), listener, isInGame);
						// Requests an exit after 1000 as the exit tips are shown; the confirm
						// callback can still run the search.
						Xiri.getInstance().wantExit(1000);
					}else{
						// With no exit prompt needed, the intent is stored and the search starts
						// at once, after feedback at level 2.
						mIntent = intent;
						String prompt = "点播"+mIntent.getStringExtra("info");
						mFeedback.feedback(prompt, 2);
						IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
					}
				} else {
					String prompt = intent.getStringExtra("info");
					mFeedback.feedback("没有可用的应用点播"+prompt+"！", 4);
				}
			}
			@Override
			public void onArgusNotSupport(List<String> mArgus) {
				mHasAppSupprot = true;
				MyLog.logD(TAG, "onArgusNotSupport "+mArgus.toString());
				// The "&" sentinel lets each label be added with a leading separator and then
				// stripped once. For example, [person, name] gives "&、人名、影视名称", which becomes
				// "人名、影视名称"; with no matching labels it stays "&".
				String toast = "&";
				if(mArgus.contains("person")){
					toast += "、人名";
				}
				if(mArgus.contains("area")){
					toast += "、地区";
				}
				if(mArgus.contains("name")){
					toast += "、影视名称";
				}
				if(mArgus.contains("category")){
					toast += "、类型";
				}
				if(mArgus.contains("modifier")){
					toast += "、分类";
				}
				if(mArgus.contains("popularity")){
					toast += "、热度";
				}
				if(mArgus.contains("episode")){
					toast += "、集数";
				}
				toast = toast.replace("&、", "");
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, getNlpUploadArgus(intent));
				mFeedback.feedback("您默认的应用只支持搜索"+toast+",选择其他应用搜索！", 4);
			}
		}, getArgusFromIntent(intent));
		// When the picker supports the request, spoken feedback of the request text is given here,
		// except in the status-1 scene.
		if(MultiSelectManager.getInstance(context).isSupport()){
			boolean isInGame = (NlpManager.getInstance(mContext).getSceneStatus()==1);
			if(!isInGame){
				mFeedback.feedback("点播"+intent.getStringExtra("info"), 2);
			}
		}
	}
	
	/**
	 * Shared feedback object, created on the first execute and used by all of this class's
	 * callbacks.
	 */
	private static Feedback mFeedback;

	/**
	 * Dispatches by the mode the scanner recorded for the package: "intent", "search", "item" or
	 * "text". Any other mode does nothing.
	 */
	private static void _doApp(final Context context, final String apppackage, final Intent intent) {
		// Stored before the mode branches because getOndemandDomain, called in search mode, looks
		// up the appid by this field.
		mActivePackageName = apppackage;
		MyLog.logD(TAG, "_doApp  mActivePackageName="+mActivePackageName);
		try {
			FuzzyGlobalData fuzzydata = FuzzyAppScanner
					.getInstance(context).getLocalDataFromPackageName(
							apppackage);
			// Intent mode forwards each slot the request carries as an extra, but only those slots
			// the app lists in its fields.
			if ("intent".equals(fuzzydata.getmMode())) {
				HashMap<String, String> mapParams = new HashMap<String, String>();
				Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
				in.putExtra("_command", "_video");
				in.putExtra("_action", "EXECUTE");

				ArrayList<String> fields = fuzzydata.getFields();

				String category = (intent.getStringExtra("category") != null) ? intent
						.getStringExtra("category") : "";

				String modifier = (intent.getStringExtra("modifier") != null) ? intent
						.getStringExtra("modifier") : "";

				String area = (intent.getStringExtra("area") != null) ? intent
						.getStringExtra("area") : "";

				String popularity = (intent.getStringExtra("popularity") != null) ? intent
						.getStringExtra("popularity") : "";

				String videoname = (intent.getStringExtra("name") != null) ? intent
						.getStringExtra("name") : "";

				String startyear = (intent.getStringExtra("startyear") != null) ? intent
						.getStringExtra("startyear") : "";

				String endyear = (intent.getStringExtra("endyear") != null) ? intent
						.getStringExtra("endyear") : "";

				ArrayList<String> personList = (intent
						.getStringArrayListExtra("personlist") != null) ? intent
						.getStringArrayListExtra("personlist") : null;
				ArrayList<String> teamList = (intent
						.getStringArrayListExtra("teamlist") != null) ? intent
						.getStringArrayListExtra("teamlist") : null;

				// Missing or non-numeric values leave -1, which marks the slot absent: null or
				// "abc" gives -1, "3" gives 3. A literal "-1" is also treated as absent.
				int episode = -1;
				try {
					episode = Integer.parseInt(intent
							.getStringExtra("episode"));
				} catch (Exception e) {
				}
				int season = -1;
				try {
					season = Integer.parseInt(intent.getStringExtra("season"));
				} catch (Exception e) {
				}
				// Becomes true only if at least one slot is both present in the request and listed
				// in fields. For example, name "X" with fields [name] sends name=X; if fields
				// lacks "name", nothing is sent.
				boolean canExecute = false;
				// The first person goes into the "person" extra for apps that take one value, and
				// the full list goes into "persons".
				if (personList != null && personList.size() > 0) {
					if (fields.contains("person")) {
						canExecute = true;
						in.putExtra("person", personList.get(0));
						in.putStringArrayListExtra("persons", personList);
						mapParams.put("person", personList.get(0));
						mapParams.put("persons", personList.toString());
					}
				}
				if (teamList != null && teamList.size() > 0) {
					if (fields.contains("team")) {
						canExecute = true;
						in.putStringArrayListExtra("teams", teamList);
						mapParams.put("teams", teamList.toString());
					}
				}
				if (!"".equals(area)) {
					if (fields.contains("area")) {
						canExecute = true;
						in.putExtra("area", area);
						mapParams.put("area", area);
					}
				}
				if(!"".equals(category)){
					if(fields.contains("category")){
						canExecute = true;
						in.putExtra("category", category);
						mapParams.put("category", category);
					}
				}
				if (episode != -1) {
					if (fields.contains("episode")) {
						canExecute = true;
						in.putExtra("episode", episode);
						mapParams.put("episode", String.valueOf(episode));
					}
				}
				if(!"".equals(modifier)){
					if (fields.contains("modifier")) {
						canExecute = true;
						in.putExtra("modifier", modifier);
						mapParams.put("modifier", modifier);
					}
				}
				if(!"".equals(videoname)){
					if (fields.contains("name")) {
						canExecute = true;
						in.putExtra("name", videoname);
						mapParams.put("name", videoname);
					}
				}
				if(!"".equals(popularity)){
					if (fields.contains("popularity")) {
						canExecute = true;
						in.putExtra("popularity", popularity);
						mapParams.put("popularity", popularity);
					}
				}
				if(season != -1){
					if (fields.contains("season")) {
						canExecute = true;
						in.putExtra("season", season);
						mapParams.put("season", String.valueOf(season));
					}
				}
				if(!"".equals(startyear)){
					if (fields.contains("year")) {
						canExecute = true;
						in.putExtra("startyear", startyear);
					}
				}
				if(!"".equals(endyear)){
					if (fields.contains("year")) {
						canExecute = true;
						in.putExtra("endyear", endyear);
						mapParams.put("endyear", endyear);
					}
				}
				if(season != -1){
					if (fields.contains("season")) {
						canExecute = true;
						in.putExtra("season", season);
						mapParams.put("season", String.valueOf(season));
					}
				}
				
				
				// With no forwardable slot the intent is not sent, yet the lines after this block
				// still log it and upload the empty map.
				if (canExecute) {
					in.setPackage(apppackage);
					int mStatus = NlpManager.getInstance(mContext).getSceneStatus();
					// With a positive scene status the command is held until the user confirms
					// exiting in the tip dialog.
					if(mStatus > 0){
						IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {	
							@Override
							public void click(boolean isExit) {
								if(isExit){
									boolean ishave = Xiri.getInstance().hasPlugin(apppackage);
									MyLog.logD("PLUGIN", "intent way videomanger ishave:"+ishave);
									if(ishave){
										MyLog.logD("PLUGIN", "intent way videomanger url:"+in.toURI());
										Xiri.getInstance().pluginOnExecute(apppackage, in);
									}else{
										mContext.startService(in);
									}
								}
							}
						};
						boolean isInGame = false;
						if(mStatus == 1){
							isInGame = true;
						}
						IExitTips.getInstance().getIExitTipsShowListener().onShow(mContext, 
								NlpManager.getInstance(mContext).getExitTips(mStatus), listener, isInGame);
						Xiri.getInstance().wantExit(1000);
					}else{
						boolean ishave = Xiri.getInstance().hasPlugin(apppackage);
						MyLog.logD("PLUGIN", "intent way videomanger ishave:"+ishave);
						if(ishave){
							MyLog.logD("PLUGIN", "intent way videomanger url:"+in.toURI());
							Xiri.getInstance().pluginOnExecute(apppackage, in);
						}else{
							mContext.startService(in);
						}
					}
				}
				MyLog.logD(TAG, "execute intent "+Uri.decode(in.toURI()));
				// Uploads only the slots that were forwarded; startyear is sent in the intent but
				// is not added to this map.
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, mapParams);
			} else if ("search".equals(fuzzydata.getmMode())) {
				// Search mode builds a query URL on the app's domain from getOndemandDomain and
				// hands it to the app, which fetches results itself. The lookup runs twice, once
				// for the base URL and once for the appid.
				String url = getOndemandDomain(context).get("url") + "videosearch/?config=" + Constants.getConfig()+"&appid="+getOndemandDomain(context).get("appid");
				String category = (intent.getStringExtra("category") != null) ? intent
						.getStringExtra("category") : "";
				String modifier = (intent.getStringExtra("modifier") != null) ? intent
						.getStringExtra("modifier") : "";
				String area = (intent.getStringExtra("area") != null) ? intent
						.getStringExtra("area") : "";
				String popularity = (intent.getStringExtra("popularity") != null) ? intent
						.getStringExtra("popularity") : "";
				String videoname = (intent.getStringExtra("name") != null) ? intent
						.getStringExtra("name") : "";
				String startyear = (intent.getStringExtra("startyear") != null) ? intent
						.getStringExtra("startyear") : "";
				String endyear = (intent.getStringExtra("endyear") != null) ? intent
						.getStringExtra("endyear") : "";
				String season = (intent.getStringExtra("season") != null) ? intent
						.getStringExtra("season") : "";
				String episode = (intent.getStringExtra("episode") != null) ? intent
						.getStringExtra("episode") : "";
				String operation = (intent.getStringExtra("operation") != null) ? intent
						.getStringExtra("operation") : "";
				String estartday = (intent.getStringExtra("estartday") != null) ? intent
						.getStringExtra("estartday") : "";
				String eendday = (intent.getStringExtra("eendday") != null) ? intent
						.getStringExtra("eendday") : "";
				String info = (intent.getStringExtra("info") != null) ? intent
						.getStringExtra("info") : "";

				ArrayList<String> personList = (intent
						.getStringArrayListExtra("personlist") != null) ? intent
						.getStringArrayListExtra("personlist") : null;
				// Each person becomes its own repeated parameter: ["A","B"] gives
				// "&person=A&person=B".
				if (personList != null && personList.size() > 0) {
					for (String person : personList) {
						url = url + "&person=" + URLEncoder.encode(person);
					}
				}
				ArrayList<String> teamList = (intent
						.getStringArrayListExtra("teamlist") != null) ? intent
						.getStringArrayListExtra("teamlist") : null;
				if (teamList != null && teamList.size() > 0) {
					for (String team : teamList) {
						url = url + "&team=" + URLEncoder.encode(team);
					}
				}

				// Query and search operations add nolucky=1, which is also added in item mode for
				// the same operations.
				if ("query".equals(operation) || "search".equals(operation)) {
					url += "&nolucky=1";
				}
				// Text slots go through the single-argument URLEncoder.encode, which uses the
				// platform default charset; startyear, endyear and season are appended as given.
				// Missing slots still appear with empty values.
				url = url
						+ "&category=" + URLEncoder.encode(category)
						+ "&modifier=" + URLEncoder.encode(modifier) + "&area="
						+ URLEncoder.encode(area) + "&sort="
						+ URLEncoder.encode(popularity) + "&name="
						+ URLEncoder.encode(videoname) + "&startyear="
						+ startyear + "&endyear=" + endyear + "&season="
						+ season + "&estartday="
						+ URLEncoder.encode(estartday) + "&eendday="
						+ URLEncoder.encode(eendday);

				// The trailing "&" after deviceid ends the query string with a separator, so the
				// receiving app gets a URL already ending in "&".
				url += "&episode=" + episode;
				url += "&deviceid=" + Constants.getDvcID(mContext);
				url += "&";
				final String prompt = info;
				final Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
				in.putExtra("_command", "_video");
				in.putExtra("_action", "SEARCH");
				in.putExtra("url", url);
				in.putExtra("title", info);
				in.putExtra("prompt", prompt);
				in.setPackage(apppackage);
				int mStatus = NlpManager.getInstance(mContext).getSceneStatus();
				// Same exit-tip gating as onNothingSupport, including the check that the picker is
				// not showing, before the search intent is delivered.
				if(mStatus > 0&&!MultiSelectManager.getInstance(mContext).isShowMuliView()){
					IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {	
						@Override
						public void click(boolean isExit) {
							if(isExit){
								boolean ishave = Xiri.getInstance().hasPlugin(apppackage);
								MyLog.logD("PLUGIN", "search way videomanger ishave:"+ishave);
								if(ishave){
									MyLog.logD("PLUGIN", "search way videomanger url:"+in.toURI());
									Xiri.getInstance().pluginOnExecute(apppackage, in);
								}else{
									mContext.startService(in);
								}
							}
						}
					};
					boolean isInGame = false;
					if(mStatus == 1){
						isInGame = true;
					}
					IExitTips.getInstance().getIExitTipsShowListener().onShow(mContext, 
							NlpManager.getInstance(mContext).getExitTips(mStatus), listener, isInGame);
					Xiri.getInstance().wantExit(1000);
				}else{
					boolean ishave = Xiri.getInstance().hasPlugin(apppackage);
					MyLog.logD("PLUGIN", "search way videomanger ishave:"+ishave);
					if(ishave){
						MyLog.logD("PLUGIN", "search way videomanger url:"+in.toURI());
						Xiri.getInstance().pluginOnExecute(apppackage, in);
					}else{
						context.startService(in);
					}
				}
				// The upload records the decoded URL, so the collected parameters are readable
				// instead of percent-encoded.
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("_action", "SEARCH");
				mapParams.put("url", Uri.decode(url));
				mapParams.put("prompt", prompt);
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, mapParams);
			} else if ("item".equals(fuzzydata.getmMode())) {
				// Item mode looks the title up on the server before opening it; the intent and
				// package are saved here because getOndemandListLsn and callDetail read them
				// asynchronously.
				mIntent = intent;
				mDetailPackageName = apppackage;
				String category = (intent.getStringExtra("category") != null) ? intent
						.getStringExtra("category") : "";
				String modifier = (intent.getStringExtra("modifier") != null) ? intent
						.getStringExtra("modifier") : "";
				String area = intent.getStringExtra("area");
				String popularity = intent.getStringExtra("popularity");
				final String videoname = intent.getStringExtra("name");
				String startyear = intent.getStringExtra("startyear");
				String endyear = intent.getStringExtra("endyear");
				String operation = intent.getStringExtra("operation");
				intent.getStringExtra("info");
				String episode = intent.getStringExtra("episode");
				String season = intent.getStringExtra("season");
				String estartday = intent.getStringExtra("estartday");
				String eendday = intent.getStringExtra("eendday");
				final ArrayList<String> personList = intent.getStringArrayListExtra("personlist");
				final ArrayList<String> teamList = intent.getStringArrayListExtra("teamlist");
				final HashMap<String, String> map = new HashMap<String, String>();
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("_action", "OPENITEM");
				map.put("category", category);
				mapParams.put("category", category);
				// The lookup asks for a count of 12, set the same way for every item request.
				map.put("count", "12");
				mapParams.put("count", "12");
				if(area!=null&&!area.equals("")){
					map.put("area", area);
					mapParams.put("area", area);
				}
				if(modifier!=null&&!modifier.equals("")){
					map.put("modifier", modifier);
					mapParams.put("modifier", modifier);
				}
				if(category!=null&&!category.equals("")){
					map.put("category", category);
					mapParams.put("category", category);
				}
				if(videoname!=null&&!videoname.equals("")){
					map.put("name", videoname);
					mapParams.put("name", videoname);
				}
				if(popularity!=null&&!popularity.equals("")){
					map.put("sort", popularity);
					mapParams.put("sort", popularity);
				}
				if(startyear!=null&&!startyear.equals("")){
					map.put("startyear", startyear);
					mapParams.put("startyear", startyear);
				}
				if(endyear!=null&&!endyear.equals("")){
					map.put("endyear", endyear);
					mapParams.put("endyear", endyear);
				}
				if(episode!=null&&!episode.equals("")){
					map.put("episode", episode);
					mapParams.put("episode", episode);
				}
				if(season!=null&&!season.equals("")){
					map.put("season", season);
					mapParams.put("season", season);
				}
				// With query or search operations, nolucky is set to 1 in the request map, just as
				// search mode does in its URL.
				if ("query".equals(operation) || "search".equals(operation)) {
					map.put("nolucky", "1");
					mapParams.put("nolucky", "1");
				}
				if(estartday!=null&&!estartday.equals("")){
					map.put("estartday", estartday);
					mapParams.put("estartday", estartday);
				}
				if(eendday!=null&&!eendday.equals("")){
					map.put("eendday", eendday);
					mapParams.put("eendday", eendday);
				}
				// The server lookup needs a name; without one the request goes straight to the
				// generic video search with the saved intent.
				int mStatus = NlpManager.getInstance(mContext).getSceneStatus();
				if(mStatus > 0){
					IExitTips.OnClickCallBackListener listener = new IExitTips.OnClickCallBackListener() {	
						@Override
						public void click(boolean isExit) {
							if(isExit){
								if(videoname!=null&&!"".equals(videoname)){
									ServerHelper.getOndemandList(mContext, map, personList, teamList,
											getOndemandListLsn);
								}else{
									IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
								}
							}
						}
					};
					boolean isInGame = false;
					if(mStatus == 1){
						isInGame = true;
					}
					IExitTips.getInstance().getIExitTipsShowListener().onShow(mContext, 
							NlpManager.getInstance(mContext).getExitTips(mStatus), listener, isInGame);
					Xiri.getInstance().wantExit(1000);
				}else{
					if(videoname!=null&&!"".equals(videoname)){
						ServerHelper.getOndemandList(mContext, map, personList, teamList,
								getOndemandListLsn);
					}else{
						IVideo.getInstance().getiVideoListener().onVideoSearch(mIntent);
					}
				}
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, mapParams);
			}else if("text".equals(fuzzydata.getmMode())){
				String category = (intent.getStringExtra("category") != null) ? intent
						.getStringExtra("category") : "";
				String modifier = (intent.getStringExtra("modifier") != null) ? intent
						.getStringExtra("modifier") : "";
				String area = (intent.getStringExtra("area") != null) ? intent
						.getStringExtra("area") : "";
				String popularity = (intent.getStringExtra("popularity") != null) ? intent
						.getStringExtra("popularity") : "";
				String videoname = (intent.getStringExtra("name") != null) ? intent
						.getStringExtra("name") : "";
				String startyear = (intent.getStringExtra("startyear") != null) ? intent
						.getStringExtra("startyear") : "";
				String endyear = (intent.getStringExtra("endyear") != null) ? intent
						.getStringExtra("endyear") : "";
				String date_orig = (intent.getStringExtra("date_orig") != null) ? intent
						.getStringExtra("date_orig") : "";
				String time_orig = (intent.getStringExtra("time_orig") != null) ? intent
						.getStringExtra("time_orig") : "";
				ArrayList<String> personList = (intent.getStringArrayListExtra("personlist")!=null)?intent.getStringArrayListExtra("personlist"):null;//演员
				ArrayList<String> teamList = (intent.getStringArrayListExtra("teamlist")!=null)?intent.getStringArrayListExtra("teamlist"):null;//团体
				HashMap<String, String> mapParams = new HashMap<String, String>();
				Intent in = new Intent("com.iflytek.xiri2.app.NOTIFY");
				in.putExtra("_command", "_video");
				in.putExtra("_action", "EXECUTE");
				// The target app receives the slots joined into a single space-separated query
				String text = "";
				// Order is date, time, persons, area, modifier, category, name, each followed by a
				// space: a personlist of "A" and category "C" give "A C ".
				if (!"".equals(date_orig)) {
					text += date_orig+" ";
				}
				if (!"".equals(time_orig)) {
					text += time_orig+" ";
				}
				if (personList != null && personList.size() > 0) {
					for(String p:personList){
						text += p+" ";
					}
				}
				if (!"".equals(area)) {
					text += area+" ";
				}
				if (!"".equals(modifier)) {
					text += modifier+" ";
				}
				if (!"".equals(category)) {
					text += category+" ";
				}
				if (!"".equals(videoname)) {
					text += videoname+" ";
				}
				in.putExtra("text", text);
				mapParams.put("text", text);
				in.setPackage(apppackage);
				// Delivered at once with no scene-status check, unlike the other three modes.
				boolean ishave = Xiri.getInstance().hasPlugin(apppackage);
				MyLog.logD("PLUGIN", "intent way videomanger ishave:"+ishave);
				if(ishave){
					MyLog.logD("PLUGIN", "intent way videomanger url:"+in.toURI());
					Xiri.getInstance().pluginOnExecute(apppackage, in);
				}else{
					mContext.startService(in);
				}
				MyLog.logD(TAG, "execute intent "+Uri.decode(in.toURI()));
				Collector.getInstance(mContext).uploadNlpInfo("video", "global", null, null, mapParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Returns the appid and base URL for the active package. The URL is read from shared
	 * preferences keyed by appid, with a built-in default when the appid or the stored value is
	 * empty.
	 */
	public static Map<String, String> getOndemandDomain(Context context) {
		Map<String, String> argus = new HashMap<String, String>();
		argus.clear();
		MyLog.logD(TAG, "getOndemandDomain mActivePackageName="+mActivePackageName);
		// appid defaults to empty so the "&appid=" parameter in search mode is present but blank
		// when the package has none.
		argus.put("appid", "");
		FuzzyGlobalData fuzzydata = FuzzyAppScanner.getInstance(context).getLocalDataFromPackageName(mActivePackageName);
		if(fuzzydata != null && fuzzydata.getAppid() != null&& !"".equals(fuzzydata.getAppid())){
			String mAppid = fuzzydata.getAppid();
			argus.put("appid", mAppid);
			// The preference file named by ITVDOMAINLIST maps appid to a domain, and a missing key
			// returns "", which selects the default.
			String url = context.getSharedPreferences(ITVDOMAINLIST,Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS).getString(mAppid, "");
			MyLog.logD(TAG, "url="+url);
			if("".equals(url)){
				argus.put("url", "http://api.video-search.example/v3/");
			}else{
				argus.put("url", url);
			}
		}else{
			argus.put("url", "http://api.video-search.example/v3/");
		}
		return argus;
	}
	
	

	/**
	 * init
	 * 
	 * @param context
	 */
	public static void init(final Context context) {
		// Must be called before execute; the callbacks and several branches use this context, not
		// the one passed to execute.
		mContext = context;
	}

	/**
	 * Builds the slot map uploaded when no app or only a partly supporting app is found, using the
	 * same keys as intent mode but with no field filtering. startyear and endyear are not
	 * included.
	 */
	private static HashMap<String, String> getNlpUploadArgus(Intent intent){
		String category = (intent.getStringExtra("category") != null) ? intent
				.getStringExtra("category") : "";
		String modifier = (intent.getStringExtra("modifier") != null) ? intent
				.getStringExtra("modifier") : "";
		String area = (intent.getStringExtra("area") != null) ? intent
				.getStringExtra("area") : "";
		String popularity = (intent.getStringExtra("popularity") != null) ? intent
				.getStringExtra("popularity") : "";
		String videoname = (intent.getStringExtra("name") != null) ? intent
				.getStringExtra("name") : "";
		ArrayList<String> personList = (intent
				.getStringArrayListExtra("personlist") != null) ? intent
				.getStringArrayListExtra("personlist") : null;
		ArrayList<String> teamList = (intent
				.getStringArrayListExtra("teamlist") != null) ? intent
				.getStringArrayListExtra("teamlist") : null;

		// Parsed the same way as in intent mode: a missing or non-numeric value leaves -1 and the
		// key is omitted.
		int episode = -1;
		try {
			episode = Integer.parseInt(intent
					.getStringExtra("episode"));
		} catch (Exception e) {
		}
		int season = -1;
		try {
			season = Integer.parseInt(intent.getStringExtra("season"));
		} catch (Exception e) {
		}
		HashMap<String, String> mapParams = new HashMap<String, String>();
		// persons is the list's toString form, so ["A","B"] is uploaded as "[A, B]".
		if (personList != null && personList.size() > 0) {
			mapParams.put("person", personList.get(0));
			mapParams.put("persons", personList.toString());
		}
		if (teamList != null && teamList.size() > 0) {
			mapParams.put("teams", teamList.toString());
		}
		if (!"".equals(area)) {
			mapParams.put("area", area);
		}
		if(!"".equals(category)){
				mapParams.put("category", category);
		}
		if (episode != -1) {
				mapParams.put("episode", String.valueOf(episode));
		}
		if(!"".equals(modifier)){
				mapParams.put("modifier", modifier);
		}
		if(!"".equals(videoname)){
				mapParams.put("name", videoname);
		}
		if(!"".equals(popularity)){
				mapParams.put("popularity", popularity);
		}
		if(season != -1){
				mapParams.put("season", String.valueOf(season));
		}
		return mapParams;
	}
	
	
}
