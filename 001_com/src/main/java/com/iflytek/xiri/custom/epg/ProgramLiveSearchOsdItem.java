/*
 * Shows one live programme in the OSD grid. setContent first clears the slot, then fills the texts
 * and starts asynchronous picture loads. Each load remembers the content counter at its start and
 * shows its bitmap only if the counter still matches. A click on the button passes the channel
 * name to the OnPlayListener, and setTag copies the tag onto the button so focus handling can find
 * the slot.
 */
package com.iflytek.xiri.custom.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.xiri.R;
import com.iflytek.xiri.httprequest.HttpRequest;
import com.iflytek.xiri.utility.ServerHelper;

import java.util.Map;

/**
 * One slot of the live programme OSD (gridlayout): the channel's logo and name, the programme's
 * poster, and a button with the programme name that plays the channel.
 */
public class ProgramLiveSearchOsdItem extends RelativeLayout {

	public interface OnPlayListener {
		void startPlayer(String channelName);
	}

	private Button mButton;
	private ImageView mPoster;
	private ImageView mLogo;
	private TextView mChannelName;
	private String mChannel = "";
	private OnPlayListener mOnPlayListener = null;
	/** Counts setContent/clear calls, so a picture that arrives for older content is dropped. */
	private int mContentId = 0;

	public ProgramLiveSearchOsdItem(Context context) {
		this(context, null);
	}

	public ProgramLiveSearchOsdItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.channelsearch_osd_item, this, true);
		mButton = (Button) findViewById(R.id.channelsearch_item_btn);
		mPoster = (ImageView) findViewById(R.id.channelsearch_item_poster);
		mLogo = (ImageView) findViewById(R.id.channelsearch_item_channelimg);
		mChannelName = (TextView) findViewById(R.id.channelsearch_item_channelname);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens before setOnPlayListener is called or while the slot is cleared,
				// since clear() empties mChannel.
				if (mOnPlayListener != null && !"".equals(mChannel)) {
					mOnPlayListener.startPlayer(mChannel);
				}
			}
		});
	}

	public void setOnPlayListener(OnPlayListener listener) {
		mOnPlayListener = listener;
	}

	/**
	 * Keys: channelname, name (the programme), title (the video, optional), poster and logo
	 * (picture addresses; poster may be "null").
	 */
	public void setContent(Map<String, Object> content) {
		clear();
		// String.valueOf turns a missing key into the text "null" rather than null, which is why
		// loadImage also rejects "null".
		mChannel = String.valueOf(content.get("channelname"));
		mChannelName.setText(mChannel);
		String text = String.valueOf(content.get("name"));
		Object title = content.get("title");
		// The title becomes a second line only when it differs from the programme name: for name X
		// and title X the button shows one line; for title Y it shows X, a newline, then Y.
		if (title != null && !text.equals(title.toString())) {
			text += "\n" + title;
		}
		mButton.setText(text);
		loadImage(String.valueOf(content.get("poster")), mPoster, mPoster.getLayoutParams().width,
				mPoster.getLayoutParams().height);
		loadImage(String.valueOf(content.get("logo")), mLogo, mLogo.getLayoutParams().width,
				mLogo.getLayoutParams().height);
	}

	private void loadImage(String url, final ImageView view, int width, int height) {
		if (url == null || "".equals(url) || "null".equals(url)) {
			return;
		}
		// Example: setContent raises the counter to 5 and starts a poster load; if setContent or
		// clear runs again before the load returns, the counter is 6 and the late bitmap is
		// dropped.
		final int contentId = mContentId;
		HttpRequest request = new HttpRequest();
		request.open("GET", url, new ServerHelper.ServerListener() {
			@Override
			public void onOK(String json) {
			}

			@Override
			public void onError() {
			}

			@Override
			public void onBitmapOK(Bitmap bmp) {
				if (contentId == mContentId) {
					view.setImageBitmap(bmp);
				}
			}
		});
		request.requestBitmap(width, height);
	}

	/**
	 * The OSD numbers its slots with tags and reads the tag of the focused view, the button.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// The View constructor can call setTag, from a tag attribute, before this class has
		// created mButton, hence the null check.
		if (mButton != null) {
			mButton.setTag(tag);
		}
	}

	public Button getButton() {
		return mButton;
	}

	public void myRequestFocus() {
		mButton.requestFocus();
	}

	public void clear() {
		mContentId++;
		mChannel = "";
		mChannelName.setText("");
		mButton.setText("");
		mPoster.setImageDrawable(null);
		mLogo.setImageDrawable(null);
	}
}
