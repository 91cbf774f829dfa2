/*
 * Counts user actions and stores timestamped info records in Android SharedPreferences, then
 * exports them for upload. Per-action counters and the operate-time date share the "Click_Log"
 * preferences file, while info records go into a separate preferences file named after their
 * action. getInstance must run first to set the static context and preferences; editClickLog and
 * editInfoLog drop the record instead of failing when no context exists yet. saveClickLogToFile
 * merges both stores into newline-separated Gson JSON in the cache directory, and the upload
 * methods pass the counters or that file to ClickLogUploader.
 */
package com.belvarex.plugin.clicklog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.belvarex.plugin.database.DBManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 使用方法： 在要使用统计的方法前面加上对应的分类名称ClickLogManager.editClickLog()
 * 
 */
public class ClickLogManager {
    /**
     * Key in the Click_Log file that holds a date string rather than a counter, so getClickLogMap
     * removes it before returning the counters.
     */
    private static final String OPERATE_TIME = "operate_time";

    /**
     * Singleton created once by getInstance; every other method is static and reads the static
     * fields directly.
     */
    private static ClickLogManager clickLogManager = null;

    /**
     * Shared by all static methods to open preferences files and reach the cache directory, and
     * passed to ParamsUtil, DBManager and ClickLogUploader; it stays null until the first
     * getInstance call.
     */
    private static Context context = null;

    /**
     * Handle to the Click_Log file; editClickLog fills it in lazily, but the other counter methods
     * use it directly and need it already set.
     */
    private static SharedPreferences sp = null;

    private ClickLogManager(Context context) {
        // Keeps the first context passed in; since getInstance constructs only once, contexts
        // passed to later getInstance calls are ignored.
        if (ClickLogManager.context == null) {
            ClickLogManager.context = context;
        }
        // LOGNAME can be used here even though it is declared further down, because a static final
        // String initialised with a literal is a compile-time constant.
        sp = context.getSharedPreferences(LOGNAME,
                Context.MODE_PRIVATE);
    }

    public static synchronized ClickLogManager getInstance(Context context) {
        // Only the first call builds the instance; later calls return it unchanged whatever
        // context they pass.
        if (clickLogManager == null) {
            clickLogManager = new ClickLogManager(context);
        }
        return clickLogManager;
    }

    /**
     * Increments the stored counter for the given action name and writes it back synchronously.
     * For example, if "Share" holds 2, the call stores and logs 3.
     */
    public static void editClickLog(String type) {
        // Lazily opens Click_Log when sp was never set, which lets counting work once context
        // exists even without a ClickLogManager instance.
        if (sp == null) {
            // With a null context the call throws NullPointerException, which is caught so that sp
            // stays null and the count is skipped.
            try {
                sp = context.getSharedPreferences(LOGNAME,
                        Context.MODE_PRIVATE);
            } catch (NullPointerException e) {
                // context 尚未初始化
            }
        }
        if (sp != null) {
            // An action that has never been counted starts from 0, so its first call stores 1.
            int count = sp.getInt(type, 0);
            SharedPreferences.Editor editor = sp.edit();
            // The pre-increment means the new value is both the one stored and the one logged.
            editor.putInt(type, ++count);
            Log.i("zoulilang", type + ":" + count);
            // commit writes synchronously on the calling thread, so the count is on disk when the
            // method returns.
            editor.commit();
        }
    }

    /**
     * Stores the given duration under the key, overwriting any earlier value instead of adding to
     * it. It needs sp already set by getInstance or an earlier editClickLog call, because
     * sp.edit() on a null sp throws NullPointerException.
     */
    public static void editLaunchDurationClickLog(String type,
            int launchDuration) {
        // The overwritten value sits in Click_Log beside the counters, so getClickLogMap and the
        // exported file report it like a count.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(type, launchDuration);
        Log.i("zoulilang", type + ":" + launchDuration);
        editor.commit();
    }

    /**
     * 名字在ClickLogManager类里已经定义好 调用此方法保存info。 info 可以是json格式。
     */
    public static void editInfoLog(String info, String logName) {
        // The info is logged before the context check, so it reaches the log even when it is not
        // saved.
        Log.i("zoulilang", logName + ":" + info);
        // Opens a preferences file named by logName. Only names listed in infoList are read back
        // by saveClickLogToFile and cleared by deleteAllLogs.
        SharedPreferences local_sp = null;
        try {
            local_sp = context
                    .getSharedPreferences(logName, Context.MODE_PRIVATE);
        } catch (NullPointerException e) {
            // context 尚未初始化
        }
        if (local_sp != null) {
            SharedPreferences.Editor editor = local_sp.edit();
            // Each call adds a new key made from the current millisecond, so records build up
            // instead of replacing each other. Two calls for the same logName within one
            // millisecond share a key, and the later one wins.
            editor.putString("info_" + System.currentTimeMillis(), info);
            editor.commit();
        }

    }

    /**
     * Records the current date string from TimeUtil.getTimeOfYMD under OPERATE_TIME; every
     * exported row uses this value as its date. It needs sp already set.
     */
    public static void editClickLogOperateTime() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(OPERATE_TIME,
                TimeUtil.getTimeOfYMD());
        editor.commit();
    }

    public static String getOperateTime() {

        // Returns null until editClickLogOperateTime has run, and that null is then passed as the
        // date of every exported bean.
        return sp.getString(OPERATE_TIME, null);
    }

    /**
     * Returns every entry in Click_Log except the operate time, which covers both incremented
     * counters and values written by editLaunchDurationClickLog.
     */
    public static Map<String, Integer> getClickLogMap() {
        // getAll returns values as Object; the cast is unchecked and relies on every remaining key
        // holding an int.
        Map<String, Integer> map = (Map<String, Integer>) sp.getAll();
        // Removes the only String entry, so the map's callers can treat all values as integers.
        map.remove(OPERATE_TIME);
        return map;
    }

    // 把已经保存的info信息，转换成map返回。
    private static Map<String, String> getInfoLogMap(String logName) {
        // Needs context set; the file named by logName is opened as is, so a name that was never
        // written gives an empty map.
        SharedPreferences local_sp = context.getSharedPreferences(logName,
                Context.MODE_PRIVATE);
        // Keys are the "info_<millis>" names from editInfoLog, and values are the stored info
        // strings.
        Map<String, String> map = (Map<String, String>) local_sp.getAll();
        return map;
    }

    /**
     * Removes a single counter or the operate time from Click_Log; info files are not touched.
     */
    public static void deleteClickLogOfKey(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Empties Click_Log, which removes the operate time as well as all counters, and then empties
     * every info file in infoList.
     */
    public static void deleteAllLogs() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        // Info files for names outside infoList are left untouched.
        for (int i = 0; i < infoList.length; i++) {
            // This local sp shadows the static field, so only the info file is cleared in the loop
            // and the static handle stays on Click_Log.
            SharedPreferences sp = context.getSharedPreferences(infoList[i],
                    Context.MODE_PRIVATE);
            editor = sp.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Sends counters, labels and operate time in a single call. ClickLogUploader.getInstance is
     * called with the stored context, and its result discarded, before the static upload method is
     * used; the other upload methods follow the same order.
     */
    public static void uploadClickLogItems() {
        ClickLogUploader.getInstance(context);
        // The counters carry no info records; only the file path in uploadclickLogFile includes
        // those.
        ClickLogUploader.asyncUploadClickLogItems(getClickLogMap(),
                getPageNameMap(), getOperateTime());
    }

    /**
     * Builds the log file synchronously on the calling thread and then hands the File to the
     * uploader.
     */
    public static void uploadclickLogFile() {
        ClickLogUploader.getInstance(context);
        ClickLogUploader.asyncUploadClickLogItems(saveClickLogToFile(getClickLogMap()));
    }

    /**
     * A new Gson is created on each call; saveClickLogToFile calls this once for every row it
     * writes.
     */
    public static String getJsonOfClickLogBean(ClickLogBean clickLogBean) {
        Gson gson = new Gson();
        return gson.toJson(clickLogBean);
    }

    // eTag、cTag 标注这次点击的是什么动作，取值用本类定义的分类名称
    public static void uploadClickLogItemNow(String eTag, String cTag) {
        // ParamsUtil returns an array that this code reads at indexes 0, 1, 3 and 4; index 0 is
        // used both inside info and as a separate argument.
        String[] phone = ParamsUtil.getIMEIAndInfo(context);
        // Builds a semicolon-separated string of quoted values; with phone values a, b and c at
        // indexes 3, 4 and 0 it reads ip:"a";mac:"b";imei:"c".
        String info = "ip:" + "\"" + phone[3] + "\"" + ";mac:" + "\"" + phone[4] + "\""
                + ";imei:" + "\"" + phone[0] + "\"";
        ClickLogUploader.getInstance(context);
        // Sends one event right away with the current date, without touching the stored counters.
        ClickLogUploader.asyncUploadClickLogItemNow(eTag,
                cTag,
                TimeUtil.getTimeOfYMD(),
                phone[0],
                info);
    }

    /**
     * 如果要新加action，需要先在下面定义名称，然后将库key和“含义”的映射map加上。
     */
    public static final String GUIDE_PAGE = "Guide_Page";
    /**
     * Each constant is used as a key in Click_Log or getPageNameMap, and some also serve as info
     * file names.
     */
    public static final String GUIDE_SKIP = "Guide_Skip";
    public static final String CODE_GET = "Code_Get";
    public static final String CODE_INPUT = "Code_Input";
    public static final String REG_BUTTON = "Reg_Button";
    public static final String CONTACT_LIST = "Contact_list";
    public static final String ADD_CONTACT = "Add_Contact";
    public static final String CALL_LOG = "Call_log";
    public static final String SETTINGS = "Settings";
    public static final String PER_SETTINGS = "Per_settings";
    public static final String KEYBOARD_SKIN = "Keyboard_Skin";
    public static final String GESTURE_SETTINGS = "Gesture_Settings";
    public static final String SYS_SETTINGS = "Sys_Settings";
    public static final String INCALL_ANIMATION = "Incall_Animation";
    public static final String GESTURE_KEYBOARD = "Gesture_Keyboard";
    public static final String SHARE = "Share";
    public static final String CONTACT_DETAILS = "Contact_details";
    public static final String CALL_CONTACT = "Call_Contact";
    public static final String LATEST_CONTACT = "Latest_Contact";
    public static final String SHARE_WECHAT_FRIENDS = "Share_WeChat_Friends";
    public static final String SHARE_QQ = "Share_QQ";
    public static final String SHARE_WEIBO = "Share_Weibo";
    public static final String SHARE_FRIENDSCENTER = "Share_FriendsCenter";
    public static final String DIAL_PAD = "Dial_pad";
    public static final String REG_PAD = "Reg_pad";
    /**
     * Key for values written by editLaunchDurationClickLog.
     */
    public static final String LAUNCH_DURATION = "Launch_duration";
    public static final String GAME_START = "Game_Start";
    public static final String GAME_PRE_PAGE = "Game_pre_page";
    public static final String GAME_COMPLETE = "Game_Complete";
    public static final String GAME_FAIL = "Game_Fail";
    public static final String GAME_FAIL_HANGUP = "Game_Fail_Hangup";
    public static final String SHAKE = "Shake";
    /**
     * These four counters are skipped by saveClickLogToFile, so they appear only in
     * uploadClickLogItems.
     */
    public static final String LOCAL_CALL_NUM = "Local_Call_Num";
    public static final String WEB_CALL_NUM = "Web_Call_Num";
    public static final String WEB_RECEIVE_NUM = "Web_Receive_Num";
    public static final String LOCAL_RECEIVE_NUM = "Local_Receive_num";
    public static final String BACKGROUD_BIDONG = "Background_bidong";
    public static final String BACKGROUD_CHAOREN = "Background_chaoren";
    public static final String BACKGROUD_QIAOQIAOBAN = "Background_qiaoqiaoban";
    public static final String BACKGROUD_RANDOM = "background_random";
    public static final String BACKGROUD_XIAODOUBI = "background_xiaodoubi";
    public static final String BACKGROUD_DL_CHAOREN = "Background_dl_chaoren";
    public static final String BACKGROUD_DL_QIAOQIAOBAN = "Background_dl_qiaoqiaoban";
    public static final String BACKGROUD_DL_XIAODOUBI = "Background_dl_xiaodoubi";
    public static final String NEW_USER = "New_User";
    public static final String GET_CASH = "Get_Cash";
    public static final String UNBIND_ACCOUNT = "Unbind_Account";
    public static final String PRIVACY_PERSON = "Privacy_Person";
    public static final String UPDATE_CONTACTS_HEAD = "Update_Contacts_Head";
    public static final String PERSONAL_PROFILE_CONTACTPAGE = "Personal_Profile_ContactPage";
    public static final String OPEN_RED_ENVELOP = "Open_Red_Envelop";
    public static final String GO_TO_PROFILE_REDENVELOP = "Go_To_Profile_RedEnvelop";
    public static final String SHARE_REDENVELOP = "Share_RedEnvelop";
    public static final String CLOSE_REDENVELOP = "Close_RedEnvelop";
    public static final String SEARCHBAR_CONTACT = "SearchBar_Contact";
    public static final String SEARCHACTION_CONTACT = "SearchAction_Contact";
    public static final String PERSONALPROFILE_SETTING = "PersonalProfile_Settings";
    public static final String SHARE_SUCCESS = "Share_Success";
    /**
     * From here on, several names also serve as preferences file names through infoList.
     */
    public static final String LOCAL_CALL_LOG = "Local_Call";
    public static final String WEB_CALL_LOG = "Web_Call";
    public static final String LOCAL_RECEIVE_LOG = "Local_Receive";
    public static final String WEB_RECEIVE_LOG = "Web_Receive";
    public static final String LOCAL_CALL_WAIT_TIME = "Local_Call_Wait_Time";
    public static final String WEB_CALL_WAIT_TIME = "Web_Call_Wait_Time";
    public static final String WEB_AND_LOCAL_WAIT_TIME = "Web_And_Local_Wait_Time";
    public static final String LOCAL_RECEIVE_WAIT_TIME = "Local_Receive_Wait_time";
    public static final String WEB_RECEIVE_WAIT_TIME = "Web_Receive_Wait_time";
    public static final String WEB_CALL_SUCCESS_TIME = "Web_Call_Success_Time";
    public static final String LOCAL_CALL_SUCCESS_TIME = "Local_Call_Success_Time";
    public static final String RECEIVE_WEB_CALL_SUCCESS_TIME = "Receive_Web_Call_Success_Time";
    public static final String RECEIVE_LOCAL_CALL_SUCCESS_TIME = "Receive_Local_Call_Success_Time";
    public static final String WEB_TO_LOCAL_TIME = "Web_To_Local_Time";
    public static final String RECEIVE_WEB_TO_LOCAL_TIME = "Receive_Web_To_Local_Time";
    public static final String GAME_AUTORUN = "Game_Autorun";
    public static final String GAME_INFORMATION = "Game_Information";
    public static final String INCALL_VIDEO_PLAY = "Incall_Video_Play";
    public static final String SHARE_WECHAT_SUCCESS = "Share_Wechat_Success";
    public static final String SHARE_WECHAT_FAIL = "Share_Wechat_Fail";
    public static final String SHARE_WECHAT_CANCEL = "Share_Wechat_Cancel";
    public static final String SHARE_QQ_SUCCESS = "Share_QQ_Success";
    public static final String SHARE_QQ_FAIL = "Share_QQ_Fail";
    public static final String SHARE_QQ_CANCEL = "Share_QQ_Cancel";
    public static final String GUIDE_CONTROLLING_YES = "Guide_controlling_Yes";
    public static final String GUIDE_CONTROLLING_NO = "Guide_controlling_No";
    public static final String CASH_CONTROLLING_YES = "Cash_controlling_Yes";
    public static final String CASH_CONTROLLING_NO = "Cash_controlling_No";
    public static final String DIAL_CONTROLLING_YES = "Dial_controlling_Yes";
    public static final String DIAL_CONTROLLING_NO = "Dial_controlling_No";
    public static final String SHAKE_HEAD_CLICK = "Shake_head_click";
    public static final String SHAKE_STRANGER_CLICK = "Shake_stranger_click";
    public static final String STRANGER_PROFILE_CLICK = "Stranger_profile_click";
    public static final String STRANGER_PHOTO_SCAN = "Stranger_photo_scan";
    public static final String SHAKE_RESULT_HEAD = "Shake_result_head";
    public static final String SHAKE_RESULT_STRANGER = "Shake_Result_stranger";
    public static final String DOUBI_GAME_LIST = "Doubi_game_list";
    public static final String GAME_LIST_START = "Game_List_start";
    public static final String GAME_LIST_RESULT = "Game_List_Result";
    public static final String GAME_FLOAT_WINDOW = "Game_float_window";
    public static final String GAME_FLOAT_START = "Game_float_Start";
    public static final String FLOAT_WINDOW_CLOSE = "Float_Window_Close";
    public static final String QUESTION_RESULT = "Question_result";
    public static final String DEFAULT_PHONE_ON = "default_phone_on";
    public static final String DEFAULT_PHONE_OFF = "default_phone_off";
    public static final String DEFAULT_INCALL_ON = "default_incall_on";
    public static final String DEFAULT_INCALL_OFF = "default_incall_off";
    public static final String GAME_FLOAT_WINDOW_AUTORUN = "Game_float_window_Autorun";

    /**
     * 下面是此类库各action对应的含义。
     */
    public static Map<String, String> getPageNameMap() {
        // Builds a new HashMap on every call. An action missing here gets a null label from get,
        // and that null is passed into the bean.
        Map<String, String> map = new HashMap<String, String>();
        map.put(GUIDE_PAGE, "引导页");
        map.put(GUIDE_SKIP, "引导跳过");
        map.put(CODE_GET, "获取验证码");
        map.put(CODE_INPUT, "填充验证码");
        map.put(REG_BUTTON, "注册");
        map.put(CONTACT_LIST, "通讯录");
        map.put(ADD_CONTACT, "添加联系人");
        map.put(CALL_LOG, "通话记录");
        map.put(SETTINGS, "设置");
        map.put(PER_SETTINGS, "个人设置");
        map.put(KEYBOARD_SKIN, "键盘皮肤");
        map.put(GESTURE_SETTINGS, "手势拨号");
        map.put(SYS_SETTINGS, "系统设置");
        map.put(INCALL_ANIMATION, "来电动画");
        map.put(GESTURE_KEYBOARD, "手势拨号键盘");
        map.put(SHARE, "分享");
        map.put(CONTACT_DETAILS, "通讯录详情");
        map.put(CALL_CONTACT, "拨打");
        map.put(LATEST_CONTACT, "最近联系人");
        map.put(SHARE_WECHAT_FRIENDS, "微信好友");
        map.put(SHARE_QQ, "QQ好友");
        map.put(SHARE_WEIBO, "新浪微博");
        map.put(SHARE_FRIENDSCENTER, "朋友圈");
        map.put(DIAL_PAD, "拨号页面");
        map.put(REG_PAD, "注册页面");
        map.put(LAUNCH_DURATION, "使用时长");
        map.put(GAME_START, "秒游开始");
        map.put(GAME_PRE_PAGE, "秒游开启界面");
        map.put(GAME_COMPLETE, "游戏成功");
        map.put(GAME_FAIL, "游戏失败");
        map.put(GAME_FAIL_HANGUP, "游戏失败_挂断");
        map.put(SHAKE, "摇一摇");
        map.put(LOCAL_CALL_NUM, "外拨本地电话的次数");
        map.put(WEB_CALL_NUM, "外拨网络电话的次数");
        map.put(WEB_RECEIVE_NUM, "接通网络电话的次数");
        map.put(LOCAL_RECEIVE_NUM, "接通本地电话的次数");
        map.put(BACKGROUD_BIDONG, "来电动画_使用_壁咚");
        map.put(BACKGROUD_CHAOREN, "来电动画_使用_超人");
        map.put(BACKGROUD_QIAOQIAOBAN, "来电动画_使用_跷跷板");
        map.put(BACKGROUD_RANDOM, "来电动画_使用_随机");
        map.put(BACKGROUD_XIAODOUBI, "来电动画_使用_小逗比");
        map.put(BACKGROUD_DL_CHAOREN, "来电动画_下载_超人");
        map.put(BACKGROUD_DL_QIAOQIAOBAN, "来电动画_下载_跷跷板");
        map.put(BACKGROUD_DL_XIAODOUBI, "来电动画_下载_小逗比");
        map.put(NEW_USER, "新增用户");
        map.put(GET_CASH, "提现");
        map.put(UNBIND_ACCOUNT, "解除绑定");
        map.put(PRIVACY_PERSON, "私密");
        map.put(UPDATE_CONTACTS_HEAD, "刷新联系人头像");
        map.put(PERSONAL_PROFILE_CONTACTPAGE, "个人资料_通讯录入口");
        map.put(OPEN_RED_ENVELOP, "红包页_拆红包");
        map.put(GO_TO_PROFILE_REDENVELOP, "红包页_去瞅瞅");
        map.put(SHARE_REDENVELOP, "红包页_分享");
        map.put(CLOSE_REDENVELOP, "红包页_关闭");
        map.put(SEARCHBAR_CONTACT, "通讯录_搜索栏");
        map.put(SEARCHACTION_CONTACT, "通讯录_执行搜索");
        map.put(PERSONALPROFILE_SETTING, "个人资料_设置");
        map.put(SHARE_SUCCESS, "分享成功");
        map.put(LOCAL_CALL_LOG, "外拨本地电话");
        map.put(WEB_CALL_LOG, "外拨网络电话");
        map.put(WEB_RECEIVE_LOG, "接通网络电话");
        map.put(LOCAL_RECEIVE_LOG, "接通本地电话");
        map.put(LOCAL_CALL_WAIT_TIME, "外拨本地电话_等待时长");
        map.put(WEB_CALL_WAIT_TIME, "外拨网络电话_等待时长");
        map.put(WEB_AND_LOCAL_WAIT_TIME, "外拨网络转本地_等待时长");
        map.put(LOCAL_RECEIVE_WAIT_TIME, "本地来电_等待时长");
        map.put(WEB_RECEIVE_WAIT_TIME, "网络来电_等待时长");
        map.put(WEB_CALL_SUCCESS_TIME, "外拨网络电话_通话时长");
        map.put(LOCAL_CALL_SUCCESS_TIME, "外拨本地电话_通话时长");
        map.put(RECEIVE_WEB_CALL_SUCCESS_TIME, "网络来电_通话时长");
        map.put(RECEIVE_LOCAL_CALL_SUCCESS_TIME, "本地来电_通话时长");
        map.put(WEB_TO_LOCAL_TIME, "外拨网络电话转本地_通话时长");
        map.put(RECEIVE_WEB_TO_LOCAL_TIME, "网络来电转本地_通话时长");
        map.put(GAME_AUTORUN, "游戏自动开启");
        map.put(GAME_INFORMATION, "秒游开启相关信息");
        map.put(INCALL_VIDEO_PLAY, "来电-来电动画展示");
        map.put(SHARE_WECHAT_SUCCESS, "分享_微信_成功");
        map.put(SHARE_WECHAT_FAIL, "分享_微信_失败");
        map.put(SHARE_WECHAT_CANCEL, "分享_微信_取消");
        map.put(SHARE_QQ_SUCCESS, "分享_QQ_成功");
        map.put(SHARE_QQ_FAIL, "分享_QQ_失败");
        map.put(SHARE_QQ_CANCEL, "分享_QQ_取消");
        map.put(GUIDE_CONTROLLING_YES, "接管提示-帮助动画-是");
        map.put(GUIDE_CONTROLLING_NO, "接管提示-帮助动画-否");
        map.put(CASH_CONTROLLING_YES, "接管提示-提现-是");
        map.put(CASH_CONTROLLING_NO, "接管提示-提现-否");
        map.put(DIAL_CONTROLLING_YES, "接管提示-拨打-是");
        map.put(DIAL_CONTROLLING_NO, "接管提示-拨打-否");
        map.put(SHAKE_HEAD_CLICK, "摇一摇_头像_使用");
        map.put(SHAKE_STRANGER_CLICK, "摇一摇_陌生人_回戳");
        map.put(STRANGER_PROFILE_CLICK, "陌生人_资料_戳ta");
        map.put(STRANGER_PHOTO_SCAN, "陌生人_资料_照片浏览");
        map.put(SHAKE_RESULT_HEAD, "摇一摇_结果_头像");
        map.put(SHAKE_RESULT_STRANGER, "摇一摇_结果_陌生人");
        map.put(DOUBI_GAME_LIST, "逗比游戏");
        map.put(GAME_LIST_START, "秒游列表_开始");
        map.put(GAME_LIST_RESULT, "秒游列表_游戏结果");
        map.put(GAME_FLOAT_WINDOW, "秒游_悬浮窗");
        map.put(GAME_FLOAT_START, "秒游_悬浮窗_开始");
        map.put(FLOAT_WINDOW_CLOSE, "秒游_悬浮窗_关闭");
        map.put(QUESTION_RESULT, "问题秒游结果");
        map.put(DEFAULT_PHONE_ON, "接管系统拨号_开启");
        map.put(DEFAULT_PHONE_OFF, "接管系统拨号_关闭");
        map.put(DEFAULT_INCALL_ON, "默认来电_开启");
        map.put(DEFAULT_INCALL_OFF, "默认来电_关闭");
        map.put(GAME_FLOAT_WINDOW_AUTORUN, "秒游_悬浮窗_自动开启");
        return map;
    }

    /**
     * Name of the preferences file for counters and operate time, and also the prefix of exported
     * file names.
     */
    private static final String LOGNAME = "Click_Log";

    /**
     * Lists the info-record files that export and deleteAllLogs visit; a name passed to
     * editInfoLog but missing here is stored yet never exported or cleared.
     */
    private static String[] infoList = new String[] {
            LOCAL_CALL_LOG,
            WEB_CALL_LOG,
            WEB_RECEIVE_LOG,
            LOCAL_RECEIVE_LOG,
            LOCAL_CALL_WAIT_TIME,
            WEB_CALL_WAIT_TIME,
            WEB_AND_LOCAL_WAIT_TIME,
            LOCAL_RECEIVE_WAIT_TIME,
            WEB_RECEIVE_WAIT_TIME,
            WEB_CALL_SUCCESS_TIME,
            LOCAL_CALL_SUCCESS_TIME,
            RECEIVE_WEB_CALL_SUCCESS_TIME,
            RECEIVE_LOCAL_CALL_SUCCESS_TIME,
            WEB_TO_LOCAL_TIME,
            RECEIVE_WEB_TO_LOCAL_TIME,
            GAME_INFORMATION, GAME_LIST_START, GAME_LIST_RESULT,
            QUESTION_RESULT
    };

    /**
     * Writes one JSON line per exported counter, and then one line per stored info record from
     * each file in infoList. With empty stores, an empty string is written.
     */
    public static File saveClickLogToFile(Map<String, Integer> clickLogsMap) {
        // Only a path is built here; the name gets the current millisecond, so each export makes a
        // new file, such as Click_Log_<millis>.log under cache/log/.
        File file = new File(context.getCacheDir() + "/log/" + LOGNAME + "_"
                + System.currentTimeMillis() + ".log");
        String clickLogBeanItemsJson = "";
        Map<String, String> pageNameMap = getPageNameMap();
        // Reads the keys from the map passed in, so the counters come from that snapshot and not
        // from a fresh read of sp.
        for (String key : clickLogsMap.keySet()) {
            // These per-call totals are left out of the file; the individual call records come
            // instead from the matching info files in infoList.
            if (key.equals(LOCAL_CALL_NUM) || key.equals(WEB_CALL_NUM)
                    || key.equals(WEB_RECEIVE_NUM)
                    || key.equals(LOCAL_RECEIVE_NUM)) {
                continue;
            }
            String action = key;
            // The key comes from keySet, so get returns a value; the Integer is unboxed and turned
            // into its decimal string.
            String count = Integer.toString(clickLogsMap.get(action));
            // Version, date, device data and the DBManager query are fetched again for every row.
            String appVersion = ParamsUtil.getVersion(context);
            String pageName = pageNameMap.get(action);
            // Every row shares the single stored operate time, whatever its action.
            String date = getOperateTime();
            String[] phone = ParamsUtil.getIMEIAndInfo(context);
            // Same ip/mac/imei format as in uploadClickLogItemNow.
            String info = "ip:" + "\"" + phone[3] + "\"" + ";mac:" + "\"" + phone[4] + "\""
                    + ";imei:" + "\"" + phone[0] + "\"";
            ClickLogBean clb = new ClickLogBean(action,
                    ParamsUtil.getChannelFolder(context),
                    "YOUR_APP_ID",
                    appVersion,
                    "",
                    count,
                    date,
                    DBManager.getInstance(context).queryExtensionId(),
                    info,
                    pageName,
                    "File",
                    phone[0], phone[1]);
            // Each bean becomes one JSON line, so the file is newline-delimited JSON.
            clickLogBeanItemsJson += getJsonOfClickLogBean(clb) + "\n";

        }
        // Second pass over the info files. For example, two editInfoLog calls for Local_Call give
        // two lines with action Local_Call and count 1.
        for (int i = 0; i < infoList.length; i++) {
            String action = infoList[i];
            Map<String, String> infoMap = getInfoLogMap(action);
            for (String key : infoMap.keySet()) {
                // An info record always counts as one event.
                String count = "1";
                String appVersion = ParamsUtil.getVersion(context);
                String pageName = pageNameMap.get(action);
                String date = getOperateTime();
                String[] phone = ParamsUtil.getIMEIAndInfo(context);
                // The stored info string replaces the device info used in counter rows.
                String info = infoMap.get(key);
                ClickLogBean clb = new ClickLogBean(action,
                        ParamsUtil.getChannelFolder(context),
                        "YOUR_APP_ID",
                        appVersion,
                        "",
                        count,
                        date,
                        DBManager.getInstance(context).queryExtensionId(),
                        info,
                        pageName,
                        "File",
                        phone[0], phone[1]);
                clickLogBeanItemsJson += getJsonOfClickLogBean(clb) + "\n";

            }

        }

        try {
            // The directory is created after the text is built but before writing, so the write
            // has a parent folder.
            File dir = new File(context.getCacheDir() + "/log/");
            if (!dir.exists()) {
                // mkdir creates only the last level, which is enough because getCacheDir already
                // exists.
                dir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same File built at the start is filled here and then returned to the caller, such as
        // uploadclickLogFile.
        FileUtil.writeStringtoFile(file, clickLogBeanItemsJson);
        return file;
    }

}
