package com.belvarex.plugin.widgets;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.view.MotionEvent;
import android.view.View;

import com.belvarex.plugin.ui.gesture.widgets.LocusPassWordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The touch rules that contacts' A-Z index and gesture dialling rest on. */
@RunWith(RobolectricTestRunner.class)
public class TouchWidgetsTest {

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void indexStripReportsTheLetterUnderTheFingerOnceAndTheLift() {
		final List<String> heard = new ArrayList<String>();
		AToZSlideView strip = new AToZSlideView(RuntimeEnvironment.getApplication(), null);
		strip.layout(0, 0, 20, 270);// 27 letters, 10 px each
		strip.setOnTouchingLetterChangedListener(new AToZSlideView.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String s) {
				heard.add(s);
			}

			public void onTouchingLetterUp() {
				heard.add("up");
			}
		});
		touch(strip, MotionEvent.ACTION_DOWN, 5, 5);
		touch(strip, MotionEvent.ACTION_MOVE, 5, 8);
		touch(strip, MotionEvent.ACTION_MOVE, 5, 15);
		touch(strip, MotionEvent.ACTION_MOVE, 5, 400);
		touch(strip, MotionEvent.ACTION_UP, 5, 400);
		assertEquals("[#, A, Z, up]", heard.toString());
	}

	@Test
	public void gesturePadGivesTheTouchedPointsInOrderOnlyWhileEnabled() {
		final List<String> heard = new ArrayList<String>();
		LocusPassWordView pad = new LocusPassWordView(RuntimeEnvironment.getApplication(), null);
		pad.layout(0, 0, 300, 300);// point centres at 50, 150, 250
		pad.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			public void onComplete(String password) {
				heard.add(password);
			}
		});
		touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, MotionEvent.ACTION_MOVE, 100, 50);// between points: none
		touch(pad, MotionEvent.ACTION_MOVE, 150, 50);
		touch(pad, MotionEvent.ACTION_MOVE, 150, 150);
		touch(pad, MotionEvent.ACTION_MOVE, 50, 50);// already used
		touch(pad, MotionEvent.ACTION_MOVE, 250, 250);
		touch(pad, MotionEvent.ACTION_UP, 250, 250);
		pad.disableTouch();
		touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
		touch(pad, MotionEvent.ACTION_UP, 50, 50);
		pad.clearPassword();
		touch(pad, MotionEvent.ACTION_DOWN, 250, 50);
		touch(pad, MotionEvent.ACTION_UP, 250, 50);
		assertEquals("[0148, 2]", heard.toString());
	}
}
