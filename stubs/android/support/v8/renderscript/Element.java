// Stand-in for the RenderScript support library (android.support.v8.renderscript): a pixel element type.
package android.support.v8.renderscript;

public class Element {
	/** Bytes per pixel. */
	final int size;

	private Element(int size) {
		this.size = size;
	}

	/** Four unsigned 8-bit channels: an ARGB_8888 pixel. */
	public static Element U8_4(RenderScript rs) {
		return new Element(4);
	}
}
