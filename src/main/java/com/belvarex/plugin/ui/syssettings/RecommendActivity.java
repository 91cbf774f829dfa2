/*
 * Fetches a list of recommended apps from the server and shows it in the activity's list view,
 * with a cancelable progress dialog while the request is in flight. The URL is built from the
 * stored extension id, and the "recommends" field of the reply is parsed by Gson into a list of
 * beans. That list feeds an adapter created on the first load. The request is tagged so that
 * onDestroy can cancel it. On creation the activity also starts a download service.
 */
package com.belvarex.plugin.ui.syssettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.service.Download_service;
import com.belvarex.plugin.ui.Base_List_activity;
import com.belvarex.plugin.ui.syssettings.adapter.Adapter_App_unit;
import com.belvarex.plugin.ui.syssettings.bean.Bean_recommend;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Base_List_activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ProgressDialog pd;
    private List<Bean_recommend> reBean_recommends;
    private Adapter_App_unit adapter;
    private JsonObjectRequest jor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        initTitle();
        initData();
        initWidget();
        // The download service is started each time the activity is created, after the request has
        // been queued.
        Intent it = new Intent(this,Download_service.class);
        startService(it);
    }

    private void initData() {
        String activityUrl = api.getRecommend(DBManager.getInstance(this)
                .queryExtensionId());
        Log.e("url", activityUrl);
        // The dialog is shown before the request is queued, and both the success and error paths
        // dismiss it.
        showProgressDialogM();
        jor = new JsonObjectRequest(
                activityUrl,
                null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject reponse) {
                        Log.e("json", reponse.toString());
                        try {
                            // A reply without a "recommends" field throws JSONException, which
                            // closes the dialog and shows the same failure toast as a network
                            // error.
                            String json = reponse.getString("recommends");
                            Gson gson = new Gson();
                            reBean_recommends = gson.fromJson(json,
                                    new TypeToken<List<Bean_recommend>>() {
                                    }.getType());
                            // A null list from Gson, such as a JSON null, or an empty list
                            // loads nothing, and the progress dialog is closed either way.
                            if (reBean_recommends != null && reBean_recommends.size() > 0) {
                                loadRecommendList();
                            }
                            dissmissProgressDialogM();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dissmissProgressDialogM();
                            Toast.makeText(RecommendActivity.this,
                                    getString(R.string.noti_submitfail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dissmissProgressDialogM();
                        Toast.makeText(RecommendActivity.this,
                                getString(R.string.noti_submitfail), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        // This tag matches the one cancelled in onDestroy, so a reply arriving after the activity
        // is gone is dropped.
        jor.setTag("RecommendActivity");
        VolleyRequestQueueSingleton.getInstance(RecommendActivity.this)
                .addToRequestQueue(jor);
    }

    @Override
    protected void onDestroy() {
        VolleyRequestQueueSingleton.getInstance(RecommendActivity.this)
                .getRequestQueue().cancelAll("RecommendActivity");
        super.onDestroy();
    }

    /**
     * The first call creates the adapter over the current list and attaches it; later calls only
     * ask the existing adapter to redraw.
     */
    protected void loadRecommendList() {
        if (adapter == null) {
            adapter = new Adapter_App_unit(reBean_recommends, RecommendActivity.this);
            getListView().setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every installed package for an exact name match; a null pkgName always yields false.
     */
    private boolean isInstalled(Context context, String pkgName) {
        PackageManager mPackageManager = context.getPackageManager();
        List<PackageInfo> mPackages = mPackageManager.getInstalledPackages(0);
        boolean isExist = false;
        for (PackageInfo pi : mPackages) {
            if (pkgName != null && pkgName.equals(pi.packageName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    private void initWidget() {

    }
    private void initTitle() {
        // 设置当前页面标题如果没有请设置为null
        setTitle(null);
        titleLeftBtn = (ImageView) findViewById(R.id.layout_titlebar_leftBtn);
        titleLeftBtn.setVisibility(View.VISIBLE);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftBtn.setImageResource(R.drawable.back);

    }
    private void showProgressDialogM() {
        // The dialog and its cancel listener are created once and reused by later calls.
        if (pd == null) {
            pd = new ProgressDialog(RecommendActivity.this);
            pd.setMessage("玩命工作中……");
            // Cancelling the dialog, for example with the back key, also cancels the pending
            // request so that neither listener runs afterwards.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!jor.isCanceled()) {
                        if (jor != null) {
                            jor.cancel();
                        }
                    }
                }
            });
        }
        pd.setCancelable(true);
        pd.show();
    }
    /**
     * Expects pd to exist, which holds because showProgressDialogM always runs first in initData.
     */
    private void dissmissProgressDialogM() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Any view registered with this listener closes the activity.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }
}
