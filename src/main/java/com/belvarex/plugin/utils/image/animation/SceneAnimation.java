package com.belvarex.plugin.utils.image.animation;

import android.widget.ImageView;

/**
 * Loops a frame animation on an ImageView's background, one resource every frameDuration
 * milliseconds, from construction until stopPlay.
 */
public class SceneAnimation {
	private final ImageView view;
	private final int[] frames;
	private final int frameDuration;
	private boolean playing = true;

	public SceneAnimation(ImageView view, int[] frames, int frameDuration) {
		this.view = view;
		this.frames = frames;
		this.frameDuration = frameDuration;
		play(0);
	}

	private void play(final int frame) {
		if (!playing) {
			return;
		}
		view.setBackgroundResource(frames[frame]);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				play((frame + 1) % frames.length);
			}
		}, frameDuration);
	}

	public void stopPlay() {
		playing = false;
	}
}
