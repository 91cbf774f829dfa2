/*
 * Popup window with three action buttons and a cancel button, inflated from item_popupwindows and
 * as wide as its parent. Click listeners for buttons 1, 2 and 4 come from the constructor or the
 * setters. The cancel button and the parent layout route to onClick, which plays a slide-down
 * animation and dismisses the window once that animation ends. appearPop replays the entry
 * animation and makes the inner panel visible again. It does not show the window itself, so the
 * caller shows the window and then calls appearPop.
 */
package com.belvarex.plugin.ui.persettings.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.belvarex.plugin.R;

public class My_pop extends PopupWindow implements View.OnClickListener {
    private Button bt1, bt2, bt3, bt4;
    private LinearLayout ll_popup;
    //poplayout对应的主界面
    private Context context;
    private View.OnClickListener ocl1=null, ocl2=null, ocl4=null;
    private View.OnLongClickListener olcl1=null, olcl2=null, olcl4=null;

    public My_pop(Context mContext) {
        super(mContext);
        context = mContext;
        setView();
    }

    /**
     * Uses PopupWindow's no-argument constructor; the listeners are stored before setView so that
     * setView attaches them to the buttons.
     */
    public My_pop(Context context, View.OnClickListener itemsOnClick1, View.OnClickListener itemsOnClick2, View.OnClickListener itemsOnClick4) {
        this.context = context;
        ocl1 = itemsOnClick1;
        ocl2 = itemsOnClick2;
        ocl4 = itemsOnClick4;
        setView();
    }

    public Button getBt1(){
        return bt1;
    }
    public Button getBt2(){
        return  bt2;
    }
    public Button getBt3(){
        return  bt3;
    }
    public Button getBt4(){
        return  bt4;
    }

    /**
     * Replaces both the stored listener and the one on the button; bt1 already exists because
     * every constructor runs setView first.
     */
    public void setOcl1(View.OnClickListener itemsOnClick1){
        ocl1 = itemsOnClick1;
        bt1.setOnClickListener(ocl1);
    }
    public void setOcl2(View.OnClickListener itemsOnClick2){
        ocl2 = itemsOnClick2;
        bt2.setOnClickListener(ocl2);
    }
    public void setOcl4(View.OnClickListener itemsOnClick4){
        ocl4 = itemsOnClick4;
        bt4.setOnClickListener(ocl4);
    }
    public void setOlcl1(View.OnLongClickListener itemsOnLongClick1){
        olcl1 = itemsOnLongClick1;
        bt1.setOnLongClickListener(olcl1);
    }
    public void setOlcl2(View.OnLongClickListener itemsOnLongClick2){
        olcl2 = itemsOnLongClick2;
        bt2.setOnLongClickListener(olcl2);
    }
    public void setOlcl4(View.OnLongClickListener itemsOnLongClick4){
        olcl4 = itemsOnLongClick4;
        bt4.setOnLongClickListener(olcl4);
    }
    private void setView() {
        View view = null;
        try{
            view = LayoutInflater.from(context).inflate(R.layout.item_popupwindows,null);
            ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup);
        }catch (Exception e){

        }

        setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

        // An empty background together with outside-touchable lets a touch outside the content
        // dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        setContentView(view);
        // Clicks on the parent layout go to onClick just like the cancel button, giving the same
        // animated dismissal.
        RelativeLayout rl_pop = (RelativeLayout)view.findViewById(R.id.parent);
        rl_pop.setOnClickListener(this);

        bt1 = (Button)view.findViewById(R.id.item_popupwindows_1);
        bt1.setOnClickListener(ocl1);

        bt2 = (Button)view.findViewById(R.id.item_popupwindows_2);
        bt2.setOnClickListener(ocl2);

        bt3 = (Button)view.findViewById(R.id.item_popupwindows_cancel);
        bt3.setOnClickListener(this);

        bt4 = (Button)view.findViewById(R.id.item_popupwindows_4);
        bt4.setOnClickListener(ocl4);
    }

    /**
     * 将dp值转化为px；
     * @param context
     * @param dipValue
     * @return
     */
    public static int dp2Px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: density 1.5 and 15 dp give
        // 22.5 + 0.5 = 23 px.
        return (int) (dipValue * scale + 0.5f);
    }

    public void disAppearPop(){
        Animation Ani = AnimationUtils.loadAnimation(context, R.anim.animation_disappear_y_down);
        Ani.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                // Dismissal is posted to the current thread's handler, so it runs after the
                // animation callback returns; new Handler() needs a Looper on the calling thread.
                new Handler().post(new Runnable() {
                    public void run() {
                        dismiss();
                        // The panel is left GONE, which is why appearPop sets it VISIBLE again
                        // before animating.
                        ll_popup.setVisibility(View.GONE);
                    }
                });
            }
        });
        ll_popup.clearAnimation();
        ll_popup.startAnimation(Ani);
    }
    public void appearPop(){
        Animation Ani = AnimationUtils.loadAnimation(context, R.anim.animation_appear_y_down);
        ll_popup.clearAnimation();
        ll_popup.setVisibility(View.VISIBLE);
        ll_popup.startAnimation(Ani);
    }

    /**
     * Only the parent and cancel ids are handled here; buttons 1, 2 and 4 carry their own
     * listeners, and any other id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent:
            case R.id.item_popupwindows_cancel:
                disAppearPop();
                break;
            default:
                break;
        }
    }

}
