package com.belvarex.plugin.utils.image.animation;

import android.widget.ImageView;

/** Frame animation on an ImageView's background: starts at once and loops through the frames until stopPlay. */
public class SceneAnimation {
	private final ImageView view;
	private final int[] frames;
	private final int duration;
	private int index;
	private boolean playing = true;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (!playing) return;
			view.setBackgroundResource(frames[index]);
			index = (index + 1) % frames.length;
			view.postDelayed(this, duration);
		}
	};

	public SceneAnimation(ImageView view, int[] frames, int duration) {
		this.view = view;
		this.frames = frames;
		this.duration = duration;
		next.run();
	}

	public void stopPlay() {
		playing = false;
		view.removeCallbacks(next);
	}
}
