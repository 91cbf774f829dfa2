/*
 * Process-wide SDK client that holds the app credentials and drives a connection from a
 * configuration check to SIP registration, reporting the result to static listeners. connect
 * validates the fields, registers a connectivity receiver and hands off to CallDispatcher. The
 * prober callback sets the SIP domain, onConnectInfo starts registration, and startRegister
 * installs the account on the main-looper handler. The registration listener then moves the static
 * state among 10 (idle), 11 (connecting) and 12 (connected) and posts success or failure to each
 * listener on that handler. init must run first, since it supplies the context and the handler
 * that later steps use.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.beltanex.base.AccountStore;
import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCore;
import com.beltanex.core.FYSipCoreFactoryImpl;
import com.beltanex.core.FYSipProxyConfig;
import com.beltanex.core.SipCoreException;
import com.beltanex.core.SipCoreListenerBase;
import com.beltanex.sdk.util.IpIspResolver;
import com.beltanex.sdk.util.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FYClient {
    public static final int STATE_IDLE = 10;
    public static final int STATE_CONNECTED = 12;
    /**
     * Shared by all callers without synchronization. Duplicates are kept, so a listener added
     * twice is called twice per event, and removeListener drops one occurrence.
     */
    private static List<FYClientListener> listeners = new ArrayList<>();
    // 连接状态 10：空闲, 11：连接中, 12：已连接
    private static volatile int state = STATE_IDLE;

    Context context;
    String sipDomain;
    String phoneId;
    String phonePwd;
    protected String clientIp;              // 客户端IP
    /**
     * ISP type of the client IP and network quality from the last startRegister; both are -1 until
     * then, and qualityType feeds getMyFyAccountNetState.
     */
    protected int clientIpIsp = -1;
    protected int qualityType = -1;
    private String appId;
    private String appToken;
    private String accountId;
    private String accountPwd;
    private String channelId;
    private Handler handler;
    /**
     * connect and disconnect check this before calling unregisterReceiver.
     */
    private volatile boolean receiverRegistered = false;
    private NetworkChangeReceiver networkReceiver;

    /**
     * One listener instance for the object's lifetime, so startRegister can remove it before
     * adding it and the SIP core does not hold it twice.
     */
    SipCoreListenerBase registrationListener = new RegistrationListenerImpl();
    private ProberListenerImpl proberListener = new ProberListenerImpl();

    /**
     * Matches the connectivity-change broadcast that NetworkChangeReceiver acts on.
     */
    private IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    private FYClient(){
    }

    public static FYClient instance(){
        return InstanceHolder.instance;
    }

    public String getAccountId(){
        return accountId;
    }

    public String getAccountPwd(){
        return accountPwd;
    }

    public String getAppId(){
        return appId;
    }

    public String getAppToken(){
        return appToken;
    }

    public String getChannelId() {
        return channelId;
    }

    static int getState() {
        return state;
    }

    /**
     * Stores the application context rather than the caller's, so a passed Activity is not held by
     * the singleton. The handler is bound to the main looper, which puts every listener callback
     * and the whole body of startRegister's task on the main thread.
     */
    public void init(Context context, String channelId, boolean logEnabled) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        Logger.init(this.context, logEnabled);
        FYSipCoreFactoryImpl.init();
        handler = new Handler(context.getMainLooper());
        Logger.print("Feiyu SDK init, version:" + getVersion() + ", release:true");
    }

    public static String getVersion() {
        return "1.2.7";
    }

    public static void addListener(FYClientListener listener) {
        if (listener != null) {
            listeners.add(listener);
        } else {
            Logger.print("FYClientListener can not be null.");
        }
    }

    public static void removeListener(FYClientListener listener) {
        listeners.remove(listener);
    }

    public void setRing(Uri ring) {
        // A null Uri is stored as the marker string no_ring instead of being passed through.
        String r = "no_ring";
        if (ring != null) {
            r = ring.toString();
        }
        Logger.info("FYClient", "invoke setRing(): " + ring);
        ApiEndpoints.setRing(context, r);
    }

    public String getRing() {
        Logger.info("FYClient", "invoke getRing()");
        return ApiEndpoints.getRing(context);
    }

    public boolean isVibratorEnabled() {
        Logger.info("FYClient", "invoke isVibratorEnabled()");
        return ApiEndpoints.isVibratorEnabled(context);
    }

    public void setVibratorEnabled(boolean enabled) {
        Logger.info("FYClient", "invoke setVibratorEnabled(): " + enabled);
        ApiEndpoints.setVibratorEnabled(context, enabled);
    }

    public boolean isConnected() {
        // Connected means the static state is 12, which in this class is set only on a
        // RegistrationOk event.
        return state == 12;
    }

    public void disconnect() {
        Logger.info("FYClient", "invoke disconnect()");
        // Logout is sent only when a connection was at least in progress and init has run. stopSip
        // and receiver removal run in every case, and removal errors are only logged.
        if (state != STATE_IDLE && context != null) {
            CallDispatcher.logout(context, accountId, phoneId);
        }
        stopSip();
        try {
            if (receiverRegistered) {
                Logger.debug();
                context.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    /**
     * 连接接口
     */
    public synchronized void connect(String appId, String appToken, String accountId, String accountPwd) {
        // A second connect while the state is 11 is ignored. Because the method is synchronized,
        // two callers cannot both pass this check.
        if (state == 11) {
            Logger.print("Can not call connect when connecting.");
            return;
        }
        // Setting connecting before validation matters because notifyConnectionFailed does nothing
        // while idle, so a failed checkConfig would otherwise raise no callback. Example: connect
        // with an empty appToken moves 10 to 11, checkConfig reports 301002, the state returns to
        // 10, and each listener gets onConnectionFailed.
        setConnecting();
        this.appId = appId;
        this.appToken = appToken;
        this.accountId = accountId;
        this.accountPwd = accountPwd;
        if (checkConfig()) {
            Logger.info("FYClient", "invoke connect().");
            CallDispatcher.prepare(context);
            // The current network type seeds the new receiver, so only a later change away from
            // this type can schedule a reconnect.
            int netType = NetworkUtil.getNetworkType(context);
            if (receiverRegistered && networkReceiver != null) {
                try {
                    context.unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                    Logger.error();
                }
            }
            networkReceiver = new NetworkChangeReceiver(netType);
            // Each connect registers a new receiver; the previous one is unregistered first.
            context.registerReceiver(networkReceiver, connectivityFilter);
            receiverRegistered = true;
            CallDispatcher.request(context, false, null);
        }
    }

    /**
     * Called by the network reconnect path; it repeats the dispatcher preparation from connect
     * without touching credentials, state or the receiver.
     */
    final void reset() {
        CallDispatcher.prepare(context);
    }

    /**
     * 判断接口内参数是否为空
     */
    final boolean checkConfig() {
        // Checks run in a fixed order and stop at the first empty field, so one code is reported:
        // 301000 for a missing context, then 301001 to 301005 for appId, appToken, accountId,
        // accountPwd and channelId. Each failure goes through notifyConnectionFailed, which resets
        // a non-idle state to idle.
        if (context == null) {
            notifyConnectionFailed(301000, 0);
        } else if (TextUtils.isEmpty(appId)) {
            notifyConnectionFailed(301001, 0);
        } else if (TextUtils.isEmpty(appToken)) {
            notifyConnectionFailed(301002, 0);
        } else if (TextUtils.isEmpty(accountId)) {
            notifyConnectionFailed(301003, 0);
        } else if (TextUtils.isEmpty(accountPwd)) {
            notifyConnectionFailed(301004, 0);
        } else if (TextUtils.isEmpty(channelId)) {
            notifyConnectionFailed(301005, 0);
        } else {
            return true;
        }
        return false;
    }

    /**
     * 上传日志
     */
    public void uploadLog(FYUploadLogListener listener) {
        Logger.info("FYClient", "invoke uploadLog().");
        CallDispatcher.request(context, true, listener);
    }

    public FYAccountNetState getMyFyAccountNetState(){
        if (isConnected()) {
            // qualityType is the netQuality from the last startRegister. While disconnected, the
            // answer is Offline whatever that value is.
            return FYAccountNetState.fromInt(qualityType);
        }
        return FYAccountNetState.Offline;
    }

    public void getFyAccountNetState(String[] fyAccountIds, FYAccountNetStateCallback callback){
        // Accepts 1 to 10 ids, so ten pass and eleven are rejected. Each rejection only logs and
        // returns, and the callback is not invoked for bad input.
        if (fyAccountIds == null || fyAccountIds.length == 0) {
            Logger.print("fyAccountIds can not be empty.");
            return;
        } else if (fyAccountIds.length > 10) {
            Logger.print("fyAccountIds length must be less than 10.");
            return;
        } else if (callback == null) {
            Logger.print("callback can not be null.");
            return;
        } else {
            CallDispatcher.queryNetState(context, fyAccountIds, callback);
        }
    }

    /**
     * 通知连接失败
     */
    final void notifyConnectionFailed(int code, int subCode) {
        // A failure while idle is dropped. Once the first failure moves the state to idle, later
        // failures go unreported until something sets it non-idle again.
        if (state == STATE_IDLE) {
            Logger.debug();
        } else {
            state = STATE_IDLE;
            final FYError error = new FYError(code, subCode);
            for (final FYClientListener listener : listeners) {
                // Without init the handler is null, so the state still resets but no listener
                // hears about it. Posting also means callbacks run later on the main thread, after
                // this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onConnectionFailed(error);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 置为连接中状态
     */
    private static void setConnecting() {
        // Only ever moves the state to 11. It is called from connect and from
        // RegistrationProgress, so a progress event can also pull a connected client back to
        // connecting.
        if (state == 11) {
            Logger.debug();
        } else {
            state = 11;
        }
    }

    /**
     * sip注销方法
     */
    final void stopSip() {
        try {
            // Both guards return quietly when the SIP manager or its core is absent, such as
            // before startRegister has created the manager.
            if (FYSipManager.getInstance() == null) {
                Logger.debug();
                return;
            }
            FYSipCore core = FYSipManager.getCore();
            if (core ==null) {
                Logger.debug();
                return;
            }

            AccountStore accountStore = AccountStore.getInstance();
            int defAccount = AccountStore.getDefaultAccountIndex();
            // Registration is torn down by deleting the default account and refreshing registers.
            // A negative index means there is no account to delete, and the refresh still runs.
            if (defAccount >=0) {
                AccountStore.deleteAccount(defAccount);
            }
            core.refreshRegisters();
        } catch (final Exception e) {
            if (context == null) {
                Logger.error();
            } else {
                Logger.exception("client", "sip_stopSipService error", e);
            }
        }
    }

    /** Connect info arrived (worker thread): register with the issued SIP account. */
    final void onConnectInfo(String phoneId, String phonePwd, int netQuality, int ispType) {
        // The client IP saved here is the one set by startProber, paired with the ISP type from
        // the connect info.
        IpIspResolver.save(context, clientIp, ispType);
        startRegister(phoneId, phonePwd, netQuality, ispType);
    }

    final void onConnectInfoFailed(int code, int subCode) {
        // Clearing the reconnect flag first means a later RegistrationCleared is reported as a
        // failure instead of being treated as part of a reconnect.
        NetworkChangeReceiver.clearReconnecting();
        notifyConnectionFailed(code, subCode);
    }

    final void startProber(String localIp, String[] domains) {
        // Records the local IP for onConnectInfo and starts a fresh prober. Its listener sets
        // sipDomain, which startRegister later uses as the account domain.
        clientIp = localIp;
        SipProber prober = new SipProber(proberListener, context);
        prober.startProber(domains);
    }

    final void startRegister(String phoneId, String phonePwd, int netQuality, int ispType) {
        this.phoneId = phoneId;
        this.phonePwd = phonePwd;
        this.qualityType = netQuality;
        this.clientIpIsp = ispType;
        // The SIP work runs on the main-looper handler, so callers on worker threads return at
        // once and results arrive only through listener callbacks. A null handler, from skipping
        // init, throws here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 初始化sip服务
                if (FYSipManager.getInstance() == null) {
                    Logger.debug();
                    FYSipManager.create(context);
                }
                Logger.debug();
                FYSipCore core = FYSipManager.getCoreIfReady();
                if(core !=null){
                    core.removeListener(registrationListener);
                    core.addListener(registrationListener);
                }
                // 初始化FYCall引擎
                FYCall.instance().init(context);

                try {
                    // Replaces the stored password with its decrypted form. Decryption errors map
                    // to sub-codes 300001 (encoding) and 300002 (anything else) under 300000, and
                    // the task stops.
                    FYClient.this.phonePwd = FYNativeHelper.decryptPwd(new String(FYClient.this.phonePwd.getBytes(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.exception("client", "sip_密码解密编码不支持", e);
                    notifyConnectionFailed(300000, 300001);
                    return;
                } catch (Exception e) {
                    Logger.exception("client", "sip_密码解密异常", e);
                    notifyConnectionFailed(300000, 300002);
                    return;
                }
                // An empty phone id gives 300003 and an empty decrypted password gives 300004;
                // registration runs only when both are present.
                if (TextUtils.isEmpty(FYClient.this.phoneId)) {
                    notifyConnectionFailed(300000, 300003);
                } else if (TextUtils.isEmpty(FYClient.this.phonePwd)){
                    notifyConnectionFailed(300000, 300004);
                } else {
                    try {
                        AccountStore accountStore = AccountStore.getInstance();
                        int defAccount = AccountStore.getDefaultAccountIndex();
                        String msg = "=====Default Account Index:" + defAccount;
                        Logger.debug();
                        // The previous default account is deleted and the store reloaded before
                        // counting, so count reflects the accounts left after that removal. If
                        // some remain, the default's username, password and domain are
                        // overwritten; if none remain, a new account is saved through the editor.
                        if (defAccount >=0) {
                            AccountStore.deleteAccount(defAccount);
                        }
                        accountStore.refresh();
                        accountStore.reload();
                        int count = AccountStore.getAccountCount();
                        String sipPrefix = "PhoneId:" + FYClient.this.phoneId + ", SipDomain:" + FYClient.this.sipDomain;
                        Logger.record(2, "client", "sip_" + sipPrefix);
                        if (count > 0) {
                            String s = "=======> " + sipPrefix;
                            Logger.debug();
                            AccountStore.setDefaultUsername(FYClient.this.phoneId);
                            AccountStore.setDefaultPassword(FYClient.this.phonePwd);
                            AccountStore.setDefaultDomain(FYClient.this.sipDomain);
                            FYSipManager.getCore().refreshRegisters();
                        }else{
                            AccountStore.AccountEditor editor = new AccountStore.AccountEditor(FYSipManager.getCore());
                            editor.setUsername(FYClient.this.phoneId);
                            editor.setPassword(FYClient.this.phonePwd);
                            editor.setDomain(FYClient.this.sipDomain);
                            editor.save();
                        }
                        // 加载账号
                        AccountStore.loadAccounts();
                        // Uses the core fetched at the top of the task. Exceptions here map to
                        // 300007 for a SipCoreException and 300005 for anything else.
                        core.refreshRegisters();
                    } catch (SipCoreException e) {
                        Logger.exception("client", "sip_新账户保存失败", e);
                        notifyConnectionFailed(300000, 300007);
                    } catch(Exception e) {
                        Logger.exception("client", "sip_register error", e);
                        notifyConnectionFailed(300000, 300005);
                    }
                }
            }
        });
    }


    /**
     * Maps SIP registration events onto the static state and the listener callbacks. Its guards
     * keep onConnectionSuccessful from firing again while already connected or after a network
     * reconnect.
     */
    private final class RegistrationListenerImpl extends SipCoreListenerBase {

        @Override
        public void registrationState(FYSipCore core, FYSipProxyConfig cfg, FYSipCore.RegistrationState state, String message) {
            String msg = "=====>> registrationState:" + state + " ,message:" + message;
            Logger.debug();
            if (state == FYSipCore.RegistrationState.RegistrationOk) {
                // During a network-triggered reconnect, a success while not yet connected does not
                // raise onConnected again; the state still returns to connected.
                if (NetworkChangeReceiver.isReconnecting() && FYClient.state != STATE_CONNECTED) {
                    FYClient.state = STATE_CONNECTED;
                } else if (FYClient.state == STATE_CONNECTED) {
                    Logger.debug();
                } else {
                    FYClient.state = STATE_CONNECTED;
                    for (final FYClientListener listener : listeners) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onConnectionSuccessful();
                                    }
                                }
                            });
                        }
                    }
                }
                // Success ends any reconnect, so the next Cleared event is treated as a real loss
                // of connection.
                NetworkChangeReceiver.clearReconnecting();
            } else if (state == FYSipCore.RegistrationState.RegistrationProgress) {
                setConnecting();
            } else if (state == FYSipCore.RegistrationState.RegistrationFailed) {
                Logger.record(1, "client", "sip_注册失败 " + message);
                // A message of exactly io error gives code 301101, and every other failure text
                // gives 300000. Both use sub-code 300006 and end any reconnect.
                if ("io error".equals(message)) {
                    notifyConnectionFailed(301101, 300006);
                } else {
                    notifyConnectionFailed(300000, 300006);
                }
                NetworkChangeReceiver.clearReconnecting();
            } else if (state == FYSipCore.RegistrationState.RegistrationCleared) {
                // During a reconnect a Cleared event is only logged; otherwise it becomes failure
                // 301100 with sub-code 300006.
                if (NetworkChangeReceiver.isReconnecting()) {
                    Logger.debug();
                } else {
                    notifyConnectionFailed(301100, 300006);
                }
            }
        }
    }

    private final class ProberListenerImpl implements FYSipServerProberListener {

        @Override
        public void proberSuccessful(SipServer server, ArrayList<SipServer> servers) {
            // The chosen server's domain becomes the one used by startRegister, and the full
            // probed list goes to CallDispatcher with it.
            sipDomain = server.domain;
            CallDispatcher.reportProberResult(context, server, servers);
        }

        @Override
        public void proberFailed(int errorCode) {
            // Prober error codes are passed on as the sub-code under 300000.
            notifyConnectionFailed(300000, errorCode);
        }
    }

    private static final class InstanceHolder {
        /**
         * Created once, when instance() first loads this holder class.
         */
        static final FYClient instance = new FYClient();
    }
}
