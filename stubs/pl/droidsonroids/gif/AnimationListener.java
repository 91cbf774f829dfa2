// Stand-in for pl.droidsonroids.gif: hears a GIF's loops end.
package pl.droidsonroids.gif;

public interface AnimationListener {
	void onAnimationCompleted(int loopNumber);
}
