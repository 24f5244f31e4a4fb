/*
 * Runs one recording at a time on a RecordThread, which reads 1280-byte blocks from AudioRecord,
 * writes each one to MSCRecognizer and derives a 0–30 loudness level from it. The thread posts
 * begin-of-speech, the level at most every 100 ms, and the voice-activity commit to the main
 * thread. post drops any of these that come from a recording that is no longer current. start
 * stops any earlier thread before starting MSCRecognizer and a new thread. commit and cancel stop
 * the thread by setting its stop flag and clearing mRecordThread, then tell MSCRecognizer to stop
 * listening or to cancel.
 */
package com.iflytek.xiri.recognizer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Records the microphone (16 kHz, 16 bit, mono) and feeds MSCRecognizer. With voice-activity
 * detection on, the recording ends by itself VAD_TAIL ms after the speech stops, or VAD_TIMEOUT ms
 * after the start when no speech comes; with it off (voice key held) only commit() ends it.
 * Speech begin/end and the level go to the listener on the main thread.
 */
public class IFLYRecognizer {
	private static final String TAG = "IFLYRecognizer";
	private static final int SAMPLE_RATE = 16000;
	/**
	 * Bytes per read: 640 samples, that is 40 ms at 16 kHz in 16-bit mono.
	 */
	private static final int BUFFER_SIZE = 1280;
	/**
	 * A block whose level() is at least 5 counts as speech, which means an average absolute sample
	 * of at least 500.
	 */
	private static final int VAD_SPEECH_LEVEL = 5;
	private static final long VAD_TIMEOUT = 4000;
	private static final long VAD_TAIL = 700;

	/**
	 * True once the current recording has been committed (its audio sent for recognition).
	 */
	public static boolean mCommit = false;

	private MSCRecognizer mMscRecognizer;
	private MSCRecognizer.IMSCRecognizerListener mListener;
	/**
	 * Bound to the main looper, so every listener callback and the voice-activity commit run on
	 * the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because the record thread reads it on every block while setVadEnable may run on
	 * another thread.
	 */
	private volatile boolean mVadEnable = true;
	private RecordThread mRecordThread = null;

	public IFLYRecognizer(Context context) {
		mMscRecognizer = MSCRecognizer.getMSCRecognizer(context);
	}

	public void start(MSCRecognizer.IMSCRecognizerListener listener, Bundle nlpStates, int talkId) {
		Log.d(TAG, "start talkId=" + talkId);
		// Any earlier recording is stopped first; its pending posts are then dropped because
		// mRecordThread no longer points to it.
		stopRecord();
		// Cleared so that commit takes effect again for the new talk.
		mCommit = false;
		mListener = listener;
		mMscRecognizer.start(listener, nlpStates, talkId);
		mRecordThread = new RecordThread();
		mRecordThread.start();
	}

	public void setVadEnable(boolean enable) {
		Log.d(TAG, "setVadEnable " + enable);
		mVadEnable = enable;
	}

	/**
	 * Ends the recording and asks for the result of what was recorded.
	 */
	public void commit() {
		// Returns early when nothing is recording or the recording was already committed, so a
		// voice-activity commit and a manual commit cannot both stop listening.
		if (mRecordThread == null || mCommit) {
			return;
		}
		Log.d(TAG, "commit");
		mCommit = true;
		stopRecord();
		mMscRecognizer.stopListening();
		// Called on the caller's thread; when the commit comes from voice activity, that is the
		// main thread.
		mListener.onEndOfSpeech();
	}

	public void cancel() {
		Log.d(TAG, "cancel");
		stopRecord();
		mMscRecognizer.cancel();
	}

	/**
	 * This only signals the thread, which finishes its current read, leaves the loop and stops and
	 * releases AudioRecord itself; the method does not wait for it.
	 */
	private void stopRecord() {
		if (mRecordThread != null) {
			mRecordThread.mStop = true;
			mRecordThread = null;
		}
	}

	private static int level(byte[] buf, int len) {
		long sum = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			// Each little-endian 16-bit sample is rebuilt from two bytes: the low byte is masked
			// to 0–255 and the high byte keeps its sign through the shift. Example: bytes 0x10,
			// 0xFF give -240, absolute value 240.
			sum += Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8)));
		}
		// The average absolute amplitude over len/2 samples (the divisor is at least 1) is scaled
		// down by 100 and capped at 30: an average of 1250 gives 12, and 3000 or more gives 30.
		int avg = (int) (sum / Math.max(1, len / 2));
		return Math.min(30, avg / 100);
	}

	private class RecordThread extends Thread {
		volatile boolean mStop = false;

		@Override
		public void run() {
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minSize, BUFFER_SIZE * 4));
			try {
				record.startRecording();
				byte[] buf = new byte[BUFFER_SIZE];
				// begin marks when reading started and is the reference for the no-speech timeout.
				long begin = SystemClock.uptimeMillis();
				long lastSpeech = 0;
				long lastLevel = 0;
				boolean speaking = false;
				while (!mStop) {
					int len = record.read(buf, 0, buf.length);
					// A failed or empty read is skipped, and mStop is checked again after the
					// blocking read, so a stop that arrives during the read drops that block.
					if (len <= 0 || mStop) {
						continue;
					}
					mMscRecognizer.writeAudio(buf, 0, len);
					final int vol = level(buf, len);
					long now = SystemClock.uptimeMillis();
					if (vol >= VAD_SPEECH_LEVEL) {
						lastSpeech = now;
						if (!speaking) {
							speaking = true;
							post(new Runnable() {
								public void run() {
									mListener.onBeginOfSpeech();
								}
							});
						}
					}
					// lastLevel starts at 0, so the first block always posts its level; after
					// that, posts come at least 100 ms apart.
					if (now - lastLevel >= 100) {
						lastLevel = now;
						post(new Runnable() {
							public void run() {
								mListener.onVolume(vol);
							}
						});
					}
					// Example with voice-activity detection on: speech last seen at 2000 ms and a
					// block at 2750 ms gives 750 > 700, so the recording ends; with no speech, the
					// first block more than 4000 ms after begin ends it. With detection off, only
					// mStop ends the loop.
					if (mVadEnable && ((speaking && now - lastSpeech > VAD_TAIL)
							|| (!speaking && now - begin > VAD_TIMEOUT))) {
						Log.d(TAG, "vad end, speech=" + speaking);
						post(new Runnable() {
							public void run() {
								// Runs on the main thread and, because post checks that this
								// recording is still current, is skipped if start or cancel
								// replaced it in the meantime.
								commit();
							}
						});
						break;
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "record error " + e.getMessage());
			} finally {
				try {
					// stop can throw when recording never started; the exception is swallowed so
					// that release still runs.
					record.stop();
				} catch (Exception e) {
				}
				record.release();
			}
		}

		/**
		 * Runs r on the main thread if this recording is still the current one.
		 */
		private void post(final Runnable r) {
			mHandler.post(new Runnable() {
				public void run() {
					// An identity comparison made on the main thread, against whatever recording
					// start or stopRecord last set.
					if (mRecordThread == RecordThread.this) {
						r.run();
					}
				}
			});
		}
	}
}
