package com.belvarex.plugin.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * The dial pad's key feedback: a DTMF tone when the system's dial-pad tones are on, and a short
 * vibration when haptic feedback is on.
 */
public class DialingFeedback {
	private static final int TONE_MS = 150;
	private static final int[] TONES = { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_P };

	private final Context context;
	private final boolean inCall;
	private ToneGenerator toneGenerator;
	private boolean dialPressTone;
	private boolean dialPressVibrate;

	public DialingFeedback(Context context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
	}

	public void resume() {
		dialPressTone = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		dialPressVibrate = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
		if (dialPressTone && toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF, 80);
			} catch (RuntimeException e) {
				toneGenerator = null;
			}
		}
	}

	public void pause() {
		if (toneGenerator != null)
			toneGenerator.release();
		toneGenerator = null;
	}

	/** tone: 0-9 the digits, 10 star, 11 pound. */
	public void giveFeedback(int tone) {
		if (dialPressTone && toneGenerator != null && tone >= 0 && tone < TONES.length)
			toneGenerator.startTone(TONES[tone], TONE_MS);
		hapticFeedback();
	}

	public void hapticFeedback() {
		if (!dialPressVibrate)
			return;
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null)
			v.vibrate(30);
	}
}
