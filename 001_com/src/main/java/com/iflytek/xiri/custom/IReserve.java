package com.iflytek.xiri.custom;

import com.iflytek.xiri.Xiri;

/**
 * Hook for the spoken "reservations" command. A device with a reservation list sets its own
 * listener; the default tells the user there is none.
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

	public void setiReserveListener(IReserveListener listener) {
		mListener = listener;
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
