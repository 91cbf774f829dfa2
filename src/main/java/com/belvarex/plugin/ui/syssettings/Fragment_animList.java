/*
 * Shows a grid of in-call animations, either those offered by the server or those already
 * downloaded, chosen by the "isNews" argument. In network mode a Volley request fetches the list,
 * flattens its "pages" JSON and drops entries whose database row has state 1. In local mode the
 * list comes from the animation table instead. Tapping a download inserts a state-0 row and starts
 * a download thread. The broadcast that thread's result arrives on triggers a reload, or a
 * deferred one while the fragment is hidden. One shared list, data, backs the adapter and is
 * refilled by every reload path.
 */
package com.belvarex.plugin.ui.syssettings;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.plugin.R;
import com.belvarex.plugin.clicklog.ClickLogManager;
import com.belvarex.plugin.database.DBManager;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;
import com.belvarex.plugin.ui.Base_fragment;
import com.belvarex.plugin.ui.mysettings.TipJsonManager;
import com.belvarex.plugin.ui.newcall.agora.service.Thread_downloadWebIncall;
import com.belvarex.plugin.ui.syssettings.adapter.Adapter_animlist;
import com.belvarex.plugin.ui.syssettings.bean.Bean_anim;
import com.belvarex.plugin.ui.syssettings.db.Table_anima;
import com.belvarex.plugin.utils.PreferencesProviderWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Fragment_animList extends Base_fragment implements Adapter_animlist.onClickDown {

    private Adapter_animlist newsAdapter;
    private GridView mGrid;
    private View notifyLay;
    private TextView noNewsText;
    private boolean isNews = false;// true：加载网络动画列表，false：加载本地已下载的动画
    /**
     * The same list object is handed to the adapter in onCreateView, so every reload fills this
     * list instead of replacing it.
     */
    private List<Bean_anim> data = new ArrayList<Bean_anim>();
    private JsonObjectRequest request;
    private PreferencesProviderWrapper pp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        pp = new PreferencesProviderWrapper(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            isNews = bundle.getBoolean("isNews", false);
        }
        // The adapter is built and the widgets are found before either load starts, because both
        // loaders end in loadFinish, which uses newsAdapter, mGrid and notifyLay.
        View view = inflater.inflate(R.layout.layout_animlist, null);
        newsAdapter = new Adapter_animlist(getActivity(), data, isNews);
        newsAdapter.setOnClickDown(this);
        initwidget(view);
        if (isNews) {
            loadDataFromNet();
        } else {
            loadDataFromLocal();
        }

        // The receiver is registered here and unregistered in onDestroyView, so each view creation
        // pairs with exactly one unregister.
        receiver = new animDownResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Thread_downloadWebIncall.INCALL_ANIM_DOWN_RESULT);
        getActivity().registerReceiver(receiver, intentFilter);
        return view;
    }

    /**
     * <p>
     * 说明：加载本地已下载的动画，并在最前面增加一个随机项。<br/>
     */
    private void loadDataFromLocal() {
        // A "random" entry is always placed first and has no id or directory set here, so an empty
        // query still leaves one item and loadFinish shows the grid.
        Bean_anim randomIcon = new Bean_anim();
        randomIcon.setName("随机");
        data.add(randomIcon);
        // Only rows with state 1 are selected; rows inserted by onClick start at state 0 and
        // appear here only once their state becomes 1.
        Cursor mCursor = getActivity().getContentResolver().query(Table_anima.CONTENT_URI, null,
                "state=1", null,
                null);
        // Each row is read only after moveToNext confirms it exists, so an empty result with no
        // downloaded animation adds nothing.
        while (mCursor.moveToNext()) {
            int state = mCursor.getInt(mCursor.getColumnIndex("state"));
            if (state == 0) {
                // 已经拿完已经下载的动画

                break;
            }
            Bean_anim ab = new Bean_anim();
            ab.setId(mCursor.getInt(mCursor.getColumnIndex("animid")));
            ab.setLocalDir(mCursor.getString(mCursor.getColumnIndex("localdir")));
            ab.setLogoUrl(mCursor.getString(mCursor.getColumnIndex("logurl")));
            ab.setName(mCursor.getString(mCursor.getColumnIndex("name")));
            ab.setPreviewUrl(mCursor.getString(mCursor.getColumnIndex("preview")));

            Log.e("TAG", "content:" + ab.toString());
            data.add(ab);
        }
        mCursor.close();
        loadFinish(true);
    }

    private void loadDataFromNet() {
        String extensionId = DBManager.getInstance(getActivity())
                .queryExtensionId();
        // The list URL is built from the extension id stored in the local database.
        String requestNewsListUrl = api.getIncallAnimList(extensionId);
        request = new JsonObjectRequest(requestNewsListUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {
                        getJson(result.toString());
                        TipJsonManager.saveJsonToSp(result.toString(),
                                TipJsonManager.ANIM_TIP_JSON, getActivity());
                        Gson gson = new Gson();
                        String actinfo = null;
                        try {
                            // Every square bracket in the "pages" string is removed and one outer
                            // pair is added back, so nested arrays merge into one list; for
                            // example "[[A,B],[C]]" becomes "[A,B,C]".
                            actinfo = "["
                                    + result.getString("pages")
                                            .replaceAll("[\\[\\]]", "") + "]";
                            Log.e("TAG", "json:" + actinfo);
                            ArrayList<Bean_anim> actlist = gson.fromJson(actinfo,
                                    new TypeToken<ArrayList<Bean_anim>>() {
                                    }.getType());

                            if (actlist != null && actlist.size() > 0) {
                                // Entries already downloaded are removed before they join the
                                // shared list, so the network grid lists only animations not yet
                                // held locally.
                                data.addAll(filterData(actlist));
                            }

                        } catch (Exception e) {
                            loadFinish(false);
                        }

                        loadFinish(true);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", "error:" + error.toString());

                        loadFinish(false);
                    }

                });
        // This tag is the one onDestroyView passes to cancelAll, so a response still pending when
        // the view is destroyed is dropped.
        request.setTag("Fragment_animList");
        VolleyRequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    public void getJson(String json) {
        System.out.print(json);
    }

    /**
     * <p>
     * 说明：过滤所有已经存在的动画<br/>
     */
    private List<Bean_anim> filterData(List<Bean_anim> animlist) {
        // Each entry costs one database query on its animid; an entry with no row, or with a state
        // other than 1, is kept.
        Cursor c = null;
        // The loop walks backwards so that removing index i does not shift the entries still to be
        // checked.
        for (int i = animlist.size() - 1; i >= 0; i--) {
            c = getActivity().getContentResolver().query(Table_anima.CONTENT_URI,
                    new String[] {
                        "state"
                    },
                    "animid=" + animlist.get(i).getId(), null, null);
            if (c.moveToFirst()) {
                int state = c.getInt(c.getColumnIndex("state"));
                if (state == 1) {
                    // The argument list itself is changed and then returned, which is why callers
                    // such as the receiver can call this on data and ignore the result.
                    animlist.remove(i);
                }
            }
            c.close();
        }
        return animlist;
    }

    private void initwidget(View view) {
        mGrid = (GridView)view.findViewById(R.id.animlist_grid);
        notifyLay = view.findViewById(R.id.animlist_loadNotify);
        noNewsText = (TextView)view.findViewById(R.id.animlist_noNews);

    }

    /**
     * On success with items, the adapter is attached and the loading layout hidden. An empty
     * network list shows the no-news text, while an empty local list shows nothing more. On
     * failure only a toast is shown and the loading layout stays visible.
     */
    private void loadFinish(boolean isSuccess) {
        if (isSuccess) {
            if (data.size() > 0) {
                newsAdapter.notifyDefaultId();
                mGrid.setAdapter(newsAdapter);
            } else if (isNews) {
                noNewsText.setVisibility(View.VISIBLE);
            }
            notifyLay.setVisibility(View.GONE);
        } else {
            showToast("加载失败，请检查网络连接后重试！");
        }
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled and the receiver removed before the superclass call,
        // while getActivity() is still available.
        VolleyRequestQueueSingleton.getInstance(getActivity()).getRequestQueue()
                .cancelAll("Fragment_animList");
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(Bean_anim holder) {
        if (holder != null) {

            int id = holder.getId();
            switch (id) {
                case 70:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_dl_xiaodoubi");
                    break;
                case 71:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_dl_chaoren");
                    break;
                case 72:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_dl_qiaoqiaoban");
                    break;
            }
            // The new row uses state 0, so the local list skips it and filterData keeps it in the
            // network list until the download marks it as finished.
            ContentValues values = new ContentValues();
            values.put("animid", holder.getId());
            values.put("downurl", holder.getZipUrl());
            values.put("name", holder.getName());
            values.put("state", 0);
            values.put("preview", holder.getPreviewUrl());
            // The folder name is the text after the last "=" in the zip URL; for example
            // ".../get?file=abc" gives "<filesDir>/incallanim/abc".
            String newDir = getActivity().getFilesDir() + "/incallanim/"
                    + holder.getZipUrl().substring(holder.getZipUrl().lastIndexOf("=") + 1);
            // If that name resolves outside the incallanim folder, for instance through "..", no
            // row is written and no download starts.
            if (!isInsideDir(new File(getActivity().getFilesDir(), "incallanim"), newDir)) {
                showToast("下载失败!");
                return;
            }
            // 保存本地路径
            if (holder.getAnimationtype() != 1) {
                values.put("localdir", newDir);
            } else {
                values.put("localdir", newDir + ".gif");
            }
            if (holder.getAnimationtype() != 1) {
                values.put("logurl", newDir + "/thumbnail.png");
            } else {
                values.put("logurl", newDir + ".gif");
            }
            values.put("animationtype", holder.getAnimationtype());
            getActivity().getContentResolver().insert(Table_anima.CONTENT_URI, values);
            // The bean gets the folder path without ".gif" even for type 1, and this bean is what
            // the download thread receives.
            holder.setLocalDir(newDir);

            Thread_downloadWebIncall downThread = new Thread_downloadWebIncall(getActivity(),
                    false,
                    holder);

            downThread.start();
        }
    }

    /**
     * Both paths are made canonical before the prefix test, and a separator is appended to the
     * base so that a sibling such as "incallanim2" does not pass; any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File baseDir, String path) {
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Handles the download-result broadcast. A missing "result" extra defaults to 0 and is
     * reported as a failure.
     */
    class animDownResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is set even when the list is reloaded at once; if the fragment is hidden,
            // onHiddenChanged uses it to reload when the fragment is shown again.
            isNeedRefresh = true;
            int result = intent.getIntExtra("result", 0);
            if (result == 0) {
                showToast("下载失败!");
            }
            Log.e("TTAG", "动画下载：" + (result == 1 ? "成功" : "失败"));
            if (!hidden) {
                if (!isNews) {
                    // The list is cleared first because loadDataFromLocal only appends, including
                    // its leading random entry.
                    data.clear();
                    loadDataFromLocal();
                } else {
                    // Network mode removes the now-downloaded entry from the shared list in place,
                    // redraws, and then asks the host, which must be an Activity_incallAnimSet, to
                    // switch to the local list.
                    filterData(data);
                    loadFinish(true);
                    ((Activity_incallAnimSet)getActivity()).switchToLocal();
                }
            }

        }
    }

    /**
     * receiver is created in onCreateView; isNeedRefresh marks a download result not yet shown;
     * hidden mirrors the last onHiddenChanged value.
     */
    private animDownResultReceiver receiver;
    private boolean isNeedRefresh = false;
    private boolean hidden = false;

    @Override
    public void showPreview(Bean_anim holder, boolean isNew) {
        // A non-empty preview URL opens the preview screen, and an empty one gets a "not
        // supported" toast. A null URL opens a fixed page only for the entry with that exact name.
        if (holder.getPreviewUrl() != null) {
            if (!holder.getPreviewUrl().isEmpty()) {
                Intent intent = new Intent(getActivity(), Activity_anim_preview.class);
                intent.putExtra("previewUrl", holder.getPreviewUrl());
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "该动画不支持预览", Toast.LENGTH_SHORT).show();
            }
        } else if (holder.getName().equals("壁咚")) {
            Intent intent = new Intent(getActivity(), Activity_anim_preview.class);
            intent.putExtra("previewUrl",
                    "http://app.callvendor.example/call-server/static/pages/bidong/index.html");
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "该动画不支持预览", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onSetAnim(Bean_anim holder, boolean isNew) {
        int position = holder.getPosition();
        // The chosen id is stored as the default animation before any click logging, so the choice
        // is kept whichever branch follows.
        pp.setPreferenceIntegerValue(Thread_downloadWebIncall.INCALL_ANIM_DEFAULT_ID,
                holder.getId());
        int firstListItemPosition = mGrid.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + mGrid.getChildCount();
        if (!isNew) {
            int id = holder.getId();
            switch (id) {
                case 0:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "background_random");
                    break;
                case 69:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_bidong");
                    break;
                case 70:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "background_xiaodoubi");
                    break;
                case 71:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_chaoren");
                    break;
                case 72:
                    ClickLogManager.getInstance(getActivity()).editClickLog(
                            "Background_qiaoqiaoban");
                    break;
            }

        }
        // The grid is redrawn so that items show the new default choice.
        newsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        this.hidden = hidden;
        // The reload runs only once per pending result, because the flag is cleared before
        // reloading.
        if (!hidden && isNeedRefresh) {
            isNeedRefresh = false;
            if (!isNews) {
                data.clear();
                loadDataFromLocal();
            } else {
                filterData(data);
                loadFinish(true);
            }
        }
    }
}
