/*
 * Runs the cash-bonus wallet screen, which shows a balance, an expandable list of bonus records,
 * the bound Alipay payout account and a withdrawal button. onCreate binds views, shows any binding
 * cached in SharedPreferences, then queues two Volley requests; the bonus response fills
 * extensionPayments, records and amount, refreshes the adapter and balance, and re-caches the
 * account. Withdrawal needs a bound account and a balance of at least 10, parsed back from the
 * balance TextView. Binding is done in BindAlipayActivity, and its result code drives
 * onActivityResult. Every request is tagged "MyPurseActivity" so onDestroy can cancel them
 * together.
 */
package com.belvarex.plugin.ui.mysettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_activity;
import com.belvarex.plugin.ui.GenerateApiUrl;
import com.belvarex.plugin.ui.PostRequest;
import com.belvarex.plugin.ui.SipHome;
import com.belvarex.plugin.ui.SursenApplication;
import com.belvarex.plugin.ui.newcall.incall.Custom_GifImageView;
import com.belvarex.plugin.utils.Common;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class MyPurseActivity extends Base_activity implements OnClickListener {

  /**
   * Replaced wholesale by paserPaymentTypes; initDatas sets an empty list first so it is not null
   * before the first response.
   */
  private List<PaymentType> paymentTypes = null;

  /**
   * Payout accounts from the bonus response; only element 0 is read anywhere, for its id, name and
   * account.
   */
  private List<ExtensionPayment> extensionPayments = null;

  /**
   * Still null when the adapter is built in initDatas; paserBonus hands the parsed list to the
   * adapter later.
   */
  private List<Records> records = null;

  private ExpandableListView elvCashBonus;

  private Button bnWithdrawals;

  private CashBobusExpandableListAdapter adapter;

  private RelativeLayout rlBindZhiFuBao;

  private TextView tvBindName;

  private TextView tvBindAccount;

  private TextView tvBalance;

  /**
   * Set only from the bonus response's "amount"; setTvBalance renders it into tvBalance, which is
   * the value withdrawal checks read.
   */
  private Double amount;

  /**
   * Filled from extensionPayments' first id just before launching or returning from the binding
   * screen; getMoney uses its own local copy instead.
   */
  private String extensionPaymentId = null;

  /**
   * Loaded from preferences in initBindAlipayView before any click can read it, and changed on a
   * successful bonus parse or a binding result.
   */
  private Boolean isBindAlipay;

  public static final int BIND_ALIPAY_ACTIVITY = 0;

  /**
   * Name of the SharedPreferences file holding the keys "name", "account" and "isBindAlipay".
   */
  public static final String BIND_ALIPAY_ACCOUNT = "bind_alipay_account";

  /**
   * Created lazily and reused, so repeated getBonus calls show the same dialog instead of stacking
   * new ones.
   */
  private android.app.ProgressDialog pd;

  private PopupWindow helpBindAlipayWindow;

  private PopupWindow helpWithdrawalsWindow;

  private View mainView;

  /**
   * Holds the one-time flags that stop each help overlay from showing twice; created in initDatas,
   * which runs before any overlay can appear.
   */
  private PreferencesProviderWrapper prefProviderWrapper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Order below matters: views must exist before listeners and the cached binding are applied,
    // and initDatas must create api and the adapter before the list is wired and the requests are
    // sent.
    setContentView(R.layout.activity_my_purse);
    smoothSwitchScreen();
    ((SursenApplication) this.getApplication()).getActivityList().add(this);
    initViews();
    initTitle();
    setListeners();
    initBindAlipayView(); // 初始化支付宝收款账户信息

    initDatas();
    setExpandableListView();
    getPaymentTypes();
    getBonus();

    // The binding help is offered only when the screen was reached from the envelope flow and not
    // on first login.
    if (!getIntent().getBooleanExtra("isFirstLogin", false)) {
      boolean isFromRevelope = getIntent().getBooleanExtra("isFromRevelope", false);
      if (isFromRevelope) {
        showHelp("help_of_bindalipay");
      }
    }

    Common.showMonitorNotify(this, "mypurseactivity", R.string.notify_msg_3);

  }

  /**
   * Pads the content down by the status bar height while letting the window lay out under it, so
   * the content starts just below the bar.
   */
  private void smoothSwitchScreen() {
    ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
    int resId =
        getResources().getIdentifier("status_bar_height", "dimen", "android");
    int statusBarHeight = getResources().getDimensionPixelSize(resId);
    rootView.setPadding(0, statusBarHeight, 0, 0);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
  }

  @SuppressWarnings("deprecation")
  private void showHelp(String type) {
    mainView = findViewById(R.id.ll_main);
    if (type.equals("help_of_bindalipay")) {
      mainView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {

        public boolean onPreDraw() {
          mainView.getViewTreeObserver().removeOnPreDrawListener(this);

          showHelpOfBindAliPay();
          return true;
        }
      });
    } else if (type.equals("help_of_withdrawals")) {
      mainView.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {

        public boolean onPreDraw() {
          mainView.getViewTreeObserver().removeOnPreDrawListener(this);

          showHelpOfWithdrawals();
          return true;
        }
      });
    }
  }

  /**
   * The flag is saved before the window is built, so the overlay appears at most once even if
   * building it fails.
   */
  private void showHelpOfBindAliPay() {
    String tag = "help_of_bindalipay";
    boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag, false);
    if (!showed) {
      prefProviderWrapper.setPreferenceBooleanValue(tag, true);
      // Guards against a second window stacking over one already visible.
      if (helpBindAlipayWindow != null && helpBindAlipayWindow.isShowing()) {
        return;
      }
      View contentView = LayoutInflater.from(this).inflate(R.layout.help_bind_alipay, null);
      View rlClick = contentView.findViewById(R.id.rl_click);
      Custom_GifImageView helpClick = (Custom_GifImageView) contentView.findViewById(R.id.help_click);
      try {
        InputStream is = getResources().getAssets().open("help_click.gif");
        // available() is taken as the whole asset size, and the GIF bytes are decoded into a
        // drawable kept in gifFromAssets so onDestroy can recycle it; a load failure is only
        // logged and the overlay still shows.
        byte[] b = new byte[is.available()];
        is.read(b);
        is.close();
        gifFromAssets = new GifDrawable(b);
        helpClick.setResource(gifFromAssets);
      } catch (Exception e) {
        Log.i("purse_debug", e.toString());
        e.printStackTrace();
      }

      // Tapping the highlighted area runs the real bind action and then closes; tapping anywhere
      // else just closes.
      rlClick.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          clickBindAliPay();
          helpBindAlipayWindow.dismiss();
        }
      });
      contentView.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          helpBindAlipayWindow.dismiss();
        }
      });
      // A focusable full-screen window; the non-null background lets back presses and outside
      // touches dismiss it. It is centred with a vertical offset equal to mainView's top in the
      // window.
      helpBindAlipayWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT, true);
      helpBindAlipayWindow.setBackgroundDrawable(new BitmapDrawable());
      int[] location = new int[2];
      mainView.getLocationInWindow(location);
      helpBindAlipayWindow.showAtLocation(mainView, Gravity.CENTER, 0, location[1]);
    }
  }

  /**
   * Same once-only overlay flow as the binding help, but under its own preference flag, and its
   * highlighted area starts a withdrawal.
   */
  private void showHelpOfWithdrawals() {
    String tag = "help_of_withdrawals";
    boolean showed = prefProviderWrapper.getPreferenceBooleanValue(tag, false);
    if (!showed) {
      prefProviderWrapper.setPreferenceBooleanValue(tag, true);
      if (helpWithdrawalsWindow != null && helpWithdrawalsWindow.isShowing()) {
        return;
      }
      View contentView = LayoutInflater.from(this).inflate(R.layout.help_withdrawals, null);
      View rlClick = contentView.findViewById(R.id.rl_click);
      Custom_GifImageView helpClick = (Custom_GifImageView) contentView.findViewById(R.id.help_click);
      try {
        InputStream is = getResources().getAssets().open("help_click.gif");
        byte[] b = new byte[is.available()];
        is.read(b);
        is.close();
        // Overwrites the GIF kept by the other overlay, so onDestroy recycles only the most recent
        // one.
        gifFromAssets = new GifDrawable(b);
        helpClick.setResource(gifFromAssets);
      } catch (Exception e) {
        Log.i("purse_debug", e.toString());
        e.printStackTrace();
      }

      rlClick.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          onClickWithdrawals();
          helpWithdrawalsWindow.dismiss();
        }
      });
      contentView.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          helpWithdrawalsWindow.dismiss();
        }
      });
      helpWithdrawalsWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT, true);
      helpWithdrawalsWindow.setBackgroundDrawable(new BitmapDrawable());
      int[] location = new int[2];
      mainView.getLocationInWindow(location);
      helpWithdrawalsWindow.showAtLocation(mainView, Gravity.CENTER, 0, location[1]);
    }
  }

  /**
   * Shows the cached binding only when the flag is set; a missing name falls back to the prompt
   * text, and both values are masked by setBindAlipay.
   */
  public void initBindAlipayView() {
    // 初始化支付宝收款账户信息
    SharedPreferences sp = getSharedPreferences(BIND_ALIPAY_ACCOUNT, Context.MODE_PRIVATE);
    isBindAlipay = sp.getBoolean("isBindAlipay", false);
    if (isBindAlipay) {
      setBindAlipay(sp.getString("name", "点击进行绑定"), sp.getString("account", ""), false);
    }
  }

  /**
   * Creates api and the adapter that the requests and the list depend on; the null checks keep an
   * existing api or list if the method runs again.
   */
  public void initDatas() {
    if (api == null) {
      api = new GenerateApiUrl(this);
    }
    if (paymentTypes == null) {
      paymentTypes = new ArrayList<PaymentType>();
    }
    adapter = new CashBobusExpandableListAdapter(records, this);
    prefProviderWrapper = new PreferencesProviderWrapper(this);
  }

  public void initTitle() {
    setTitle("现金红包");
    setBackBtn();
  }

  /**
   * Builds the SipHome intent once; on first login the back arrow opens SipHome with the flag
   * cleared instead of only finishing, matching onBackPressed.
   */
  private void setBackBtn() {
    ImageView titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
    titleLeftBtn.setVisibility(View.VISIBLE);
    final Intent in = new Intent(this, SipHome.class);
    titleLeftBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean isFirstLogin =
            getIntent().getBooleanExtra("isFirstLogin", false);
        if (isFirstLogin) {
          in.putExtra("isFirstLogin", false);
          startActivity(in);
          finish();
        } else {
          finish();
        }

      }
    });
    titleLeftBtn.setImageResource(R.drawable.back);
  }

  public void initViews() {

    elvCashBonus = (ExpandableListView) findViewById(R.id.elv_cash_bonus);
    bnWithdrawals = (Button) findViewById(R.id.bn_withdrawals);
    rlBindZhiFuBao = (RelativeLayout) findViewById(R.id.rl_bindzhifubao);
    tvBindName = (TextView) findViewById(R.id.tv_bind_name);
    tvBindAccount = (TextView) findViewById(R.id.tv_bind_account);
    tvBalance = (TextView) findViewById(R.id.tv_balance);
  }

  public void setListeners() {
    bnWithdrawals.setOnClickListener(this);
    rlBindZhiFuBao.setOnClickListener(this);
  }

  /**
   * 解析PaymentType实体类简单的json串
   *
   * @param json
   */
  public void paserPaymentTypes(JSONObject json) {
    Gson gson = new Gson();
    try {
      paymentTypes =
          gson.fromJson(json.getString("paymentTypes"), new TypeToken<List<PaymentType>>() { }.getType());
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts with no body; a failure is only logged, leaving paymentTypes as it was.
   */
  public void getPaymentTypes() {
    String postUrl = api.getPaymentTypes();
    PostRequest prm =
        new PostRequest(postUrl, null, new Listener<JSONObject>() {

          @Override
          public void onResponse(JSONObject response) {
            Log.i("purse_debug", "获取成功response:" + response.toString());
            paserPaymentTypes(response);
          }
        }, new ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.i("purse_debug", "获取出错:" + error.toString());
          }
        });
    prm.setTag("MyPurseActivity");
    VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
  }

  @Override
  public void onBackPressed() {
    // On the first-login path, back leads to SipHome with the flag cleared rather than to the
    // previous activity.
    boolean isFirstLogin =
        getIntent().getBooleanExtra("isFirstLogin", false);
    if (isFirstLogin) {
      Intent in = new Intent(this, SipHome.class);
      in.putExtra("isFirstLogin", false);
      startActivity(in);
      finish();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The button is made unclickable until a response or error arrives, which blocks duplicate
   * withdrawal requests. Price and payment type go as empty strings, and the payout id is element
   * 0's id or null when no account is loaded.
   */
  public void getMoney() {
    bnWithdrawals.setClickable(false);
    String extensionPaymentId = null;
    if (extensionPayments != null && extensionPayments.size() > 0) {
      extensionPaymentId = Long.toString(extensionPayments.get(0).getId());
    }
    String extensionId = DBManager.getInstance(this).queryExtensionId();
    String price = "";
    String paymentTypeId = "";
    String postUrl =
        api.getMoneyUrl(price, paymentTypeId, extensionId, extensionPaymentId);
    PostRequest prm =
        new PostRequest(postUrl, null, new Listener<JSONObject>() {

          @Override
          public void onResponse(JSONObject response) {
            bnWithdrawals.setClickable(true);
            Log.i("purse_debug", "response:" + response.toString());
            try {
              // Only a true "result" zeroes the balance; false re-enables the button with no
              // message, and a missing "result" key shows the failure toast.
              if (response.getBoolean("result")) {
                Log.i("purse_debug", "提现成功response:" + response.toString());
                Toast.makeText(MyPurseActivity.this, "提现成功", Toast.LENGTH_SHORT)
                    .show();
                returnMoneyToZero();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              Log.i("purse_debug", "提现失败response:" + response.toString());
              Toast.makeText(MyPurseActivity.this, "提现失败", Toast.LENGTH_SHORT)
                  .show();
            }
          }
        }, new ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.i("purse_debug", "提现失败:" + error.toString());
            bnWithdrawals.setClickable(true);
          }
        });
    prm.setTag("MyPurseActivity");
    VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
  }

  /**
   * Writes "0.00", which onClickWithdrawals parses as 0.0 and so rejects further withdrawals until
   * the bonus data is reloaded.
   */
  public void returnMoneyToZero() {
    tvBalance.setText("0.00");
  }

  /**
   * 解析返现宝的json串
   *
   * @param json
   */
  public void paserBonus(JSONObject json) {
    TipJsonManager.saveJsonToSp(json.toString(),
        TipJsonManager.BONUS_TIP_JSON, MyPurseActivity.this);
    Gson gson = new Gson();
    try {
      // 1、支付宝信息
      extensionPayments =
          gson.fromJson(json.getString("extensionPayments"),
              new TypeToken<List<ExtensionPayment>>() { }.getType());
      // When the server reports an account, it is shown masked but saved unmasked, and the binding
      // flag is set.
      if (extensionPayments.size() != 0) {
        String name = extensionPayments.get(0).getAccountName();
        String account = extensionPayments.get(0).getAccount();
        setBindAlipay(name, account, false);
        saveBindAliPay(name, account);
        isBindAlipay = true;
      }
      // 2、返现
      records =
          gson.fromJson(json.getString("records"), new TypeToken<List<Records>>() { }.getType());
      amount = json.getDouble("amount");
      adapter.setRecordsList(records);
      setTvBalance();
      // The dialog is cancelled only after every field parses; on an exception it stays until the
      // user cancels it, which showProgressDialogM allows.
      pd.cancel();
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setTvBalance() {
    // Plain Double text, so 12.5 shows as "12.5" rather than two decimals; onClickWithdrawals
    // relies on this text staying parseable as a number.
    tvBalance.setText("" + amount);
  }

  private void showProgressDialogM () {
    if (pd == null) {
      pd = new android.app.ProgressDialog(this);
      pd.setMessage("玩命工作中……");
    }
    pd.setCancelable(true);
    pd.show();
  }

  /**
   * Asks for bonus records with empty page parameters; it runs from onCreate and again after a
   * bind or rebind result to refresh the data.
   */
  public void getBonus() {
    String pageIndex = "";
    String pageSize = "";
    String extensionId = DBManager.getInstance(this).queryExtensionId();
    String postUrl = api.getBonusUrl(pageIndex, pageSize, extensionId);
    showProgressDialogM();
    PostRequest prm =
        new PostRequest(postUrl, null, new Listener<JSONObject>() {

          @Override
          public void onResponse(JSONObject response) {
            Log.i("purse_debug", "获取红包成功response:" + response.toString());
            paserBonus(response);
          }
        }, new ErrorListener() {

          public void onErrorResponse(VolleyError error) {
            Log.i("purse_debug", "获取红包失败:" + error.toString());
            pd.cancel();
            Toast.makeText(MyPurseActivity.this, "网络不可用，请稍后重试", Toast.LENGTH_SHORT).show();
          }
        });
    prm.setTag("MyPurseActivity");
    VolleyRequestQueueSingleton.getInstance(this).addToRequestQueue(prm);
  }

  private GifDrawable gifFromAssets;

  /**
   * Recycles the GIF kept by the help overlays and cancels every request tagged by this screen, so
   * no callback runs against destroyed views.
   */
  @Override
  protected void onDestroy() {
    if (gifFromAssets != null) {
      gifFromAssets.recycle();
    }
    VolleyRequestQueueSingleton.getInstance(this).getRequestQueue().cancelAll(
        "MyPurseActivity");
    super.onDestroy();
  }

  public void setExpandableListView() {
    elvCashBonus.setAdapter(adapter);
    // A null indicator hides the default expand arrows.
    elvCashBonus.setGroupIndicator(null); // 去掉分组指示器
  }

  /**
   * When isUnBind is false, both values are masked before display; when true, they are shown as
   * given.
   */
  public void setBindAlipay(String name, String account, Boolean isUnBind) {
    if (!isUnBind) { // 非解绑操作
      int i;
      // Each character from index 1 onward is turned into '*'; for "Wang", i=1 gives "W*ng", i=2
      // gives "W**g" and i=3 gives "W***".
      for (i = 1; i < name.length(); i++) {
        char c = name.charAt(i);
        name = name.replace(c, '*');
      }
      int len = account.length();
      String str = "";
      String center = "";
      String end = "";
      // Accounts of up to 3 chars become all stars ("abc" to "***"). Lengths 4 to 7 keep the first
      // 3 ("1234567" to "123****"). Longer ones keep the first 3 and everything from index 7, with
      // 4 stars between: "13812345678" becomes "138****5678".
      if (len <= 3) {
        for (i = 0; i < len; i++) {
          str += "*";
        }
      } else if (len > 3 && len <= 7) {
        str = account.substring(0, 3);
        for (i = 3; i < len; i++) {
          center += "*";
        }
      } else if (len > 7) {
        str = account.substring(0, 3);
        for (i = 3; i < 7; i++) {
          center += "*";
        }
        end = account.substring(7, len);
      }
      account = str + center + end;
    }
    tvBindName.setText(name);
    tvBindAccount.setText(account);
  }

  public void saveBindAliPay(String name, String account) {
    // commit writes synchronously, so initBindAlipayView on a later screen sees the new values.
    SharedPreferences sp = getSharedPreferences(BIND_ALIPAY_ACCOUNT, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("name", name);
    editor.putString("account", account);
    editor.putBoolean("isBindAlipay", true);
    editor.commit();
  }

  /**
   * RESULT_OK returns before anything else, so only other result codes are handled. Codes 1 and 2
   * are a new or updated binding and reload the bonus data; 3 is an unbind. The returned name and
   * account are then displayed and either cached or cleared.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      return;
    }
    if (requestCode == BIND_ALIPAY_ACTIVITY) {
      // Queues the withdrawal help after the binding screen returns, under the same conditions
      // used for the binding help.
      boolean isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
      if (!isFirstLogin) {
        boolean isShowHelp = getIntent().getBooleanExtra("isFromRevelope", false);
        if (isShowHelp) {
          showHelp("help_of_withdrawals");
        }
      }
      Boolean isUnBind = false;
      // extensionPayments.get(0).getAccountName()表示该用户的姓名
      if (extensionPayments != null && extensionPayments.size() != 0) {
        extensionPaymentId = Long.toString(extensionPayments.get(0).getId());
      }
      switch (resultCode) {
      case 1:
        Toast.makeText(this, "绑定成功", 2000).show();
        getBonus();
        break;
      case 2:
        Toast.makeText(this, "更新绑定成功", 2000).show();
        getBonus();
        break;
      case 3:
        isUnBind = true;
        Toast.makeText(this, "解除绑定成功", 2000).show();
        break;
      default:
      }
      String name = data.getStringExtra("name");
      String account = data.getStringExtra("account");
      // On unbind (code 3) the name and account are shown unmasked as they arrive, and the saved
      // account is cleared.
      setBindAlipay(name, account, isUnBind);
      if (isUnBind) {
        getSharedPreferences(BIND_ALIPAY_ACCOUNT, Context.MODE_PRIVATE).edit().clear().commit();
      } else {
        saveBindAliPay(name, account);
      }
      isBindAlipay = !isUnBind;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Passes the current binding state, the payout id (null when no account is loaded) and, for the
   * envelope flow, a request to show help; the result comes back through onActivityResult under
   * BIND_ALIPAY_ACTIVITY.
   */
  private void clickBindAliPay() {
    Intent intent = new Intent(this, BindAlipayActivity.class);
    intent.putExtra("isBindAlipay", isBindAlipay);

    boolean isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);
    if (!isFirstLogin) {
      boolean isShowHelp = getIntent().getBooleanExtra("isFromRevelope", false);
      if (isShowHelp) {
        intent.putExtra("show_help", true);
      }
    }

    if (extensionPayments != null && extensionPayments.size() != 0) {
      extensionPaymentId = Long.toString(extensionPayments.get(0).getId());
    }
    intent.putExtra("extensionPaymentId", extensionPaymentId);
    startActivityForResult(intent, BIND_ALIPAY_ACTIVITY);
  }

  /**
   * The balance is read from tvBalance's text rather than from amount, so it reflects
   * returnMoneyToZero. Without a binding, the user is routed to the bind screen through the same
   * handler as the bind row.
   */
  private void onClickWithdrawals() {
    ClickLogManager.getInstance(this);
    ClickLogManager.editClickLog("Get_Cash");
    Double balance = Double.valueOf(tvBalance.getText().toString());
    if (isBindAlipay) {
      // At least 10 is allowed: 10.0 withdraws, and 9.99 shows the toast.
      if (balance >= 10) {
        getMoney();
      } else {
        Toast.makeText(MyPurseActivity.this, "提现余额必须大于10元!",
            Toast.LENGTH_SHORT).show();
      }
    } else { // 如果没有绑定支付宝账户，提示用户去绑定账户
      Toast.makeText(MyPurseActivity.this, "请先绑定账户!", Toast.LENGTH_SHORT).show();
      onClick(rlBindZhiFuBao);
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id to the same actions the help overlays trigger from their highlighted
    // areas.
    switch (v.getId()) {
    // 提现按钮点击事件
    case R.id.bn_withdrawals:
      onClickWithdrawals();
      break;

    case R.id.rl_bindzhifubao:
      clickBindAliPay();
      break;

    default:
    }
  }

}
