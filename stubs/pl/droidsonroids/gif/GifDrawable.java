// Stand-in for pl.droidsonroids.gif.GifDrawable: plays a GIF (android.graphics.Movie, else its first frame) with the file's timing and loop count.
package pl.droidsonroids.gif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class GifDrawable extends Drawable implements Animatable, Runnable {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** Frame ticks run on the main thread from the start, shown or not, so the loop count and listeners keep time. */
	private final Handler ticks = new Handler(Looper.getMainLooper());
	private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
	/** Frame delays in ms, as the file gives them. */
	private final List<Integer> delays = new ArrayList<Integer>();
	private final int width, height;
	private final int duration;
	private Movie movie;
	private Bitmap frame;
	/** 0 plays for ever. */
	private int loopCount;
	private int loop;
	private long startTime;
	private boolean running;

	public GifDrawable(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F') throw new IOException("Not a GIF");
		width = u16(bytes, 6);
		height = u16(bytes, 8);
		parse(bytes);
		int d = 0;
		for (int x : delays) d += x;
		duration = d;
		try {
			movie = Movie.decodeByteArray(bytes, 0, bytes.length);
		} catch (Throwable e) {
			movie = null;// no native Movie decoder on this host
		}
		if (movie == null || movie.width() <= 0) {
			movie = null;
			frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (frame == null) throw new IOException("GIF cannot be decoded");
		}
		start();
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
	}

	/** Walks the blocks: frame delays from graphic control extensions, the loop count from the NETSCAPE2.0 extension. */
	private void parse(byte[] b) throws IOException {
		int i = 13, delay = 100;
		if ((b[10] & 0x80) != 0) i += 3 << ((b[10] & 7) + 1);
		try {
			while (i < b.length) {
				int block = b[i++] & 0xff;
				if (block == 0x3b) break;
				if (block == 0x21) {
					int label = b[i++] & 0xff;
					if (label == 0xf9) delay = Math.max(20, u16(b, i + 2) * 10);
					if (label == 0xff && new String(b, i + 1, 11, "ISO-8859-1").equals("NETSCAPE2.0")) loopCount = u16(b, i + 14);
					i = skipSubBlocks(b, i);
				} else if (block == 0x2c) {
					int packed = b[i + 8] & 0xff;
					i += 9;
					if ((packed & 0x80) != 0) i += 3 << ((packed & 7) + 1);
					i = skipSubBlocks(b, i + 1);
					delays.add(delay);
					delay = 100;
				} else throw new IOException("Bad GIF block " + block);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			if (delays.isEmpty()) throw new IOException("Truncated GIF");
		}
		if (delays.isEmpty()) throw new IOException("GIF has no frame");
	}

	private static int skipSubBlocks(byte[] b, int i) {
		while ((b[i] & 0xff) != 0) i += (b[i] & 0xff) + 1;
		return i + 1;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public void addAnimationListener(AnimationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void start() {
		if (running) return;
		running = true;
		startTime = SystemClock.uptimeMillis();
		loop = 0;
		ticks.postAtTime(this, startTime + delays.get(0));
	}

	@Override
	public void stop() {
		running = false;
		ticks.removeCallbacks(this);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	public void recycle() {
		stop();
		if (frame != null) frame.recycle();
		frame = null;
		movie = null;
	}

	/** Position within the current loop, in ms. */
	private int position() {
		return (int) ((SystemClock.uptimeMillis() - startTime) - (long) loop * duration);
	}

	/** Frame tick: ends a loop (telling the listeners) when its time is up, stops after the last one, else waits for the next frame. */
	@Override
	public void run() {
		if (!running) return;
		if (position() >= duration) {
			loop++;
			for (AnimationListener l : new ArrayList<AnimationListener>(listeners)) l.onAnimationCompleted(loop - 1);
			if (loopCount != 0 && loop >= loopCount) {
				running = false;
				return;
			}
		}
		int t = 0, pos = position();
		for (int d : delays) if ((t += d) > pos) break;
		invalidateSelf();
		ticks.postAtTime(this, startTime + (long) loop * duration + t);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		if (movie != null) {
			int save = canvas.save();
			canvas.translate(r.left, r.top);
			canvas.scale(r.width() / (float) movie.width(), r.height() / (float) movie.height());
			movie.setTime(running ? Math.max(0, Math.min(duration - 1, position())) : loop > 0 ? duration - 1 : 0);
			movie.draw(canvas, 0, 0, paint);
			canvas.restoreToCount(save);
		} else if (frame != null) canvas.drawBitmap(frame, null, r, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
