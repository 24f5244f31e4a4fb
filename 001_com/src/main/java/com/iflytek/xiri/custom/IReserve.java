/*
 * Hands out, from a singleton built on first call, one default IReserveListener that is also built
 * on first request and reused afterwards; its onReserveOpen only shows a toast through Xiri.
 */
package com.iflytek.xiri.custom;

import com.iflytek.xiri.Xiri;

/**
 * Hook for the spoken "reservations" command. The default listener tells the user there is none.
 */
public class IReserve {
	private static IReserve mInstance = null;
	private IReserveListener mListener = null;

	public interface IReserveListener {
		public void onReserveOpen();
	}

	public static IReserve getInstance() {
		if (mInstance == null) {
			mInstance = new IReserve();
		}
		return mInstance;
	}

	public IReserveListener getiReserveListener() {
		if (mListener == null) {
			mListener = new IReserveListener() {

				@Override
				public void onReserveOpen() {
					Xiri.getInstance().showToastText("暂无预约节目");
				}
			};
		}
		return mListener;
	}
}
