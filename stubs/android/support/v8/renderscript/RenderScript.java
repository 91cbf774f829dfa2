// Stand-in for the RenderScript support library (android.support.v8.renderscript): a context; scripts run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	boolean destroyed;

	public static RenderScript create(Context ctx) {
		return new RenderScript();
	}

	public void destroy() {
		destroyed = true;
	}
}
