package com.belvarex.plugin.ui.gesture;

import static com.belvarex.plugin.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.Servers;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.newcall.incall.Activity_outcall;
import com.belvarex.plugin.utils.contacts.Contacts_phone;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Gestures set, changed and cleared on the gesture screens, and gesture dialling on the dial pad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
public class GestureJobsTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Draws the gesture (points 0-8, row by row) across the pad with a finger. */
	private static void draw(View pad, String gesture) {
		float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		for (int i = 0; i <= gesture.length(); i++) {
			int p = gesture.charAt(Math.min(i, gesture.length() - 1)) - '0';
			float x = (pad.getWidth() - 3 * cell) / 2 + cell * (p % 3 + 0.5f);
			float y = (pad.getHeight() - 3 * cell) / 2 + cell * (p / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == gesture.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		idle();
	}

	private static void addPhone(String contactsId, String name, String phone, String gesture) {
		ContentValues v = new ContentValues();
		v.put(Contacts_phone.contacts_id, contactsId);
		v.put(Contacts_phone.display_name, name);
		v.put(Contacts_phone.phone_number, phone);
		v.put(Contacts_phone.gesture, gesture);
		v.put(Contacts_phone.first_word, name.substring(0, 1).toLowerCase());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Contacts_phone.CONTACTS_PHONE_URI_BASE, v);
	}

	private static String gestureOf(String phone) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Contacts_phone.CONTACTS_PHONE_URI_BASE,
				new String[] {"gesture"}, "phone_number=?", new String[] {phone}, null);
		c.moveToFirst();
		String g = c.getString(0);
		c.close();
		return g;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	/** The cell once there: the screens' loaders fill their lists off the main thread. */
	private static View cell(Activity gestures, int position) throws Exception {
		GridView grid = gestures.findViewById(R.id.gesture_gridView);
		until(() -> grid.getChildAt(position) != null);
		return grid.getChildAt(position).findViewById(R.id.gesture_add_list);
	}

	@Test
	public void gestureSetForAContactDialsItFromTheDialPad() throws Exception {
		addPhone("7", "Bob", "13900000031", null);
		addPhone("7", "Bob", "13900000032", null);
		Activity_gesture gestures = open(Activity_gesture.class, new Intent());
		cell(gestures, 0).performClick(); // the "add" cell
		Activity_gesture_edit_Activity editor = open(Activity_gesture_edit_Activity.class, shadowOf(gestures).getNextStartedActivity());
		editor.findViewById(R.id.gesture_add).performClick(); // the contact picker
		Activity picking = editor;
		until(() -> picking.findViewById(R.id.fragment_contactsItem_headimg) != null);
		picking.findViewById(R.id.fragment_contactsItem_headimg).performClick(); // Bob: two numbers without a gesture
		Activity_gesture_phonelist numbers = open(Activity_gesture_phonelist.class, shadowOf(editor).getNextStartedActivity());
		ListView list = numbers.findViewById(R.id.gesture_phonelist_litsview);
		shadowOf(list).performItemClick(1);
		editor = open(Activity_gesture_edit_Activity.class, shadowOf(numbers).getNextStartedActivity());
		draw(editor.findViewById(R.id.mPassWordView), "0124");
		draw(editor.findViewById(R.id.mPassWordView), "0124");
		assertTrue(editor.isFinishing());
		assertEquals("0124", gestureOf("13900000032"));

		SipHome home = open(SipHome.class, new Intent());
		home.findViewById(R.id.layout_bottomMenu_home).performLongClick(); // opens the gesture pad
		idle();
		draw(home.findViewById(R.id.mPassWordView), "0124");
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Activity_outcall.class.getName(), call.getComponent().getClassName());
		assertEquals("13900000032", call.getStringExtra(Activity_outcall.CALL_TAGET_PHONE));
	}

	@Test
	public void gesturesChangeAfterTheOldOneIsDrawnStayUniqueAndClearInEditMode() throws Exception {
		addPhone("8", "Carol", "13900000041", "345");
		addPhone("9", "Dave", "13900000042", "678");
		Activity_gesture gestures = open(Activity_gesture.class, new Intent());
		cell(gestures, 0).performClick();
		Activity_gesture_edit_Activity editor = open(Activity_gesture_edit_Activity.class, shadowOf(gestures).getNextStartedActivity());
		View pad = editor.findViewById(R.id.mPassWordView);
		draw(pad, "012");
		assertEquals("手势不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		idle();
		draw(pad, "345");
		assertEquals("请输入新手势！", ShadowToast.getTextOfLatestToast());
		draw(pad, "678"); // Dave's
		assertEquals("手势已被使用！请重新设计。", ShadowToast.getTextOfLatestToast());
		draw(pad, "036");
		draw(pad, "036");
		assertTrue(editor.isFinishing());
		assertEquals("036", gestureOf("13900000041"));

		gestures.findViewById(R.id.layout_titlebar_edit).performClick();
		idle();
		cell(gestures, 1).performClick();
		gestures.dialog.findViewById(R.id.layout_dialog_btn_submit).performClick();
		idle();
		assertEquals("", gestureOf("13900000042"));
	}
}
