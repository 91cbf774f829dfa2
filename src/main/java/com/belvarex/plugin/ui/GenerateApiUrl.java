/*
 * Builds signed GET request URLs for a remote call-server API. Each public endpoint method fills a
 * map with its own fields and passes it, with an API method name and version, to getApiUrl, or to
 * getAddressUrl for the game address. Those call getRequestForm and then buildGetUrl.
 * getRequestForm adds the fixed public parameters, reads the channel and version name from the
 * package manager when a Context is present, and signs the sorted parameters with a SHA-1 digest
 * wrapped in appSecret. It then appends channel and version after the signature, and buildGetUrl
 * URL-encodes every value onto the base URL. The instance fields appChannel and appVersion are
 * rewritten on each form build, so threads sharing one instance share them.
 */
package com.belvarex.plugin.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belvarex.plugin.utils.TimeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenerateApiUrl {

    private static final String THIS_FILE = "GenerateApiUrl";
    
    /**
     * Stays null when the four-argument constructor is used; getRequestForm then skips the package
     * lookups, and channel and version go out as the empty strings they start with.
     */
    Context context;
    /**
     * Read from the system property "belvarex.api.dom" once, at class initialisation, falling back
     * to the literal default. The field is public and not final, so it can be reassigned later,
     * but the constants below have already been built from the earlier value.
     */
    public static String dom = System.getProperty("belvarex.api.dom", "http://app.sample-host.example");
    /**
     * Concatenated once at class load; reassigning dom afterwards does not change this value.
     */
    public static String serviceFileUrl = dom + "/call-server/file?id=";
    /**
     * Like the other URL constants here, this is fixed at class load from the dom value of that
     * moment.
     */
    public static final String PROTOCOL_URL = dom + "/call-server/f/front/anon/appagreement_zhushou";
    public static final String HEAD_URL = dom + "/call-server/file?id=";

    public static final String DOUBIABOUT_URL = dom + "/call-server/f/front/anon/appabout?os=android";
    public static final String DOUBICONTACT_URL = dom + "/call-server/f/front/anon/appcontact";
    public static final String DOUBIAGREEMENT_URL = dom + "/call-server/f/front/anon/appagreementwhite";

    /**
     * Charset name handed to URLEncoder.encode in both encodeMapValue and buildGetUrl.
     */
    private static final String DEFAULT_CHARSET = "utf-8";

    // 私有Key值
    private String sessionId;
    /**
     * Overwritten by every getRequestForm call that has a Context. The value comes from
     * application meta-data and is sent after the signature is computed, so it is not covered by
     * the digest.
     */
    private String appChannel = "";
    private String appVersion = "";
    /**
     * Sent as the appKey parameter. The four-argument constructor replaces it only when given a
     * non-empty value.
     */
    private String appKey = "YOUR_APP_KEY";
    /**
     * Never sent itself. sign places it before and after the concatenated parameters, so the
     * server must hold the same secret to check the digest.
     */
    private String appSecret = "YOUR_APP_SECRET";

    /**
     * Only generateApiUrl reads this field. Every other endpoint method passes its own local
     * method name.
     */
    private String methodName = "call.address.list.get";

    // 被追加到URL中的公参KEY
    private static final String METHOD = "method";

    private static final String FORMAT = "format";

    private static final String LOCALE = "locale";

    private static final String TIMESTAMP = "timeStamp";
    
    /**
     * This parameter is added to the form only while sessionId is non-null.
     */
    private static final String SESSION_ID = "sessionId";

    /**
     * The API version travels under the short key "v". This is separate from the "version" field
     * that getDeviceInfoOrPost puts in its own map.
     */
    private static final String VERSION = "v";

    // 相同编码后的公参KEY
    private static final String APP_KEY = "appKey";

    /**
     * Put into the form after sign has run, so the signature never covers itself.
     */
    private static final String SIGN = "sign";

    /**
     * Added to the form after signing. If a caller's own map also holds this key, the key enters
     * the form before signing and must be listed in the ignore names, as uploadClickLogUrl does.
     */
    private static final String APP_CHANNEL = "appChannel";

    private static final String APP_VERSION = "appVersion";

    /**
     * Used by extensionValidate as its method name.
     */
    public static final String METHOD_AUTHCODE_VERIFY = "call.extension.validate";

    /**
     * Used by getExtensionValidateCode as its method name.
     */
    public static final String METHOD_GET_AUTHCODE = "call.extension.validate.code.get";

    /**
     * Same string that getAddressList passes as a literal.
     */
    public static final String METHOD_CONTACT_TYPE_DETAIL = "call.address.list.extension.get";

    /**
     * Same string that getAddressListType passes as a literal.
     */
    public static final String METHOD_CONTACT_TYPE_LIST = "call.address.list.type.get";

    // APIURL属性
    private String serverUrl = dom + "/call-server/api";
    /**
     * Base URL used only by getAddressUrl, which only getGameAddress calls. It is taken from dom
     * when the instance is created.
     */
    private String addressUrl = dom + "/call-server/game";
    /**
     * Only generateApiUrl uses this field; the other methods shadow it with a local version.
     */
    private String version = "1.0";
    private String locale = "zh_CN";
    private String format = "json";
    /**
     * Assigned only by the four-argument constructor and null otherwise. generateApiUrl then sends
     * "phoneNumber=" with an empty value.
     */
    private String phoneNumber;

    /**
     * Returns the per-instance base URL. It equals dom plus "/call-server/api" unless the
     * four-argument constructor replaced it.
     */
    public String getServerUrl() {
        return serverUrl;
    }


    /**
     * A Context lets getRequestForm read the channel meta-data and version name on every URL
     * build.
     */
    public GenerateApiUrl(Context context) {
        this.context = context;
    }

    /**
     * Null or empty arguments keep the field defaults, as TextUtils.isEmpty treats both alike. The
     * context is left null, so URLs built by this instance carry empty channel and version.
     */
    public GenerateApiUrl(String serverUrl, String appKey, String appSecret,
                          String phoneNumber) {
        super();
        this.serverUrl = TextUtils.isEmpty(serverUrl) ? this.serverUrl
                : serverUrl;
        this.appKey = TextUtils.isEmpty(appKey) ? this.appKey : appKey;
        this.appSecret = TextUtils.isEmpty(appSecret) ? this.appSecret
                : appSecret;
        // An empty phoneNumber leaves the field at its default, which is null.
        this.phoneNumber = TextUtils.isEmpty(phoneNumber) ? this.phoneNumber
                : phoneNumber;
    }

    /**
     * 红包分享链接
     *
     * @param extensionId
     * @param content
     * @return
     */
    public static String getShareUrl(String extensionId, String content) {
        // Reads dom at call time, so it follows later reassignments, unlike the constants. Both
        // values are appended exactly as passed, with no encoding and no signature.
        return dom +
                "/call-server/shareRedPacket?" + "extensionId="
                + extensionId + "&content=" + content;
    }

    /**
     * 发送设备信息
     *
     * @param model        手机型号
     * @param androidId    设备标识值
     * @param androididStr 设备标识类型
     */
    public String getDeviceInfoOrPost(String model, String androidId, String androididStr) {
        // The device identifier is sent under the key "version" and its kind under "type". That
        // "version" is a plain field, while the API version is the separate "v" parameter.
        String methodName = "call.device.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("model", model);
        paramFields.put("version", androidId);
        paramFields.put("type", androididStr);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 查询归属地
     */
    public String getNumberLocation() {
        // Every field here is a fixed literal, so the resulting URL differs between calls only in
        // timeStamp, channel, version and the signature.
        String methodName = "call.home.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", "");
        paramFields.put("type", "android");
        paramFields.put("typeId", "");
        paramFields.put("extensionId", "0");
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取红包规则
     */
    public String getRegistMoney(String companyId, String extensionId, String officeId) {
        // A null argument still enters the map. sign hashes it as an empty string and buildGetUrl
        // writes the key with an empty value.
        String methodName = "call.red.packet.regist.money.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();

        paramFields.put("companyId", companyId);
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("officeId", officeId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取服务器时间
     */
    public String getServerTimeUrl() {
        // No custom fields are added, so the digest covers only the public parameters: appKey,
        // method, v, format, locale, timeStamp and sessionId when it is set.
        String methodName = "call.system.time.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取炫酷动画列表
     */
    public String getIncallAnimList(String extensionId) {
        // companyId is sent as an empty string. An empty value is kept as "companyId=" in the URL
        // and contributes just its name to the signature string.
        String methodName = "call.called.pages.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", "");
        paramFields.put("type", "android");
        paramFields.put("extensionId", extensionId); // 分机ID
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取键盘皮肤列表
     */
    public String getKeyBoardSkinList(String extensionId) {
        // typeId is sent as the fixed value "0" rather than empty, unlike the call in
        // getNumberLocation.
        String methodName = "call.skin.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", "");
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("type", "android");
        paramFields.put("typeId", "0");
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取游戏地址
     */
    public String getGameAddress(String extensionId) {
        // Uses API version 3.0, and the only method here that goes through getAddressUrl. The URL
        // therefore starts with the /call-server/game base instead of /call-server/api.
        String methodName = "call.game.random.get";
        String version = "3.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", "");
        paramFields.put("officeId", "");
        paramFields.put("extensionId", extensionId); // 分机ID
        List<String> ignoreSignParams = new ArrayList<String>();
        return getAddressUrl(methodName, version, paramFields, ignoreSignParams);

    }

    /**
     * 甩红包
     *
     * @param extensionId
     * @return
     */
    public String postRedEnvelopeSharkItOff(String extensionId) {
        // API version 2.0 with fixed "callPage" action; targetId, phoneNumber, companyId and
        // officeId are all sent empty.
        String methodName = "call.red.packet.rock";
        String version = "2.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", "");
        paramFields.put("officeId", "");
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("targetId", "");
        paramFields.put("phoneNumber", "");
        paramFields.put("action", "callPage");
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 用户线上活动红包信息
     *
     * @param extensionId
     * @param activityId
     * @return
     */
    public String getActivityRedEnvelopeUrl(String extensionId, String activityId) {
        // Both identifiers are sent as given; a null one becomes an empty value in the URL.
        String methodName = "call.red.packet.activity.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("activityId", activityId); // 资源ID

        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 呼叫后摇一摇和好友分享摇一摇获取红包信息
     *
     * @param companyId
     * @param officeId
     * @param extensionId
     * @param targetId
     * @param phoneNumber
     * @param action
     * @param result
     * @param second
     * @return
     */
    public String getRedEnvelopeUrlFromShare(String companyId, String officeId,
                                             String extensionId, String targetId, String phoneNumber,
                                             String action, String result, String second) {
        // Takes the same eight fields as getRedEnvelopeUrl and differs only in the API method
        // name.
        String methodName = "call.red.packet.share.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("targetId", targetId); // 资源ID
        paramFields.put("phoneNumber", phoneNumber);// 拨打的电话号码
        paramFields.put("action", action); // 甩红包来源
        paramFields.put("gameResult", result); // 胜利或失败
        paramFields.put("time", second); // 摇的秒数
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 呼叫后摇一摇获取红包信息
     *
     * @param companyId
     * @param officeId
     * @param extensionId
     * @param targetId
     * @param phoneNumber
     * @param action
     * @param result
     * @param second
     * @return
     */
    public String getRedEnvelopeUrl(String companyId, String officeId,
                                    String extensionId, String targetId, String phoneNumber,
                                    String action, String result, String second) {
        // Field names here differ from the Java parameter names: result goes out as gameResult and
        // second as time.
        String methodName = "call.red.packet.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("targetId", targetId); // 资源ID
        paramFields.put("phoneNumber", phoneNumber);// 拨打的电话号码
        paramFields.put("action", action); // 甩红包来源
        paramFields.put("gameResult", result); // 胜利或失败
        paramFields.put("time", second); // 摇的秒数
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 点击领取红包
     *
     * @param companyId
     * @param officeId
     * @param extensionId
     * @param billNo
     * @param type
     * @return
     */
    public String openRedEnvelopeUrl(String companyId, String officeId, String extensionId, String billNo, String type) {
        // Builds the URL for opening a packet identified by billNo; the type value is forwarded
        // unchanged.
        String methodName = "call.red.packet.open";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("billNo", billNo);
        paramFields.put("type", type);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 以默认方法名和手机号生成API URL
     *
     * @return API URL
     */
    public String generateApiUrl() {
        // Uses the instance fields methodName, version and phoneNumber, so its output depends on
        // how the object was constructed.
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("phoneNumber", phoneNumber);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 通知点击消除
     *
     * @param extensionId 分机ID
     * @param from        消息来源
     * @return
     */
    public String getNotifyUrl(String extensionId, String from, String targetId, String phoneNumber) {
        // sound and production are fixed at "default" and "true"; the caller supplies only the
        // identifiers and the origin value.
        String methodName = "call.app.alert.push";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("targetId", targetId); //目标Id
        paramFields.put("from", from);
        paramFields.put("sound", "default");
        paramFields.put("production", "true");
        paramFields.put("companyId", "");
        paramFields.put("phoneNumber", phoneNumber);

        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 从详情出呼叫或者在好友详情发消息
     *
     * @param extensionId 分机ID
     * @param from        消息来源
     * @param channel     渠道
     * @param action      点击事件
     * @return
     */
    public String getMessageUrl(String extensionId, String from, String channel, String action, String targetId, String phoneNumber) {
        // API version 2.0. The channel passed here is a request field, distinct from the
        // appChannel parameter that getRequestForm adds.
        String methodName = "call.app.message.push";
        String version = "2.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("targetId", targetId); //目标Id
        paramFields.put("from", from);
        paramFields.put("channel", channel);
        paramFields.put("action", action);
        paramFields.put("companyId", "");
        paramFields.put("phoneNumber", phoneNumber);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 图片分类类型接口
     *
     * @param extensionId 分机id
     * @return
     */
    public String getPictureTypeUrl(String extensionId) {
        // Only extensionId is added; everything else comes from the public parameters.
        String methodName = "call.picture.type.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 标记骚扰号码接口
     *
     * @param extensionId 分机id
     * @param companyId   公司id
     * @param createDate  当前 yyyymmdd
     * @return
     */
    public String getHarassNumberUrl(String extensionId, String companyId, String createDate) {
        // createDate is expected as yyyymmdd, per the doc comment, and is sent as text without any
        // format check.
        String methodName = "call.marker.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("createDate", createDate); // 当前时间yyyymmdd格式

        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 点击流添加
     *
     * @param companyId
     * @param extensionId
     * @param type
     * @return
     */
    public String addClickLogUrl(String companyId, String extensionId, String type, String createDate, String pageName, String action, String info, String phoneId, String phoneInfo, String count) {
        // Ten caller-supplied fields, all sent and signed. HashMap iteration decides their order
        // in the URL, but the signature sorts names first, so the order there does not matter.
        String methodName = "call.app.log.add";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("action", action);
        paramFields.put("companyId", companyId);
        paramFields.put("count", count);
        paramFields.put("createDate", createDate);
        paramFields.put("extensionId", extensionId);
        paramFields.put("info", info);
        paramFields.put("pageName", pageName);
        paramFields.put("phoneId", phoneId);
        paramFields.put("phoneInfo", phoneInfo);
        paramFields.put("type", type);
        // Writes the whole parameter map, including phone identifiers, to the info log under the
        // tag "devlog" before the URL is built.
        Log.i("devlog", paramFields.toString());
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * Callers pass channel and version explicitly. getRequestForm later overwrites both keys with
     * the instance's own values, keeping their original positions in the LinkedHashMap.
     */
    public String uploadClickLogUrl(String companyId, String extensionId, String appChannel, String appVersion) {
        String methodName = "call.app.log.upload";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("appChannel", appChannel);
        paramFields.put("appVersion", appVersion);
        List<String> ignoreSignParams = new ArrayList<String>();
        // Both keys are in paramFields, so they would otherwise be hashed with the caller's values
        // before signing. Excluding them keeps the digest independent of the values that
        // getRequestForm writes after signing.
        ignoreSignParams.add(APP_CHANNEL);
        ignoreSignParams.add(APP_VERSION);
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 分机意见反馈
     *
     * @param companyId
     * @param extensionId
     * @param officeId
     * @return
     */
    public String getFeedBackListUrl(String companyId, String extensionId, String officeId) {
        // officeId is the extension's department, per the inline note.
        String methodName = "call.feedback.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("officeId", officeId); // 分机部门

        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 发送意见反馈
     *
     * @param companyId
     * @param extensionId
     * @param content
     * @param picCode
     * @return
     */
    public String postFeedBackListUrl(String companyId, String extensionId, String content, String picCode) {
        // picCode may hold several codes separated by commas; URLEncoder in buildGetUrl turns each
        // comma into %2C.
        String methodName = "call.feedback.add";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("content", content); // 反馈内容
        paramFields.put("picCode", picCode); // 多个逗号分割
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 线下获取图片url
     *
     * @param extensionId
     * @param typeId      分类id
     * @param picType     图片type类型（0、图片1、声音）
     * @param sex         性别（0女1男）
     * @return
     */
    public String getPictureUrl(String extensionId, String typeId, String picType, String sex) {
        // picType selects picture "0" or sound "1", and sex is "0" female or "1" male, per the doc
        // comment; neither is validated here.
        String methodName = "call.picture.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("typeId", typeId); // 分类id
        paramFields.put("picType", picType); // 0,图片 1 音乐
        paramFields.put("sex", sex); // 性别（0女1男）

        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 分机部分属性更新
     */
    public String getExtensionUpdateUrl(String extensionId, String... str) {
        // The varargs are read as alternating keys and values. For example ("name","a","age","3")
        // adds name=a and age=3. An odd count makes str[++i] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        String methodName = "call.extension.update";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        // str 按 key, value 成对传入
        for (int i = 0; i < str.length; i++) {
            // The loop's i++ and the ++i here together step two slots per pair. A key equal to an
            // earlier one, including "extensionId", replaces that value.
            paramFields.put(str[i], str[++i]);
        }
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 修改头像更新API
     */
    public String getHeadPicUpdateUrl(String extensionId, String picCode) {
        // Sends the new head picture code under the method call.extension.head.image.update;
        // compare updateHeadImage, which uses a different method name.
        String methodName = "call.extension.head.image.update";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("picCode", picCode);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 发送意见反馈
     */
    public String getFeedbackUrl(String extensionId, String content, String name, String qq, String age,
                                 String phoneNumber) {
        // Sends six user-entered fields; whitespace-only values are neither trimmed nor dropped,
        // because encodeMapValue is not applied on this path.
        String methodName = "call.suggest.add";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId); // 分机ID
        paramFields.put("content", content); // 内容
        paramFields.put("name", name); // 分机名
        paramFields.put("qq", qq); // QQ
        paramFields.put("age", age); // 年龄
        paramFields.put("phoneNumber", phoneNumber);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 绑定支付方式
     */
    public String bindPaymentUrl(String companyId, String officeId, String extensionId, String typeId, String account,
                                 String accountName) {
        // Binding takes the payment typeId plus account and accountName; the update variant below
        // identifies the binding by extensionPaymentId instead.
        String methodName = "call.extension.payment.binding";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("typeId", typeId);
        paramFields.put("account", account);
        paramFields.put("accountName", accountName);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 解绑支付方式
     */
    public String unbindPaymentUrl(String companyId, String officeId, String extensionId, String extensionPaymentId) {
        // Identifies the binding to remove by extensionPaymentId alongside the company, office and
        // extension.
        String methodName = "call.extension.payment.unbundling";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("extensionPaymentId", extensionPaymentId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 更新账户信息
     */
    public String updateBindPaymentUrl(String companyId, String officeId, String extensionId,
                                       String extensionPaymentId, String account, String accountName) {
        // Same six-field shape as bindPaymentUrl, except extensionPaymentId replaces typeId.
        String methodName = "call.extension.payment.update";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("extensionPaymentId", extensionPaymentId);
        paramFields.put("account", account);
        paramFields.put("accountName", accountName);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取余额
     */
    public String getMoneyUrl(String companyId, String officeId, String extensionId, String extensionPaymentId) {
        // Balance lookup keyed by the same four identifiers as unbindPaymentUrl.
        String methodName = "call.money.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("extensionPaymentId", extensionPaymentId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 奖金
     */
    public String getBonusUrl(String companyId, String officeId, String extensionId) {
        // Sends company, office and extension identifiers only.
        String methodName = "call.activity.record.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 线下游戏列表
     */
    public String getGameListUrl(String companyId, String officeId, String extensionId) {
        // Same three identifiers as getBonusUrl with a different method name.
        String methodName = "call.game.list.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 设置用户玩过的游戏
     */
    public String addGameUserUrl(String companyId, String officeId, String extensionId, String gameId) {
        // Adds gameId to the three identifiers to record a game as played.
        String methodName = "call.game.user.add";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("officeId", officeId);
        paramFields.put("extensionId", extensionId);
        paramFields.put("gameId", gameId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取支付方式
     */
    public String getPaymentTypes() {
        // No custom fields; like getServerTimeUrl, only the public parameters are signed.
        String methodName = "call.payment.type.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取最新版本号
     *
     * @return
     */
    public String getAppVersion(String extensionId) {
        // sysType is fixed to "android" and extensionType to "3"; only extensionId comes from the
        // caller.
        String methodName = "call.appversion.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId);
        // 操作系统类型
        paramFields.put("sysType", "android");
        paramFields.put("extensionType", "3");
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * Api Url.
     */
    public String getRecommend(String extensionId) {
        // Also sends the device SDK level; on API 30 it would go out as sysCode=30.
        String methodName = "call.recommend.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId);
        // 操作系统类型
        paramFields.put("sysType", "android");
        // 系统版本号
        paramFields.put("sysCode", Build.VERSION.SDK_INT + "");
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 公司所有分机号码
     */
    public String getExtensionAllByCompanyId(String companyId) {
        // Sends companyId alone.
        String methodName = "call.extension.all.validate";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取分机验证码
     */
    public String getExtensionValidateCode(String phoneNumber, String phoneid, String phoneinfo) {
        // Request for a verification code; the phone id and info are sent exactly as passed.
        String methodName = METHOD_GET_AUTHCODE;
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("phoneNumber", phoneNumber);
        paramFields.put("phoneId", phoneid);
        paramFields.put("phoneInfo", phoneinfo);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 验证码确认(登录)
     */
    public String extensionValidate(String number, String authcode, String sex) {
        // API version 3.0; the code obtained through getExtensionValidateCode goes under
        // validateCode.
        String methodName = METHOD_AUTHCODE_VERIFY;
        String version = "3.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("phoneNumber", number);
        paramFields.put("validateCode", authcode);
        paramFields.put("sex", sex);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 查询飞语账户接口
     */
    public String queryFYCount(String phoneNum, String fyId) {
        // Looks up an account by phone number and fyId.
        String methodName = "call.feiyu.account.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("phoneNumber", phoneNum);
        paramFields.put("fyId", fyId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 上传通讯录数据
     */
    public String postExtensionAddressList(String extensionId, String phoneNum) {
        // API version 2.0, with extensionId and phone number.
        String methodName = "call.extension.address.list.add";
        String version = "2.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId);
        paramFields.put("phoneNumber", phoneNum);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 上传通讯录数据(通过手机号码)
     */
    public String postContacts(String phoneNum, String extensionId) {
        // Argument order is (phoneNum, extensionId), the reverse of postExtensionAddressList,
        // though both send the same two keys.
        String methodName = "call.extension.address.list.upload";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("phoneNumber", phoneNum);
        paramFields.put("extensionId", extensionId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取服务器端通讯录信息
     */
    public String getContacts(String companyId, String extensionId) {
        // Download counterpart of postContacts, keyed by company and extension.
        String methodName = "call.extension.address.list.download";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        paramFields.put("extensionId", extensionId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 上传头像数据
     */
    public String updateHeadImage(String extensionId, String picCode) {
        // Different method name from getHeadPicUpdateUrl, with the same two fields.
        String methodName = "call.extension.image.upload";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId);
        paramFields.put("picCode", picCode);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取分机通讯录信息
     */
    public String getExtensionAddressList(String extensionId) {
        // Sends extensionId alone.
        String methodName = "call.extension.address.list.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("extensionId", extensionId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取公司通讯录分类
     */
    public String getAddressListType(String companyId) {
        // Method name matches METHOD_CONTACT_TYPE_LIST.
        String methodName = "call.address.list.type.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("companyId", companyId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * 获取公司通讯录信息
     */
    public String getAddressList(String addressListId) {
        // Method name matches METHOD_CONTACT_TYPE_DETAIL; the key is addressListId.
        String methodName = "call.address.list.extension.get";
        String version = "1.0";
        Map<String, String> paramFields = new HashMap<String, String>();
        paramFields.put("addressListId", addressListId);
        List<String> ignoreSignParams = new ArrayList<String>();
        return getApiUrl(methodName, version, paramFields, ignoreSignParams);
    }

    /**
     * Api Url.
     *
     * @param methodName        方法名称
     * @param version           版本
     * @param paramFields       附加参数
     * @param ignoreFieldNames  不进行签名的附加参数名
     * @return API URL
     */
    private String getApiUrl(String methodName, String version,
                             Map<String, String> paramFields, List<String> ignoreFieldNames) {
        // Signs the form and prefixes it with the instance serverUrl. Nearly every endpoint method
        // in this class comes through here.
        return buildGetUrl(serverUrl,
                getRequestForm(methodName, version, paramFields, ignoreFieldNames));
    }

    /**
     * Address.
     *
     * @param methodName
     * @param version
     * @param paramFields
     * @param ignoreFieldNames
     * @return
     */
    private String getAddressUrl(String methodName, String version, Map<String, String> paramFields, List<String> ignoreFieldNames) {
        // Same as getApiUrl except for the base address, which is addressUrl.
        return buildGetUrl(addressUrl, getRequestForm(methodName, version, paramFields, ignoreFieldNames));
    }

    /**
     * Api Url.(指定服务器地址)
     *
     * @param mServerUrl        服务器地址
     * @param methodName        方法名称
     * @param version           版本
     * @param paramFields       附加参数
     * @param ignoreFieldNames  不进行签名的附加参数名
     * @return API URL
     */
    private String getApiUrl(String mServerUrl, String methodName, String version,
                             Map<String, String> paramFields, List<String> ignoreFieldNames) {
        // Lets the caller pick the base address while keeping the same signing path.
        return buildGetUrl(mServerUrl,
                getRequestForm(methodName, version, paramFields, ignoreFieldNames));
    }

    /**
     * 取得请求表单
     *
     * @param methodName       方法名
     * @param version          版本
     * @param paramFields      请求参数
     * @param ignoreFieldNames 不进行签名的附加参数名
     * @return 请求表单
     */
    public Map<String, String> getRequestForm(String methodName, String version,
                                              Map<String, String> paramFields, List<String> ignoreFieldNames) {
        // A LinkedHashMap keeps insertion order, so the public parameters lead the URL and sign,
        // appChannel and appVersion come last.
        Map<String, String> form = new LinkedHashMap<String, String>(16);
        // Without a Context the lookups are skipped, and appChannel and appVersion keep whatever
        // they last held: empty strings on a fresh instance.
        if (context != null) try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the channel meta-data entry as a String first, because the manifest value may
            // have been stored as a number.
            appChannel = appInfo.metaData.getString("UMENG_CHANNEL");
            if (TextUtils.isEmpty(appChannel)) {
                // Falls back to the integer form; an absent entry gives 0, so the channel becomes
                // "0".
                appChannel = appInfo.metaData.getInt("UMENG_CHANNEL") + "";
            }
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException only the stack trace is printed; the form is still built
            // with the previous channel and version.
            e.printStackTrace();
        }
        // 必须包含的固定参数
        form.put(APP_KEY, appKey);
        form.put(METHOD, methodName);
        form.put(VERSION, version);
        form.put(FORMAT, format);
        form.put(LOCALE, locale);
        // The timestamp is part of the signed data, so every call yields a different signature
        // even for identical fields.
        form.put(TIMESTAMP, TimeUtil.getCurrentTimeMillis());
        // The session id is added, and signed, only when set.
        if(sessionId != null) {
        	form.put(SESSION_ID, sessionId);
        }

        // 根据项目需要添加自定义参数（无需编码）
        form.putAll((paramFields));

        // Computed over everything inserted so far, minus ignoreFieldNames. Caller fields with the
        // same name as a public key have already replaced it through putAll, so the replacement is
        // what gets signed.
        String signValue = sign(form, ignoreFieldNames, appSecret);
        form.put(SIGN, signValue);

        // Put after signing, so these two values can change without invalidating the sign
        // parameter.
        form.put(APP_CHANNEL, appChannel);
        form.put(APP_VERSION, appVersion);
        return form;
    }

    /**
     * 对每个非空参数值使用UTF-8进行编码，空值参数被丢弃
     *
     * @param params 参数值
     * @return 编码后的参数值
     */
    public static Map<String, String> encodeMapValue(Map<String, String> params) {
        // Returns null for null or empty input rather than an empty map, so callers must check
        // before iterating.
        Map<String, String> newParamFields = null;
        if (params != null && !params.isEmpty()) {
            newParamFields = new LinkedHashMap<String, String>(16);
            Set<Map.Entry<String, String>> entries = params.entrySet();
            String name;
            String value;
            for (Map.Entry<String, String> entry : entries) {
                name = entry.getKey();
                value = entry.getValue();
                // Values that are null, empty or whitespace-only are dropped entirely. For example
                // {a:"x", b:" "} yields {a:"x"}.
                if (!isEmpty(value)) {
                    try {
                        // An UnsupportedEncodingException skips just that entry, so the output can
                        // lack keys the input had.
                        newParamFields.put(name, URLEncoder.encode(value, DEFAULT_CHARSET));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return newParamFields;
    }

    /**
     * Keys are appended raw and only values are encoded. A form {appKey:"k", method:"a b"} gives
     * serverUrl + "?appKey=k&method=a+b".
     */
    public String buildGetUrl(String serverUrl, Map<String, String> form) {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(serverUrl);
        requestUrl.append("?");
        // Starts empty so the first pair follows "?" directly; every later pair is preceded by
        // "&".
        String joinChar = "";
        for (Map.Entry<String, String> entry : form.entrySet()) {
            requestUrl.append(joinChar);
            requestUrl.append(entry.getKey());
            requestUrl.append("=");
            try {
                // URLEncoder.encode throws NullPointerException for a null value. The catch turns
                // that into "key=" with nothing after it, so a null never aborts the build.
                requestUrl.append(URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET));
            } catch (UnsupportedEncodingException | NullPointerException ignored) {
            }
            joinChar = "&";
        }
        return requestUrl.toString();
    }

    /**
     * 判断字符串是否是全部空白字符
     *
     * @param str 对象
     * @return true表示null或者是全部空白字符
     */
    public static boolean isEmpty(String str) {
        // A null or empty string counts as empty; so does one made only of whitespace, e.g. "  \t"
        // returns true.
        if (str == null || str.length() == 0) {
            return true;
        }
        for (int i = 0, cnt = str.length(); i < cnt; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 添加 sign 签名
     *
     * @param paramValues 默认参数方法
     * @param appSecret   appSecret
     * @return sign签名
     */
    public static String sign(Map<String, String> paramValues, String appSecret) {
        // Signs every key in the map, since no names are ignored.
        return sign(paramValues, null, appSecret);
    }

    /**
     * 添加 sign 签名
     *
     * @param paramValues      默认参数方法
     * @param ignoreParamNames 忽略参数签名列表
     * @param appSecret        appSecret
     * @return sign签名
     */
    public static String sign(Map<String, String> paramValues, List<String> ignoreParamNames, String appSecret) {
        // Builds secret + name1value1 + name2value2 + ... + secret over the sorted names, hashes
        // it with SHA-1, and returns 40 uppercase hex characters.
        try {
            StringBuilder sb = new StringBuilder();
            List<String> paramNames = new ArrayList<String>(paramValues.size());
            // Works on a copy of the key set, so removing ignored names never changes the caller's
            // map.
            paramNames.addAll(paramValues.keySet());
            if (ignoreParamNames != null && ignoreParamNames.size() > 0) {
                for (String ignoreParamName : ignoreParamNames) {
                    // Names not present in the map are simply not found and cause no error.
                    paramNames.remove(ignoreParamName);
                }
            }
            // Natural String order is case-sensitive. Uppercase letters sort before lowercase, so
            // "appKey" comes before "format", and "Zed" would precede both.
            Collections.sort(paramNames);
            sb.append(appSecret);
            for (String paramName : paramNames) {
                // A null value adds only its name. With secret "s" and {a:"1", b:null} the string
                // is "sa1bs".
                sb.append(paramName).append(paramValues.get(paramName) == null ? "" : paramValues.get(paramName));
            }
            sb.append(appSecret);
            // UTF-8 bytes of the joined string are hashed, so non-ASCII values sign consistently
            // on any device.
            byte[] sha1Digest = getSHA1Digest(sb.toString());
            return byte2hex(sha1Digest);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps a missing-algorithm GeneralSecurityException in IOException; the sign method in turn
     * rethrows it as RuntimeException.
     */
    private static byte[] getSHA1Digest(String data) throws IOException {
        byte[] bytes;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            bytes = md.digest(data.getBytes("UTF-8"));
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse);
        }
        return bytes;
    }

    /**
     * Same pattern as getSHA1Digest but with MD5, giving a 16-byte digest instead of 20.
     */
    private static byte[] getMD5Digest(String data) throws IOException {
        byte[] bytes;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            bytes = md.digest(data.getBytes("UTF-8"));
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse);
        }
        return bytes;
    }

    /**
     * Two uppercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String byte2hex(byte[] bytes) {
        StringBuilder sign = new StringBuilder();
        String hex;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF removes sign extension. Byte -1 becomes 255, giving "ff" rather
            // than "ffffffff".
            hex = Integer.toHexString(bytes[i] & 0xFF);
            // Single-digit results get a leading zero; byte 10 gives "a", which is written as
            // "0A", keeping each byte at two characters.
            if (hex.length() == 1) {
                sign.append("0");
            }
            sign.append(hex.toUpperCase());
        }
        return sign.toString();
    }

    public enum RedEnvelopeAction {
        call, shake
    }

}
