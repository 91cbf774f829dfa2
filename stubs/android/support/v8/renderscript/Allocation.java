// Stand-in for the RenderScript support library (android.support.v8.renderscript): pixel memory copied from and to a bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	final int width, height;
	final int[] pixels;

	private Allocation(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
		Allocation a = new Allocation(b.getWidth(), b.getHeight());
		b.getPixels(a.pixels, 0, a.width, 0, 0, a.width, a.height);
		return a;
	}

	public void copyTo(Bitmap b) {
		b.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
