/*
 * Drives a dial pad screen: presses from the Dialpad widget and key events on the root view are
 * replayed as key events on a digits field, whose text watcher shows or hides the text row and
 * resizes the text. A call is placed either from the typed digits or from a drawn gesture pattern
 * that is looked up in the local database to find a contact's number, and both paths hand the
 * number to the hosting SipHome activity. A long press on the pad swaps the number rows for the
 * pattern pad. The whole view slides vertically by the pad height to show or hide, and the touch
 * flag is set to match. The isDigit flag is read from preferences in onCreate and kept across
 * state saves; it chooses between numeric mode, with phone number formatting, and free text mode.
 */
package com.belvarex.plugin.ui.dialpad;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.api.SipUri;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.ui.Base_fragment;
import com.belvarex.plugin.ui.Base_fragmentactivity;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.beans.Bean_extension_phones;
import com.belvarex.plugin.ui.contacts.Activity_createContacts;
import com.belvarex.plugin.ui.gesture.widgets.LocusPassWordView;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.DialingFeedback;
import com.belvarex.plugin.utils.Log;
import com.belvarex.plugin.utils.PreferencesWrapper;
import com.belvarex.plugin.utils.Theme;
import com.belvarex.plugin.widgets.Dialpad;

public class DialerFragment extends Base_fragment implements View.OnClickListener, View.OnLongClickListener,
        Dialpad.OnDialKeyListener, TextWatcher, View.OnKeyListener, LocusPassWordView.OnCompleteListener,
        GestureDetector.OnGestureListener, View.OnTouchListener {

    protected static final int PICKUP_PHONE = 0;
    private static final String THIS_FILE = "DialerFragment";
    /**
     * Bundle key under which onSaveInstanceState stores isDigit and onCreateView reads it back.
     */
    private static final String TEXT_MODE_KEY = "text_mode";

    private LocusPassWordView mPassWordView;
    private DigitsEditText digits;
    private Dialpad dialPad;
    private DialingFeedback dialFeedback;
    private View view;
    /**
     * Cached pad height, refreshed from the rl_dialpad child on each getDailerViewHeight call
     * while view exists; otherwise the last value, initially 0, is returned.
     */
    private int dailerViewHeight;

    private PreferencesWrapper prefsWrapper;
    /**
     * Number to show once the field exists, filled from the "tel" argument or by setTextFieldValue
     * before onCreateView runs.
     */
    private String initText = null;
    /**
     * True for numeric mode and false for text mode; it stays null until onCreate, so
     * setTextDialing treats a first call as a change.
     */
    private Boolean isDigit = null;
    
    private RelativeLayout textRL;
    private ImageButton save_num_btn;
    
    /**
     * Callback run after each edit with the digits field itself, so the listener can read its
     * current text.
     */
    public interface textChanged {
        void onTextChanged(DigitsEditText didits);
    }

    private textChanged mchanged;

    public void setOnTextChange(textChanged textChanged) {
        mchanged = textChanged;
    }

    /**
     * Buttons that get a long-click listener in initButtons; only button0 has a long-press action
     * in onLongClick.
     */
    private final int[] buttonsToLongAttach = new int[] {
            R.id.button0, R.id.button1
    };

    /**
     * Formatter attached to the field only while in numeric mode.
     */
    private PhoneNumberFormattingTextWatcher digitFormater;

    public class CallRowInfosDia {
        String name;
        String number;
        String headurl;
        long callId;
        int position;
    }

    public class holderCalllogDia {
        public TextView numTv;
        public ImageView headView;
        public TextView nameTV;
        public ImageView typeView;
        public TextView dateTv;
        public TextView missedCall;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        digitFormater = new PhoneNumberFormattingTextWatcher();
        prefsWrapper = new PreferencesWrapper(getActivity());

        // The null check keeps a mode already set, for example by setTextDialing before onCreate.
        // The preference names text mode, so its value is negated.
        if (isDigit == null) {
            isDigit = !prefsWrapper.getPreferenceBooleanValue("start_with_text_dialer");
        }
    }

    /**
     * Slides the view from pad height below its rest position up to 0 over 600 ms, then makes
     * onTouch report touches as consumed again.
     */
    public void showAnimator() {
        int dh = getDailerViewHeight();
        ObjectAnimator animatorYtrs = ObjectAnimator.ofFloat(view, "translationY", dh, 0);
        animatorYtrs.setDuration(600);
        animatorYtrs.start();
        setIsTouchable(true);
    }

    public void hideAnimator() {
     
    	// Clearing the text first means the row is hidden and the field empty before the view
    	// slides down by the pad height and touches stop being consumed.
    	if(textRL.isShown()){
    		textRL.setVisibility(View.INVISIBLE);
        	digits.setText("");
    	}

        int dh = getDailerViewHeight();
        ObjectAnimator animatorYtrs = ObjectAnimator.ofFloat(view, "translationY", 0, dh);
        animatorYtrs.setDuration(600);
        animatorYtrs.start();
        setIsTouchable(false);
    }
    
    /**
     * Height is read at call time, so before layout it may be 0, which gives an animation with no
     * travel.
     */
    public int getDailerViewHeight() {
        if (view != null) {
            dailerViewHeight = view.findViewById(R.id.rl_dialpad).getHeight();
        }
        return dailerViewHeight;
    }
    public Dialpad getDialPad(){
    	return dialPad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialer_digit, container, false);
        digits = (DigitsEditText) view.findViewById(R.id.digitsText);
        
        // A "tel" argument pre-fills the field further down, after the mode has been applied.
        Bundle args = getArguments();
        if (args != null && args.containsKey("tel")) {
            initText = args.getString("tel");
        }
        dialPad = (Dialpad) view.findViewById(R.id.dialPad);
        dialPad.setOnTouchListener(this);
        mPassWordView = (LocusPassWordView) view.findViewById(R.id.mPassWordView);
        mPassWordView.setOnCompleteListener(this);
        textRL = (RelativeLayout) view.findViewById(R.id.text_rl);
        textRL.setOnTouchListener(this);
        save_num_btn = (ImageButton) view.findViewById(R.id.save_num);
        save_num_btn.setOnClickListener(this);
        // Restore text mode
        if (savedInstanceState != null) {
            // A saved mode overrides the one derived from preferences, and the current value is
            // the default when the key is absent.
            isDigit = savedInstanceState.getBoolean(TEXT_MODE_KEY, isDigit);
        }

        digits.setOnEditorActionListener(keyboardActionListener);// Handle
                                                                 // keyboard
                                                                 // action

        dialPad.setOnDialKeyListener(this);

        // Gestures on the pad reach this fragment's GestureDetector callbacks, where only a long
        // press acts, by toggling the pattern pad.
        GestureDetector gestureDetector = new GestureDetector(getActivity(), this);
        dialPad.setGestureDetector(gestureDetector);

        initButtons(view);
        // Forcing the refresh applies the mode even though isDigit already matches. In numeric
        // mode this clears the text and attaches the formatter, which is why initText is set only
        // afterwards.
        setTextDialing(!isDigit, true);

        if (initText != null) {
            digits.setText(initText);
            // Puts the cursor after the last character.
            digits.setSelection(initText.length());
        }
        applyTheme(view);
        view.setOnKeyListener(this);
        return view;
    }

    /**
     * Builds a csip scheme URI from the canonical SIP contact for the number and starts an
     * ACTION_CALL activity in a new task. A null or empty number does nothing, and acc_id is added
     * only when an account id is given.
     */
    public void placeCall(String phoneNumber, Long accId) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent it = new Intent(Intent.ACTION_CALL);
            it.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(phoneNumber, false)));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (accId != null) {
                it.putExtra("acc_id", accId);
            }
            this.getActivity().startActivity(it);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // dialPad is null before onCreateView runs, so the theme refresh is skipped then.
        if (dialPad != null) {
            dialPad.applyTheme();
        }
        Log.e(THIS_FILE, "setLastCallLogView");
    }

    /**
     * Applies the current theme to the dial pad
     */
    private void applyTheme(View v) {
        Log.e(THIS_FILE, "2");
        Theme theme = Theme.getCurrentTheme(getActivity());
        Log.e(THIS_FILE, "3");
        // Without a current theme, the pad keeps its present look.
        if (theme != null) {
            Log.e(THIS_FILE, "4");
            dialPad.applyTheme(theme);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Feedback is created once and reused across attaches; resume and pause pair with onAttach
        // and onDetach.
        if (dialFeedback == null) {
            dialFeedback = new DialingFeedback(getActivity(), false);
        }
        dialFeedback.resume();
    }

    @Override
    public void onDetach() {
        dialFeedback.pause();
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persist text mode
        outState.putBoolean(TEXT_MODE_KEY, isDigit);
        super.onSaveInstanceState(outState);
    }

    /**
     * Attach listener controller to buttons
     * 
     * @param v view container
     */
    private void attachButtonListener(View v, int id, boolean longAttach) {
        // Missing ids are logged and skipped rather than failing.
        ImageButton bt = ((ImageButton) v.findViewById(id));
        if (bt == null) {
            Log.w(THIS_FILE, "Not found button " + id);
            return;
        }
        if (longAttach) {
            bt.setOnLongClickListener((android.view.View.OnLongClickListener) this);
        } else {
            bt.setOnClickListener((android.view.View.OnClickListener) this);
        }
    }

    private void initButtons(View v) {
        // Attach listener to long clicked buttons
        for (int buttonToLongAttach : buttonsToLongAttach) {
            attachButtonListener(v, buttonToLongAttach, true);
        }
        digits.setOnClickListener(this);

        // Attach key listener and text watcher
        digits.setKeyListener(DialerKeyListener.getInstance());
        digits.addTextChangedListener(this);
        // The cursor stays hidden until the field is tapped with text in it. The afterTextChanged
        // call below then makes the row visibility match the starting text.
        digits.setCursorVisible(false);

        // Change buttons according text
        afterTextChanged(digits.getText());
    }

    /**
     * Synthesizes a key-down so the field inserts or deletes exactly as if the key had been typed,
     * through the same key listener and watchers.
     */
    private void keyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digits.onKeyDown(keyCode, event);
    }

    /* Callback implementations */

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.digitsText:
                // Tapping an empty field leaves the cursor hidden.
                if (digits.length() != 0) {
                    digits.setCursorVisible(true);
                }
                break;
            case R.id.save_num:
                // The contact creation screen gets tag value 1 and the typed number after
                // Common.filterUnNumber has processed it.
                Intent it = new Intent(getActivity(),Activity_createContacts.class);
                it.putExtra(Activity_createContacts.VALUE_CONTACTS_TAG, 1);
                it.putExtra("phone_number", Common.filterUnNumber(digits.getText().toString()));
                startActivity(it);
                 
                break;
            default:
        }

    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on 0 types a plus sign with haptic feedback. Other views return false, so
        // normal click handling continues.
        if (view.getId() == R.id.button0) {
            dialFeedback.hapticFeedback();
            keyPressed(KeyEvent.KEYCODE_PLUS);
            return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable input) {
        // Runs after every edit, including setText and clear calls made in code. Non-empty text
        // resizes and shows the text row. Empty text hides it and, in numeric mode, hides the
        // cursor.
        boolean unNullDigits = digits.length() != 0;
        if (unNullDigits) {
            TextSizeChange();
            textRL.setVisibility(View.VISIBLE);
        } else {
            textRL.setVisibility(View.INVISIBLE);
            if (isDigit) {
                digits.setCursorVisible(false);
            }
        }

        if (mchanged != null) {
            mchanged.onTextChanged(digits);
        }
    }

    private void TextSizeChange() {

        // Chooses a size from the line count. One line uses the dimen size, and two or more use it
        // minus 7 px; 0 lines, as before layout, changes nothing. Each comparison avoids a
        // redundant setTextSize call. For example, a 40 px dimen gives a wrapped number 33 px.
        final int lines = digits.getLineCount();
        float textSize = digits.getTextSize();
        Log.e(THIS_FILE, "lines:" + lines + ",size:" + textSize);
        switch (lines) {
            case 0:
                break;
            case 1:
                if (textSize != (getResources().getDimension(R.dimen.dialpad_digits_text_size))) {
                    digits.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.dialpad_digits_text_size));
                }
                break;
            default:
                // Multi-line input uses a smaller text size
                if (textSize != (getResources().getDimension(R.dimen.dialpad_digits_text_size) - 7))
                    digits.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.dialpad_digits_text_size) - 7);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing
    }

    /**
     * Launch outgoing call
     */
    public void placeCall() {
        // Requires the host activity to be SipHome.
        if (!TextUtils.isEmpty(digits.getText().toString())) {
            // Spaces, such as those the formatter inserts, are removed: "12 34 56" is dialed as
            // "123456". A number containing * or # is rejected with a toast. Otherwise it goes to
            // SipHome with no contact id and the field is cleared.
            String toCall = digits.getText().toString().replace(" ", "");
            if (!TextUtils.isEmpty(toCall) && toCall.indexOf("*") == -1 && toCall.indexOf("#") == -1) {
                ((SipHome) getActivity()).placeCallAgora(toCall, null);
                digits.setText("");
            } else {
                showToast("请输入正确的号码！");
            }
        }
    }

    // Keyboard "go" action places the call
    private TextView.OnEditorActionListener keyboardActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the GO action is consumed; other actions return false so default handling runs.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                placeCall();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Switch dialpad mode
     * 
     * @param textDialing is text dialing mode
     */
    public void setTextDialing(boolean textDialing) {
        Log.d(THIS_FILE, "Switch to mode " + textDialing);
        setTextDialing(textDialing, false);
    }

    /**
     * Same as setTextDialing(boolean) but can force refresh if have to
     * 
     * @param textDialing
     * @param forceRefresh
     */
    public void setTextDialing(boolean textDialing, boolean forceRefresh) {
        // Returns early when the mode already matches, unless forced. The comparison unboxes
        // isDigit, so the null check must come first.
        if (!forceRefresh && isDigit != null && isDigit == !textDialing) {
            return;
        }

        isDigit = !textDialing;

        // Apply mode
        if (digits != null) {
            if (isDigit) {
                // Switching to numeric mode clears any text before the formatter is attached.
                digits.getText().clear();
                digits.addTextChangedListener(digitFormater);
            } else {
                digits.removeTextChangedListener(digitFormater);
            }
            // The cursor is visible only in text mode, and the pad is removed from layout (GONE)
            // in text mode.
            digits.setCursorVisible(!isDigit);
            digits.setIsDigit(isDigit, true);
            dialPad.setVisibility(isDigit ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set phone number in text box
     * 
     * @param toCall the phone number to set
     */
    public void setTextFieldValue(CharSequence toCall) {
        // Before onCreateView, the value is stored and applied there. Afterwards, it is set
        // directly and the selection is moved to the end.
        if (digits == null) {
            initText = toCall.toString();
        } else {
            digits.setText(toCall);
            Editable etext = digits.getText();
            Selection.setSelection(etext, etext.length());
        }
    }

    // Dial pad key events
    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // Play the correct dial tone
        dialFeedback.giveFeedback(dialTone);
        // The tone plays before the key is forwarded to the field.
        keyPressed(keyCode);
    }

    /**
     * Forwards key events to the digits field
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Key-ups go to the field's onKeyUp. Other events build a new ACTION_DOWN from the key
        // code alone, and the incoming event's action and meta state are not passed on.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return digits.onKeyUp(keyCode, event);
        }
        KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        return digits.onKeyDown(keyCode, evt);
    }

    public void deleteChar() {
        // Goes through key handling, so it removes the character before the cursor like a typed
        // delete.
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    public void deleteAll() {
        // Clears directly, which still fires afterTextChanged and hides the text row.
        digits.getText().clear();
    }

    /**
     * The argument is ignored. This toggles between the pattern pad and the number rows based on
     * the current visibility of the password row.
     */
    public void togglePatternPad(boolean isView) {
        if (dialPad.getPasswordRow().getVisibility() == View.VISIBLE) {
            disAppearPop();
        } else {
            appearPop();
        }
    }

    /**
     * Reports the same visibility test that togglePatternPad uses to pick a direction.
     */
    public boolean isPatternPadVisible() {
        boolean isView = false;
        if (dialPad.getPasswordRow().getVisibility() == View.VISIBLE) {
            isView = true;
        }
        return isView;
    }

    public void disAppearPop() {
        // Plays the slide-down animation on the whole pad, then swaps back to the number rows. The
        // swap is posted to a Handler so it runs after the end callback has returned.
        Animation Ani = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_disappear_y_down);
        Ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dialPad.getPasswordRow().setVisibility(View.GONE);
                        dialPad.getRow_dialpad().setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Clearing first stops an appear animation that may still be running.
        dialPad.clearAnimation();
        dialPad.startAnimation(Ani);
    }

    public void appearPop() {
        Animation Ani = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_appear_y_down);
        // Rows are swapped before the animation starts, so the pattern pad is shown while it
        // animates in.
        dialPad.getPasswordRow().setVisibility(View.VISIBLE);
        dialPad.getRow_dialpad().setVisibility(View.GONE);
        dialPad.startAnimation(Ani);
    }

    @Override
    public void onComplete(String password) {
        // Touch on the pattern view is disabled before checking. An empty pattern, or one with no
        // stored match, is marked as an error. A match clears the pattern and calls the contact's
        // number, unless that number is empty or contains * or #.
        mPassWordView.disableTouch();
        if (TextUtils.isEmpty(password)) {
            mPassWordView.markError();
        } else {
            Bean_extension_phones be = checkGesture(password);
            if (be == null)
                mPassWordView.markError();
            else {
                mPassWordView.clearPassword();
                if (!TextUtils.isEmpty(be.getPhoneNumber())
                        && be.getPhoneNumber().indexOf("*") == -1
                        && be.getPhoneNumber().indexOf("#") == -1) {
                    ((SipHome) getActivity()).placeCallAgora(be.getPhoneNumber(), be.getContactsId());
                    // The password row is visible while a pattern is drawn, so this hides the
                    // pattern pad.
                    togglePatternPad(false);
                } else {
                    showToast("请输入正确的号码！");
                }

            }
        }
    }

    private Bean_extension_phones checkGesture(String password) {
        String[] columns = {
                "gesture", "contacts_id",
                "phone_number", "phone_type"
        };
        // Matches rows whose gesture column equals the drawn pattern string.
        String condiction = "gesture='" + password + "'";
        Bean_extension_phones be = null;
        Cursor cpCursor = DBManager.getInstance(getActivity()).queryCPCursor(columns, condiction, null, null);
        // With no match, a toast is shown and null is returned. With several matches, only the
        // first row is used.
        if (cpCursor == null || cpCursor.getCount() == 0) {
            ((Base_fragmentactivity) getActivity()).showToast("手势无对应联系人，请重新输入！");
        } else {
            if (cpCursor.moveToFirst() && cpCursor.getCount() > 0) {
                be = new Bean_extension_phones();
                be.setContactsId(cpCursor.getString(cpCursor.getColumnIndex("contacts_id")));
                be.setGesture(cpCursor.getString(cpCursor.getColumnIndex("gesture")));
                be.setPhoneNumber(cpCursor.getString(cpCursor.getColumnIndex("phone_number")));
                be.setPhoneType(cpCursor.getString(cpCursor.getColumnIndex("phone_type")));
            }
            cpCursor.close();
        }

        return be;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls are reported as handled, while downs, single taps and flings are not.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // togglePatternPad ignores its argument and decides from the password row's visibility.
        togglePatternPad(true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Returned from onTouch for both the dial pad and the text row: true reports each touch as
     * consumed by this listener, and false lets the views handle it.
     */
    private Boolean isTouchable = true;

    public void setIsTouchable(Boolean touchable) {
        isTouchable = touchable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return isTouchable;
    }
}
