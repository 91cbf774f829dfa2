/*
 * Inflates a fixed dialpad layout into this frame and turns clicks on its twelve key buttons into
 * OnDialKeyListener callbacks, looking each button id up in a static table of tone index and key
 * code. Both applyTheme variants restyle the same buttons from a skin suffix read from
 * preferences: one goes through a Theme object, the other looks drawables up by name in the app's
 * own resources and also picks a background for the dialpad row. Every loop over the buttons walks
 * DIGITS_BTNS' key set, so that map defines which views count as keys.
 */
package com.belvarex.plugin.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TableRow;

import com.belvarex.plugin.R;
import com.belvarex.plugin.utils.Log;
import com.belvarex.plugin.utils.PreferencesWrapper;
import com.belvarex.plugin.utils.Theme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Dialpad extends FrameLayout implements View.OnClickListener {

	private static final String THIS_FILE = "Dialpad";

	/**
	 * Maps each key button id to {tone index, KeyEvent key code}; star is 10 and pound 11. A new
	 * key needs an entry here, and one in DIGITS_NAMES to be themed.
	 */
	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, int[]> DIGITS_BTNS = new HashMap<Integer, int[]>();
	static {
		DIGITS_BTNS.put(R.id.button0, new int[] { 0, KeyEvent.KEYCODE_0 });
		DIGITS_BTNS.put(R.id.button1, new int[] { 1, KeyEvent.KEYCODE_1 });
		DIGITS_BTNS.put(R.id.button2, new int[] { 2, KeyEvent.KEYCODE_2 });
		DIGITS_BTNS.put(R.id.button3, new int[] { 3, KeyEvent.KEYCODE_3 });
		DIGITS_BTNS.put(R.id.button4, new int[] { 4, KeyEvent.KEYCODE_4 });
		DIGITS_BTNS.put(R.id.button5, new int[] { 5, KeyEvent.KEYCODE_5 });
		DIGITS_BTNS.put(R.id.button6, new int[] { 6, KeyEvent.KEYCODE_6 });
		DIGITS_BTNS.put(R.id.button7, new int[] { 7, KeyEvent.KEYCODE_7 });
		DIGITS_BTNS.put(R.id.button8, new int[] { 8, KeyEvent.KEYCODE_8 });
		DIGITS_BTNS.put(R.id.button9, new int[] { 9, KeyEvent.KEYCODE_9 });
		DIGITS_BTNS.put(R.id.buttonstar, new int[] { 10, KeyEvent.KEYCODE_STAR });
		DIGITS_BTNS.put(R.id.buttonpound, new int[] { 11, KeyEvent.KEYCODE_POUND });
	}

	/**
	 * Name part used to build each key's drawable name, e.g. button5 with skin "_ocean" gives
	 * "dial_num_5_ocean".
	 */
	private static final SparseArray<String> DIGITS_NAMES = new SparseArray<String>();
	static {
		DIGITS_NAMES.put(R.id.button0, "0");
		DIGITS_NAMES.put(R.id.button1, "1");
		DIGITS_NAMES.put(R.id.button2, "2");
		DIGITS_NAMES.put(R.id.button3, "3");
		DIGITS_NAMES.put(R.id.button4, "4");
		DIGITS_NAMES.put(R.id.button5, "5");
		DIGITS_NAMES.put(R.id.button6, "6");
		DIGITS_NAMES.put(R.id.button7, "7");
		DIGITS_NAMES.put(R.id.button8, "8");
		DIGITS_NAMES.put(R.id.button9, "9");
		DIGITS_NAMES.put(R.id.buttonpound, "pound");
		DIGITS_NAMES.put(R.id.buttonstar, "star");
	}

	// gesture
	private GestureDetector gestureDetector;
	
	//themes
	private TableRow passwordRow, row_dialpad;
	private Resources remoteRes;
	private PreferencesWrapper prefs;
	/**
	 * Kept so the no-argument applyTheme can reach this context's resources and package name.
	 */
	private Context context;

	public Dialpad(Context context) {
		super(context);
		this.context = context;
		prefs = new PreferencesWrapper(context);
		initLayout(context);
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prefs = new PreferencesWrapper(context);
		initLayout(context);
	}

	/**
	 * attachToRoot is true, so the layout's views become children of this frame and the
	 * findViewById calls below search them; the row fields stay null if the layout lacks those
	 * ids.
	 */
	private void initLayout(Context context) {
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		setPasswordRow((TableRow) findViewById(R.id.mPassWordView_row));
		row_dialpad = (TableRow) findViewById(R.id.row_dialpad);
		
	}

	/**
	 * Passes the flag only to the key buttons; super is not called, so the frame's own clickable
	 * state is unchanged.
	 */
	@Override
	public void setClickable(boolean clickable){
		Iterator<Integer> iterator = DIGITS_BTNS.keySet().iterator();
		while(iterator.hasNext()) {
			int buttonId = iterator.next();
			ImageButton btn = (ImageButton) findViewById(buttonId);
			if (btn != null) {
				btn.setClickable(clickable);
			}
		}
	}
	
	/**
	 * Click listeners are attached only here, which runs when the Dialpad itself is inflated from
	 * XML; a Dialpad built in code through its constructors gets its children from initLayout but
	 * no listeners from this method.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Iterator<Integer> iterator = DIGITS_BTNS.keySet().iterator();
		while (iterator.hasNext()) {
			int buttonId = iterator.next();
			ImageButton btn = (ImageButton) findViewById(buttonId);
			if (btn != null)
				btn.setOnClickListener(this);
		}
	}

	private OnDialKeyListener onDialKeyListener;

	public void setOnDialKeyListener(OnDialKeyListener listerner) {
		onDialKeyListener = listerner;
	}

	/**
	 * Does nothing without a listener or for a view id not in DIGITS_BTNS. The key code is passed
	 * first and the tone index second, e.g. button7 gives onTrigger(KEYCODE_7, 7).
	 */
	private void dispatchDialKeyEvent(int id) {
		if (onDialKeyListener != null && DIGITS_BTNS.containsKey(id)) {
			int datas[] = DIGITS_BTNS.get(id);
			onDialKeyListener.onTrigger(datas[1], datas[0]);
		}
	}

	@Override
	public void onClick(View v) {
		dispatchDialKeyEvent(v.getId());
	}

	//dialpad skin use preferences plus remote res
	public void applyTheme(Theme t) {
		// For each key, applies the "btn_dial" state-list background, an image from the Theme
		// drawable named "dial_num_<name><skin>" when one is found, and the "dialpad_btn_margin"
		// margin.
		Iterator<Integer> iterator = DIGITS_BTNS.keySet().iterator();
		while (iterator.hasNext()) {
			int btnId = iterator.next();
			ImageButton b = (ImageButton) findViewById(btnId);
			t.applyBackgroundStateListDrawable(b, "btn_dial");
			String skin = prefs.getPreferenceStringValue("default_dialpad_skin");
			String dr_str = "dial_num_"+DIGITS_NAMES.get(btnId)+skin;
			Log.e("Dialpad", dr_str);
			Drawable src = t.getDrawableResource(dr_str.toString());//方法在Theme中
			if (src != null) {
				b.setImageDrawable(src);
			}
			t.applyLayoutMargin(b, "dialpad_btn_margin");
		}
	}
	//same as applyTheme use remote res
	public void applyTheme(){
		// getIdentifier returns 0 when this package has no drawable of that name, and the button
		// then keeps its current background.
		remoteRes = context.getResources();
		String skin = prefs.getPreferenceStringValue("default_dialpad_skin");
		Iterator<Integer> iterator = DIGITS_BTNS.keySet().iterator();
		while(iterator.hasNext()){
			int btnId =  iterator.next();
			ImageButton b = (ImageButton) findViewById(btnId);
			//get skined drawable from remote res
			String dr_str = "dial_num_"+DIGITS_NAMES.get(btnId)+skin ;
			int id = remoteRes.getIdentifier(dr_str, "drawable", context.getPackageName());
			if (id != 0) {
				b.setBackgroundResource(id);
			}
		}
		// Exact suffix match picks the row background; any other value gets plain white.
		if(skin.equals("_money")){
			row_dialpad.setBackgroundResource(R.drawable.keyboard_bg);
		}else if(skin.equals("_golden")){
			row_dialpad.setBackgroundResource(R.drawable.golden_keyboard_bg);
		}else if(skin.equals("_ocean")){
			row_dialpad.setBackgroundResource(R.drawable.ocean_keyboard_bg);
		}else if(skin.equals("_cheese")){
			row_dialpad.setBackgroundResource(R.drawable.cheese_keyboard_bg);
		}else if(skin.equals("_cruel")){
			row_dialpad.setBackgroundResource(R.drawable.cruel_keyboard_bg);
		}else{
			//default background
			row_dialpad.setBackgroundColor(Color.WHITE);
		}
	}

	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int dialTone);
	}

	/**
	 * The detector is only stored and returned; nothing in this class passes touch events to it.
	 */
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}
	public interface changePage{
		void changePape();
	}
	public TableRow getPasswordRow() {
		return passwordRow;
	}

	public void setPasswordRow(TableRow passwordRow) {
		this.passwordRow = passwordRow;
	}

	public TableRow getRow_dialpad() {
		return row_dialpad;
	}

	public void setRow_dialpad(TableRow row_dialpad) {
		this.row_dialpad = row_dialpad;
	}
}
