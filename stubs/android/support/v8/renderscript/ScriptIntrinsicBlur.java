// Stand-in for the RenderScript support library (android.support.v8.renderscript): Gaussian blur computed in Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private float radius = 5f;
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		if (e.size != 4) throw new IllegalArgumentException("Unsupported element type");
		return new ScriptIntrinsicBlur();
	}

	/** The radius in pixels, 0 < radius <= 25. */
	public void setRadius(float radius) {
		if (radius <= 0 || radius > 25) throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
		this.radius = radius;
	}

	public void setInput(Allocation in) {
		input = in;
	}

	/** Blurs the input into out (same size): a separable Gaussian of sigma radius/3 over each ARGB channel, edges clamped. */
	public void forEach(Allocation out) {
		if (input == null || input.width != out.width || input.height != out.height) throw new IllegalArgumentException("Input and output sizes differ");
		int r = (int) Math.ceil(radius), w = out.width, h = out.height;
		float sigma = radius / 3f;
		float[] k = new float[2 * r + 1];
		float sum = 0;
		for (int i = -r; i <= r; i++) sum += k[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
		for (int i = 0; i < k.length; i++) k[i] /= sum;
		int[] tmp = new int[w * h];
		pass(input.pixels, tmp, w, h, k, r, 1, w);
		pass(tmp, out.pixels, h, w, k, r, w, 1);
	}

	/** One direction: lines of length len (step apart), count lines (stride apart). */
	private static void pass(int[] src, int[] dst, int len, int count, float[] k, int r, int step, int stride) {
		for (int line = 0; line < count; line++) {
			int base = line * stride;
			for (int x = 0; x < len; x++) {
				float a = 0, rd = 0, g = 0, b = 0;
				for (int i = -r; i <= r; i++) {
					int p = src[base + Math.min(len - 1, Math.max(0, x + i)) * step];
					float f = k[i + r];
					a += f * (p >>> 24);
					rd += f * ((p >> 16) & 0xff);
					g += f * ((p >> 8) & 0xff);
					b += f * (p & 0xff);
				}
				dst[base + x * step] = Math.round(a) << 24 | Math.round(rd) << 16 | Math.round(g) << 8 | Math.round(b);
			}
		}
	}
}
