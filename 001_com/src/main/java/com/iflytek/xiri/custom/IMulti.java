/*
 * Supplies the app chooser that MultiSelectManager asks for: every onInit call gets the same
 * default IViewListener, whatever isAppStore is. That view builds one APPInfo list and hands it to
 * the shared AppSelectView. Installed packages come first, with label and icon from
 * PackageManager, then recommended packages named through RecommendProcess. isShow and dismiss
 * read the static AppSelectView.mAppOpenView, so they act on whichever chooser is currently open.
 */
package com.iflytek.xiri.custom;

import android.content.Context;
import android.content.pm.PackageManager;

import com.iflytek.xiri.app.manager.MultiSelectManager;
import com.iflytek.xiri.custom.app.manager.AppSelectView;
import com.iflytek.xiri.nlp.AppLauncher;
import com.iflytek.xiri.recommend.RecommendProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * The chooser MultiSelectManager shows when several apps declare a category. The default shows
 * the installed candidates in AppSelectView and keeps the one chosen as the category's default
 * app; the recommended ones follow them, and choosing one downloads it.
 */
public class IMulti {

	public interface IMultiListener {
		MultiSelectManager.IViewListener onInit(boolean isAppStore);
	}

	private static IMulti mInstance = null;
	private IMultiListener mIMultiListener = new IMultiListener() {
		@Override
		public MultiSelectManager.IViewListener onInit(boolean isAppStore) {
			// Reads mDefaultView when called, not when this listener is built, so the field order
			// above does not matter.
			return mDefaultView;
		}
	};

	private MultiSelectManager.IViewListener mDefaultView = new MultiSelectManager.IViewListener() {

		@Override
		public boolean isShow() {
			return AppSelectView.mAppOpenView != null && AppSelectView.mAppOpenView.isShow();
		}

		@Override
		public void onSelectApp(Context context, List<String> appsList, List<String> recommandList,
				MultiSelectManager.IMultiAppListener lsner, long time) {
			PackageManager pm = context.getPackageManager();
			List<AppLauncher.APPInfo> apps = new ArrayList<AppLauncher.APPInfo>();
			for (String pkg : appsList) {
				try {
					AppLauncher.APPInfo app = new AppLauncher.APPInfo();
					app.setPkg(pkg);
					app.setAppName(String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))));
					app.setInstalled(true);
					// A package PackageManager does not know is logged and skipped; the entry is
					// added before its icon is loaded, so an icon failure still leaves it listed,
					// only without an icon.
					apps.add(app);
					app.setDrawable(pm.getApplicationIcon(pkg));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			for (int i = 0; recommandList != null && i < recommandList.size(); i++) {
				AppLauncher.APPInfo app = new AppLauncher.APPInfo();
				app.setPkg(recommandList.get(i));
				app.setAppName(RecommendProcess.getInstance(context).getRecmdAppDataByPackageName(recommandList.get(i)).getNameString());
				apps.add(app);
			}
			// With no installed and no recommended entries, the listener is told nothing was
			// chosen and no view opens.
			if (apps.isEmpty()) {
				lsner.onNothingSelect();
				return;
			}
			AppSelectView.getInstance(context).show(apps, "请选择应用", false, lsner);
		}

		@Override
		public void dismiss() {
			if (AppSelectView.mAppOpenView != null) {
				AppSelectView.mAppOpenView.dismiss();
			}
		}
	};

	public static IMulti getInstance() {
		if (mInstance == null) {
			mInstance = new IMulti();
		}
		return mInstance;
	}

	public IMultiListener getiMultiListener() {
		return mIMultiListener;
	}
}
