/*
 * Draws a one-line voice status bar whose look follows the state set through the public setters: a
 * thin green line with a prompt, a centred green bar sized by the recording level, a yellow block
 * stepping across while recognising, a grey line at the end, and a thin dark line when idle. Every
 * setter goes through setStatus, which stores the state and asks for a redraw. onDraw reads only
 * mStatus, mVolume and mStep. While recognising, a runnable that posts itself again advances mStep
 * every 100 ms.
 */
package com.iflytek.xiri.custom.xiriview.normal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The voice bar: a prompt while waiting for speech, a level meter while recording, a running
 * mark while the speech is recognised.
 */
public class MyAnimation extends View {
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_START_PROMPT = 1;
	public static final int STATUS_RECORDING = 2;
	public static final int STATUS_RECOGNIZING = 3;
	public static final int STATUS_END_PROMPT = 4;

	private int mStatus = STATUS_IDLE;
	private int mVolume = 0;
	private int mStep = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// The tick runs only while the state is still recognising, so any other setter ends
			// the loop at the next tick without removing the callback.
			if (mStatus == STATUS_RECOGNIZING) {
				// mStep cycles 0..9, so the block covers one tenth of the width at a time and
				// wraps back to the left edge.
				mStep = (mStep + 1) % 10;
				invalidate();
				postDelayed(this, 100);
			}
		}
	};

	public MyAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(28);
	}

	public void setStartPrompt() {
		setStatus(STATUS_START_PROMPT);
	}

	public void setEndPrompt() {
		setStatus(STATUS_END_PROMPT);
	}

	/**
	 * vol: 0..30, the level of the speech being recorded.
	 */
	public void setRecording(int vol) {
		mVolume = vol;
		setStatus(STATUS_RECORDING);
	}

	public void setRecognizing() {
		setStatus(STATUS_RECOGNIZING);
		// Removing a pending tick before posting keeps a single tick chain even when
		// setRecognizing is called repeatedly.
		removeCallbacks(mTick);
		post(mTick);
	}

	public void setEndRecog() {
		setStatus(STATUS_IDLE);
	}

	public int getStatus() {
		return mStatus;
	}

	private void setStatus(int status) {
		mStatus = status;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		String text;
		switch (mStatus) {
		case STATUS_START_PROMPT:
			mPaint.setColor(Color.GREEN);
			canvas.drawRect(0, h / 2 - 2, w, h / 2 + 2, mPaint);
			text = "请说话";
			break;
		case STATUS_RECORDING:
			mPaint.setColor(Color.GREEN);
			// The volume is clamped to 30 and scaled to the width. For example, w = 300 and vol =
			// 15 give len = 150, so the bar runs from x = 75 to 225. A volume above 30 gives the
			// full width.
			int len = w * Math.min(mVolume, 30) / 30;
			canvas.drawRect((w - len) / 2, h / 2 - 6, (w + len) / 2, h / 2 + 6, mPaint);
			text = "正在聆听";
			break;
		case STATUS_RECOGNIZING:
			mPaint.setColor(Color.YELLOW);
			// With w = 300 and mStep = 3, x = 90 and the block spans 90..120.
			int x = w * mStep / 10;
			canvas.drawRect(x, h / 2 - 4, x + w / 10, h / 2 + 4, mPaint);
			text = "正在识别";
			break;
		case STATUS_END_PROMPT:
			mPaint.setColor(Color.GRAY);
			canvas.drawRect(0, h / 2 - 2, w, h / 2 + 2, mPaint);
			text = "说完了";
			break;
		default:
			mPaint.setColor(Color.DKGRAY);
			canvas.drawRect(0, h / 2 - 1, w, h / 2 + 1, mPaint);
			text = "";
			break;
		}
		mPaint.setColor(Color.WHITE);
		// The label is drawn after the bar in white, with its baseline at a fixed 30 px from the
		// top. The idle state draws an empty string.
		canvas.drawText(text, 10, 30, mPaint);
	}
}
