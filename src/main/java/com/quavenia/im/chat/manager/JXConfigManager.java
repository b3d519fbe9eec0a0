/*
 * Holds process-wide SDK configuration in one lazily created instance: the app key split into
 * tenant, app name and optional channel, several host lists, the locale, and data fetched from the
 * REST server. getRequestUrl turns a relative URI into an absolute URL from restHost, so
 * setRestHost must run before any fetch or submit; those methods then call HttpUtil and parse JSON
 * replies whose code field must equal 200. Satisfaction settings and quick questions are cached
 * after the first load and cleared by reset, while fetchDeveloperConfig requests again on every
 * call. Most state is plain unsynchronized fields; only getInstance and fetchSatisfication are
 * synchronized.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavenia.im.chat.common.config.DeveloperConfig;
import com.quavenia.im.chat.common.config.Server;
import com.quavenia.im.chat.common.config.Server.Host;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.common.factory.ConfigChecker;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JXConfigManager {
    /**
     * Created on the first getInstance call and kept for the life of the process; the constructor
     * is private, so getInstance is the only way to obtain it.
     */
    private static JXConfigManager instance = null;
    private final String logTag = "configmng";
    /**
     * Holds only the first two parts of the key, as tenant#app; a third channel part from
     * parseAppKey is stored in appChannel instead.
     */
    private String appKey;
    private String tenantId;
    private String appName;
    /**
     * Null means no channel; parseAppKey resets it to null whenever the key has only two parts.
     */
    private String appChannel = null;
    private String sessionToken;
    private long timestamp;

    private List<Host> ipHosts;

    private Host currentHost;
    private List<Host> socketHosts;
    private List<Host> mcsHosts;
    private List<Host> webHosts;
    private JXSatisfication satisfication;
    private JXMessage pendingMessage;
    private DeveloperConfig developerConfig;
    private List<String> quickQuestions;
    private JXCustomerConfig customerConfig;
    /**
     * Null means getLeaveMsgWebUrl falls back to Locale.getDefault(); reset puts it back to null.
     */
    private Locale locale;
    /**
     * The three derived names below are built from this value once at class load, so changing it
     * must go through setDomain or they keep the old base.
     */
    public static String domain = "jiaxincloud.com";
    public static String groupChatDomain = "groupchat." + domain;
    public static String chatRoomDomain = "chatroom." + domain;
    public static String workgroupDomain = "wkgroup." + domain;
    private String packageName;
    /**
     * When true, a real change of channel in setAppChannel can empty the customer-service message
     * list.
     */
    private boolean autoClearEnabled = false;

    private Server.Policy serverPolicy;

    /**
     * Base for every REST URL built by getRequestUrl; while it is null those URLs come back as
     * null.
     */
    private Host restHost;

    /**
     * Filled lazily with a built-in default by getLeaveMsgHost when setLeaveMsgHost has not
     * supplied one.
     */
    private Host leaveMsgHost;

    private JXConfigManager() {

    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public synchronized static JXConfigManager getInstance() {
        if (instance == null) {
            instance = new JXConfigManager();
        }
        return instance;
    }

    public static String getVersion() {
        return "2.4.3";
    }

    /**
     * Recomputes the group chat, chat room and workgroup names from the new base, e.g.
     * "example.org" gives "groupchat.example.org".
     */
    public static void setDomain(String domain) {
        JXConfigManager.domain = domain;
        groupChatDomain = "groupchat." + domain;
        chatRoomDomain = "chatroom." + domain;
        workgroupDomain = "wkgroup." + domain;
    }


    /**
     * Always returns true, even when the package info or its meta-data is missing; those cases are
     * only logged.
     */
    public final boolean loadAppKeyFromManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkgname = context.getPackageName();
        ApplicationInfo info = null;

        try {
            info = pm.getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            JXLog.e(JXLog.Module.config, logTag, "load", "not found applicationInfo " + e.getMessage());
        }
        if (info == null) {
            return true;
        }
        Bundle bundle = info.metaData;
        if (bundle == null) {
            JXLog.e(JXLog.Module.config, logTag, "load", "no metadata in application");
            return true;
        }

        // Reads the JX_APPKEY meta-data entry; a missing entry gives null, which parseAppKey
        // ignores.
        String appKeyValue = bundle.getString("JX_APPKEY");
        // The test is on the field, not the manifest value, so a key already set through
        // parseAppKey wins over the manifest.
        if (TextUtils.isEmpty(appKey)) {
            parseAppKey(appKeyValue);
        }

        return true;
    }

    /**
     * Returns null for a null topic; otherwise makes sure the topic begins with the app key.
     */
    public final String prefixAppKey(String topic) {
        if (topic == null) {
            return null;
        }
        // With appKey "t1#app", topic "room" becomes "t1#app_room" while "t1#app_room" is returned
        // unchanged, so prefixing twice has no further effect.
        if (!topic.startsWith(appKey)) {
            StringBuffer buf = new StringBuffer();
            buf.append(appKey).append("_").append(topic);
            topic = buf.toString();
        }
        return topic;
    }

    public final String getAppKey() {
        return appKey;
    }


    // b#c#  --> ill
    // b#c#c --> ok
    public final void parseAppKey(String newappKey) {
        // A null key is ignored and leaves the current key, tenant, app name and channel
        // unchanged; so does any key rejected by the checks below.
        if (newappKey == null) {
            return;
        }

        // A leading '#' would make the first split part empty, so it is rejected before splitting.
        if (!newappKey.contains("#") || newappKey.startsWith("#")) {
            JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! appKey=" + newappKey);
            return;
        }

        String[] appKeyParts = newappKey.split("#");
        if (appKeyParts == null) {
            JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! appKey=" + newappKey);
            return;
        }

        if (appKeyParts.length <= 1) {
            JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! appKey=" + newappKey);
            return;
        }

        // Accepts alphanumeric parts joined by one or two '#' signs; the final group needs at
        // least one character, so "t1#app#ch" and "t1#app" pass but "b#c#" and "a#b" do not, and
        // more than two '#' signs never match.
        String regex = "^[0-9a-zA-Z]+#[0-9a-zA-Z]+#?[0-9a-zA-Z]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(newappKey);
        if (!m.find()) {
            JXLog.e(JXLog.Module.config, logTag, "load", "appkey is illega! appKey=" + newappKey);
            return;
        }

        // After the pattern check there are exactly two or three parts, so the index 2 below is
        // only read when a channel is present.
        appKeyParts = newappKey.split("#");
        if (appKeyParts.length > 2) {
            // For "t1#app#ch" this stores appKey "t1#app" and appChannel "ch"; the channel is
            // never kept inside appKey.
            this.appKey = appKeyParts[0] + "#" + appKeyParts[1];
            if (!TextUtils.isEmpty(appKeyParts[2].trim())) {
                appChannel = appKeyParts[2];
            } else {
                appChannel = null;
            }
        } else {
            this.appKey = newappKey;
            appChannel = null;
        }

        // Tenant and app name are taken from the split in both branches, e.g. "t1" and "app".
        tenantId = appKeyParts[0];
        appName = appKeyParts[1];
    }

    /**
     * Turns "t1#app" into "t1/app" for use as a URL path; before any key is parsed a fixed path is
     * returned.
     */
    public String getUrlOfAppKey() {
        if (appKey == null) {
            return "jiaxin/mcs";
        }
        return appKey.replace("#", "/");
    }

    public final String getAppName() {
        return appName;
    }

    public final void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public final String getTenantId() {
        return tenantId;
    }


    /**
     * Work happens only on a real change; passing the current channel again does nothing.
     */
    public final void setAppChannel(String appChannel) {
        if (!appChannel.equals(this.appChannel)) {
            this.appChannel = appChannel;
            // Clears the customer-service conversation only when auto clear is on and
            // ConfigChecker reports no configuration, so the old channel's messages are dropped.
            if (getInstance().autoClearEnabled && !ConfigChecker.isConfigured()) {
                MessageChatManager.getInstance().getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE).getMessageList().clear();
            }
        }

    }

    public final String getAppChannel() {
        return appChannel;
    }


    public final void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public final Host getCurrentHost() {
        return currentHost;
    }

    public final void setCurrentHost(Host currentHost) {
        this.currentHost = currentHost;
    }

    public final void setRestHost(Host currentRest) {
        this.restHost = currentRest;
    }


    /**
     * Builds a default host on first use and keeps it, so later calls return the same object until
     * setLeaveMsgHost replaces it.
     */
    private Host getLeaveMsgHost() {
        if (leaveMsgHost == null) {
            JXLog.d("[getCurrentLeaveMsgHost]current leave msg host is null , user default host");
            leaveMsgHost = new Host();
            leaveMsgHost.domain = "jiaxincloud.com";
            leaveMsgHost.ip = "web.jiaxincloud.com";
            // Port 0 makes getLeaveMsgWebUrl leave the port out of the URL.
            leaveMsgHost.port = 0;
            leaveMsgHost.protocol = "https";
        }
        return leaveMsgHost;
    }

    public final void setLeaveMsgHost(Host leaveMsgHost) {
        this.leaveMsgHost = leaveMsgHost;
    }

    public final void setIpHosts(List<Host> ipHosts) {
        this.ipHosts = ipHosts;
    }

    public final void setSocketHosts(List<Host> socketHosts) {
        this.socketHosts = socketHosts;
    }


    public final List<Host> getMcsHosts() {
        return mcsHosts;
    }

    public final void setMcsHosts(List<Host> mcsHosts) {
        this.mcsHosts = mcsHosts;
    }

    public final void setWebHosts(List<Host> webHosts) {
        this.webHosts = webHosts;
    }

    public final void setServerPolicy(Server.Policy serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public final JXSatisfication getSatisfication() {
        return satisfication;
    }


    public final DeveloperConfig getDeveloperConfig() {
        return developerConfig;
    }


    /**
     * Returns null, after logging, when no REST host has been set or building the string throws;
     * callers pass that null straight to HttpUtil.
     */
    public String getRequestUrl(String uri) {
        if (restHost == null) {
            JXLog.e(JXLog.Module.config, logTag, "geturl", "current rest host is null");
            return null;
        }

        try {
            String ip = restHost.ip;
            int port = restHost.port;
            String proto = restHost.protocol;

            StringBuffer buf = new StringBuffer();
            // Protocol is compared ignoring case, and any value other than https, including null,
            // gives plain http.
            if (proto != null && "https".equalsIgnoreCase(proto)) {
                buf.append("https");
            } else {
                buf.append("http");
            }

            buf.append("://").append(ip).append(":").append(port);
            buf.append(uri);

            return buf.toString();
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.config, logTag, "geturl", "uri=" + uri);
            JXLog.e(JXLog.Module.config, logTag, "geturl", ex.getMessage(), ex);
        }
        return null;

    }

    /**
     * Synchronized so concurrent callers share one request and one cached result instead of each
     * fetching.
     */
    final synchronized JXSatisfication fetchSatisfication() {
        final String methodName = "sitisfication";
        // A cached result is returned without a request; only a successful parse sets the cache,
        // so a failed call is retried on the next call until reset clears it.
        if (satisfication != null) {
            JXLog.d(JXLog.Module.config, this.logTag, methodName, "satisfication has fetched from server");
            return satisfication;
        }
        String uri = JXEntityFactory.getInstance().getUri().getSatisfyUri();
        String requestUrl = getRequestUrl(uri);
        String responseContent = null;

        try {
            JXResponseEntity response = HttpUtil.request(requestUrl, null, "GET");
            responseContent = response.getContent();

            JSONObject json = new JSONObject(responseContent);
            int code = json.getInt("code");
            // Only a code of 200 in the JSON body counts as success; any other code logs the
            // server message and falls through to return null.
            if (200 == code) {
                JXSatisfication satisfication = new JXSatisfication();
                String hint = json.getString("title");
                String thanksMsg = json.getString("thanksMsg");

                satisfication.setHint(hint);
                satisfication.setThanksMsg(thanksMsg);

                int type = json.getInt("satisfyType");
                satisfication.setSatisficationType(type);

                List<JXSatisfication.Option> options = new ArrayList<JXSatisfication.Option>();
                JSONArray optsArray = json.getJSONArray("satisfyList");
                // Each entry needs optionId and optionText; a missing key throws, and the catch
                // below then discards the whole result.
                if (optsArray != null) {
                    for (int i = 0; i < optsArray.length(); i++) {
                        JXSatisfication.Option opt = new JXSatisfication.Option();
                        JSONObject jsonObject = optsArray.getJSONObject(i);
                        int value = jsonObject.getInt("optionId");
                        opt.setValue(value);
                        String text = jsonObject.getString("optionText");
                        opt.setText(text);


                        options.add(opt);
                    }
                }

                satisfication.setOptions(options);

                JSONObject sjson = null;
                if (json.has("satisfyInvite")) {
                    sjson = json.getJSONObject("satisfyInvite");
                }

                // A missing satisfyInvite object or appFlag equal to 1 shows the hint; any other
                // flag value hides it.
                if (sjson == null || sjson.getInt("appFlag") == 1) {
                    satisfication.setShowHint(true);
                } else {
                    satisfication.setShowHint(false);
                }

                sjson = null;
                if (json.has("satisfyThanks")) {
                    sjson = json.getJSONObject("satisfyThanks");
                }

                // Same rule for the thanks message: shown unless satisfyThanks exists with an
                // appFlag other than 1.
                if (sjson == null || sjson.getInt("appFlag") == 1) {
                    satisfication.setShowThanksMeg(true);
                } else {
                    satisfication.setShowThanksMeg(false);
                }

                JXLog.d(JXLog.Module.config, this.logTag, methodName, "get satisfication success");
                this.satisfication = satisfication;
                return satisfication;

            } else {

                String errorMsg = json.getString("message");
                JXLog.e(JXLog.Module.config, this.logTag, methodName, "get content failed " + code + ":" + errorMsg);
            }
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.config, this.logTag, methodName, "uri=" + uri);
            JXLog.e(JXLog.Module.config, this.logTag, methodName, ex.getMessage(), ex);
        }

        // Null signals that no survey settings are available this time; nothing is cached for a
        // failure.
        return null;
    }

    /**
     * Runs putSatisfication on the shared executor but waits on get(), so the caller blocks until
     * the PUT finishes.
     */
    final boolean submitSatisficationAsync(final String agent, final int value) {
        final String methodName = "submitsitisfication";
        Callable task = new Callable() {
            @Override
            public Object call() throws Exception {
                putSatisfication(agent, value);
                return true;
            }

        };
        boolean result = false;
        try {
            // A non-200 reply makes putSatisfication throw, which get() rethrows wrapped; the
            // catch turns that and any other failure into false.
            result = (Boolean) JXAsyncService.getInstance().getExecutor().submit(task).get();
        } catch (Exception ex) {
            JXLog.e(JXLog.Module.config, this.logTag, methodName, ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Returns true only on code 200; every failure path throws, so callers see either true or an
     * exception.
     */
    final boolean putSatisfication(String agent, int value) throws Exception {
        final String methodName = "submitsitisfication";
        String uri = JXEntityFactory.getInstance().getUri().getSubmitSatisfyUri(agent);
        String requestUrl = getRequestUrl(uri);
        String responseContent = null;

        try {
            JSONObject postJsonObj = new JSONObject();
            // The request body is a single field, e.g. value 3 sends {"satisfyOptionId":3} with
            // PUT.
            postJsonObj.put("satisfyOptionId", value);
            JXResponseEntity response = HttpUtil.request(requestUrl, postJsonObj.toString(), "PUT");

            responseContent = response.getContent();

            JSONObject json = new JSONObject(responseContent);

            int code = json.getInt("code");
            if (200 == code) {
                return true;
            } else {
                String errorMsg = json.getString("message");
                JXLog.e(JXLog.Module.config, this.logTag, methodName, "get content failed " + code + ":" + errorMsg);
                // This exception is caught by the block below, logged a second time there with the
                // URI, and rethrown to the caller.
                throw new Exception(code + ":" + errorMsg);

            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, this.logTag, methodName, "uri=" + uri);
            JXLog.e(JXLog.Module.config, this.logTag, methodName, e.getMessage(), e);
            throw e;
        }

    }


    /**
     * Not cached: every call sends a new request and replaces developerConfig with the result.
     */
    final DeveloperConfig fetchDeveloperConfig() {
        final String methodName = "loadDeveloperConfig";
        String uri = JXEntityFactory.getInstance().getUri().getDeveloperConfigUri();
        String requestUrl = getRequestUrl(uri);
        String responseContent = null;

        try {
            JXResponseEntity response = HttpUtil.request(requestUrl, null, "GET");
            responseContent = response.getContent();

            JSONObject json = new JSONObject(responseContent);
            int code = json.getInt("code");
            if (200 == code) {
                JSONObject jsonObj = json.getJSONObject("developerConfig");
                DeveloperConfig developerConfig = new DeveloperConfig();

                // Each flag is copied only when present, so absent keys keep whatever defaults
                // DeveloperConfig sets.
                if (jsonObj.has("timeOutNotifyFlag")) {
                    int timeoutNotifyFlag = jsonObj.getInt("timeOutNotifyFlag");
                    developerConfig.setTimeOutNotifyFlag(timeoutNotifyFlag);
                }

                if (jsonObj.has("timeOutInterval")) {
                    int timeoutInterval = jsonObj.getInt("timeOutInterval");
                    developerConfig.setTimeOutInterval(timeoutInterval);
                }

                if (jsonObj.has("maxRoomNum")) {
                    int maxroomcnt = jsonObj.getInt("maxRoomNum");
                    developerConfig.setMaxRoomNum(maxroomcnt);
                }

                if (jsonObj.has("maxRoomUsersNum")) {
                    int maxperroom = jsonObj.getInt("maxRoomUsersNum");
                    developerConfig.setMaxRoomUsersNum(maxperroom);
                }

                if (jsonObj.has("agentAccessType")) {
                    int accessType = jsonObj.getInt("agentAccessType");
                    developerConfig.setAgentAccessType(accessType);
                }

                if (jsonObj.has("satisfyNotifyFlag")) {
                    int satisfyNotifyFlag = jsonObj.getInt("satisfyNotifyFlag");
                    developerConfig.setSatisfyNotifyFlag(satisfyNotifyFlag);
                }

                if (jsonObj.has("robotFlag")) {
                    int robotFlag = jsonObj.getInt("robotFlag");
                    developerConfig.setRobotFlag(robotFlag);
                }

                if (jsonObj.has("agentHeadImg")) {
                    String agentHeadImg = jsonObj.getString("agentHeadImg");
                    developerConfig.setAgentHeadImg(agentHeadImg);
                }

                if (jsonObj.has("offlineReceptionFlag")) {
                    int value = jsonObj.getInt("offlineReceptionFlag");
                    developerConfig.setOfflineReceptionFlag(value);
                }

                if (jsonObj.has("rbtAutoTransferNum")) {
                    int value = jsonObj.getInt("rbtAutoTransferNum");
                    developerConfig.setRbtAutoTransferNum(value);
                }

                if (jsonObj.has("recallMsg")) {
                    String value = jsonObj.getString("recallMsg");
                    developerConfig.setRecallMsg(value);
                }

                if (jsonObj.has("visitorSatisfyFlag")) {
                    int value = jsonObj.getInt("visitorSatisfyFlag");
                    developerConfig.setVisitorSatisfyFlag(value);
                }

                if (jsonObj.has("endSessionSatisfyFlag")) {
                    int value = jsonObj.getInt("endSessionSatisfyFlag");
                    developerConfig.setEndSessionSatisfyFlag(value);
                }

                if (jsonObj.has("prepareFlag")) {
                    int value = jsonObj.getInt("prepareFlag");
                    developerConfig.setPrepareFlag(value);
                }

                if (jsonObj.has("agentSendLimit")) {
                    int value = jsonObj.getInt("agentSendLimit");
                    developerConfig.setAgentSendLimit(value);
                }

                if (jsonObj.has("visitorSendLimit")) {
                    int value = jsonObj.getInt("visitorSendLimit");
                    developerConfig.setVisitorSendLimit(value);
                }

                if (jsonObj.has("sessionForceCloseFlag")) {
                    int value = jsonObj.getInt("sessionForceCloseFlag");
                    developerConfig.setSessionForceCloseFlag(value);
                }

                if (jsonObj.has("orderEditClosed")) {
                    int value = jsonObj.getInt("orderEditClosed");
                    developerConfig.setOrderEditClosed(value);
                }

                if (jsonObj.has("orderUploadFile")) {
                    int value = jsonObj.getInt("orderUploadFile");
                    developerConfig.setOrderUploadFile(value);
                }

                if (jsonObj.has("orderAttachSize")) {
                    int value = jsonObj.getInt("orderAttachSize");
                    developerConfig.setOrderAttachSize(value);
                }


                //座席控制：发表情、截屏、文件、音频、视频
                if (jsonObj.has("agentSendLimit2")) {
                    // Once this object is present, all five can-keys must be present too; one
                    // missing key throws and the whole fetch falls back to an empty
                    // DeveloperConfig.
                    JSONObject xjson = jsonObj.getJSONObject("agentSendLimit2");
                    String emotion = xjson.getString("canEmotion");
                    developerConfig.getAgentSendLimit2().setCanEmotion(emotion);

                    String screenCut = xjson.getString("canCut");
                    developerConfig.getAgentSendLimit2().setCanCut(screenCut);

                    String file = xjson.getString("canFile");
                    developerConfig.getAgentSendLimit2().setCanFile(file);

                    String audio = xjson.getString("canAudio");
                    developerConfig.getAgentSendLimit2().setCanAudio(audio);

                    String video = xjson.getString("canVideo");
                    developerConfig.getAgentSendLimit2().setCanVideo(video);
                }

                //访客控制：发表情、截屏、文件、音频、视频
                if (jsonObj.has("visitorSendLimit2")) {
                    JSONObject vjson = jsonObj.getJSONObject("visitorSendLimit2");
                    String emotion = vjson.getString("canEmotion");
                    developerConfig.getVisitorSendLimit2().setCanEmotion(emotion);

                    String screenCut = vjson.getString("canCut");
                    developerConfig.getVisitorSendLimit2().setCanCut(screenCut);

                    String file = vjson.getString("canFile");
                    developerConfig.getVisitorSendLimit2().setCanFile(file);

                    String audio = vjson.getString("canAudio");
                    developerConfig.getVisitorSendLimit2().setCanAudio(audio);

                    String video = vjson.getString("canVideo");
                    developerConfig.getVisitorSendLimit2().setCanVideo(video);
                }

                if (jsonObj.has("ccOutsideMode")) {
                    int value = jsonObj.getInt("ccOutsideMode");
                    developerConfig.setCcOutsideMode(value);
                }


                JXLog.d(JXLog.Module.config, this.logTag, methodName, "get developer config success");
                // Stored before returning so getDeveloperConfig sees the same object later.
                this.developerConfig = developerConfig;
                return this.developerConfig;
            } else {
                String errorMsg = json.getString("message");
                JXLog.e(JXLog.Module.config, this.logTag, methodName, "get content failed " + code + ":" + errorMsg);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, this.logTag, methodName, "uri=" + uri);
            JXLog.e(JXLog.Module.config, this.logTag, methodName, e.getMessage(), e);
        }

        // On any failure a fresh empty DeveloperConfig is stored and returned, so after a call
        // both the return value and getDeveloperConfig are non-null.
        this.developerConfig = new DeveloperConfig();
        return this.developerConfig;
    }

    final List<String> getQuickQuestions() {
        // A cached list, including the empty one stored after a failure, is returned without a
        // request until reset sets the field back to null.
        if (quickQuestions != null) {
            return quickQuestions;
        }

        final String methodName = "getQuickQuestions";
        String uri = JXEntityFactory.getInstance().getUri().getQuickQuestionsUri();
        String requestUrl = getRequestUrl(uri);
        String responseContent = null;

        try {
            JXResponseEntity response = HttpUtil.request(requestUrl, null, "GET");
            responseContent = response.getContent();
            JXLog.d("get quick questions response" + "\r\n" + response);

            JSONObject json = new JSONObject(responseContent);
            int code = json.getInt("code");
            if (200 == code) {
                List<String> quickly = new ArrayList<String>();
                JSONArray ja = json.getJSONArray("questionList");
                if (ja != null) {
                    JSONObject jo;
                    for (int i = 0; i < ja.length(); i++) {
                        jo = ja.getJSONObject(i);
                        // Entries without a question key are skipped, so the list may be shorter
                        // than the array.
                        if (jo.has("question")) {
                            quickly.add(jo.getString("question"));
                        }
                    }
                }

                JXLog.d(JXLog.Module.config, this.logTag, methodName, "get quickly question success");
                this.quickQuestions = quickly;
                return quickQuestions;

            } else {
                String errorMsg = json.getString("message");
                JXLog.e(JXLog.Module.config, this.logTag, methodName, "get quickly question failed " + code + ":" + errorMsg);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, this.logTag, methodName, "uri=" + uri);
            JXLog.e(JXLog.Module.config, this.logTag, methodName, e.getMessage(), e);
        }
        // Caching the empty list means a failed load is not retried on later calls.
        this.quickQuestions = new ArrayList<String>();
        return this.quickQuestions;
    }

    /**
     * Builds the web page URL for leaving a message from the leave-message host, tenant, app name,
     * channel, current XMPP user name, the given workgroup and a language code.
     */
    public final String getLeaveMsgWebUrl(String workgroup) {
        StringBuilder leaveMsgWebUrl = new StringBuilder();

        leaveMsgWebUrl.append(getLeaveMsgHost().protocol)
                .append("://")
                .append(getLeaveMsgHost().ip);

        // A port of 0, as in the default host, gives a URL with no port part.
        if (getLeaveMsgHost().port != 0) {
            leaveMsgWebUrl.append(":")
                    .append(getLeaveMsgHost().port);
        }

        // Tenant, app name and channel are read from getInstance(), which is this same object.
        leaveMsgWebUrl.append("/jiaxin-phone.html?id=")
                .append(JXConfigManager.getInstance().tenantId)
                .append("&appName=")
                .append(JXConfigManager.getInstance().appName)
                .append("&appChannel=")
                .append(JXConfigManager.getInstance().appChannel)
                .append("&username=")
                .append(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername())
                .append("&currentWorkgroup=")
                .append(workgroup)
                .append("&lang=");

        Locale locale;
        // A locale given to setLocale overrides the device default.
        if (this.locale == null) {
            locale = Locale.getDefault();
        } else {
            locale = this.locale;
        }

        // Only English yields "en"; Chinese for HK or TW yields "zh-Hant", and every other case,
        // including any other language, yields "zh-Hans".
        if (locale.getLanguage().equals("en")) {
            leaveMsgWebUrl.append("en");
        } else if (locale.getLanguage().equals("zh")) {
            if (locale.getCountry().equals("CN")) {
                //简体
                leaveMsgWebUrl.append("zh-Hans");
            } else if (locale.getCountry().equals("HK")) {
                //繁体
                leaveMsgWebUrl.append("zh-Hant");
            } else if (locale.getCountry().equals("TW")) {
                //繁体
                leaveMsgWebUrl.append("zh-Hant");
            } else {
                //简体
                leaveMsgWebUrl.append("zh-Hans");
            }
        } else {
            //简体
            leaveMsgWebUrl.append("zh-Hans");
        }

        JXLog.d(JXLog.Module.mcs, logTag, "getLeaveMsgWebUrl", "leave message url = " + leaveMsgWebUrl.toString());
        return leaveMsgWebUrl.toString();
    }

    public final JXCustomerConfig getCustomerConfig() {
        return this.customerConfig;
    }

    public final void setCustomerConfig(JXCustomerConfig customerConfig) {
        this.customerConfig = customerConfig;
    }

    /**
     * Posts visitor details to the visitor-info URI; the method never throws, since every failure
     * is caught and logged.
     */
    public final void sendVisitorInfo() {
        final String methodName = "setVisitorInfo";
        JXCustomerConfig config = customerConfig;
        String uri = null;
        String requestUrl = null;
        String responseContent = null;
        JSONObject postJsonObj = new JSONObject();
        try {
            uri = JXEntityFactory.getInstance().getUri().getVisitorInfoUri();
            requestUrl = JXConfigManager.getInstance().getRequestUrl(uri);

            // A config without a cid sends an empty JSON object, so the server receives a post
            // with no visitor details.
            if (config != null && !TextUtils.isEmpty(config.getCid())) {

                JSONObject crm = new JSONObject();
                postJsonObj.put("cid", config.getCid());

                crm.put("name", config.getName());
                crm.put("sex", config.getSex());
                crm.put("address", config.getAddress());
                crm.put("city", config.getCity());
                crm.put("company", config.getCompany());
                crm.put("country", config.getCountry());
                crm.put("email", config.getEmail());
                crm.put("mobile", config.getMobile());
                crm.put("phone", config.getPhone());
                crm.put("province", config.getProvince());
                crm.put("remark", config.getRemark());
                crm.put("qq", config.getQq());

                // Extra fields go into the same crm object, so a key such as "name" here replaces
                // the standard value set above.
                if (config.getExtendFields() != null) {
                    for (Map.Entry<String, String> entry : config.getExtendFields().entrySet()) {
                        crm.put(entry.getKey(), entry.getValue());
                    }
                }
                postJsonObj.put("crm", crm);
                JXLog.d(JXLog.Module.mcs, logTag, methodName, "http request setVisitorInfo，post json = " + postJsonObj);
            } else {
                JXLog.d(JXLog.Module.mcs, logTag, methodName, "customer config is null or worry , set default info, config = " + config);
            }

            // The same postJsonObj is kept so the retry below can send exactly the same body.
            JXResponseEntity response = HttpUtil.request(requestUrl, postJsonObj.toString(), "POST");
            int code = response.getCode();
            responseContent = response.getContent();

            // This check uses the HTTP response code, unlike the fetch methods, which read a code
            // field from the JSON body.
            if (200 == code) {
                JXLog.d(JXLog.Module.mcs, logTag, methodName, "setVisitorInfo success.");
            } else {
                JXLog.w(JXLog.Module.mcs, logTag, methodName, "code:" + code);
                throw new JXException("setVisitorInfo exception.");
            }
        } catch (Exception ex) {
            //错误码为 401 时刷新 token 并重试发送访客信息
            JXLog.e(JXLog.Module.mcs, logTag, methodName, "http request error ," + ex.getMessage() + " , uri = " + requestUrl + ", json =" + responseContent, ex);
            // Only a JXException whose error code is 401 leads to a retry; other exceptions are
            // logged and the call ends.
            if (ex instanceof JXException) {
                if (((JXException) ex).getErrorCode() == 401) {
                    // The token is refreshed before the single retry so the second post can use
                    // the new credentials.
                    LoginInfoManager.getInstance().refreshToken();
                    try {
                        // One retry only; its result, success or failure, is just logged.
                        JXResponseEntity response = HttpUtil.request(requestUrl, postJsonObj.toString(), "POST");
                        if (response.getCode() == 200) {
                            JXLog.d(JXLog.Module.mcs, logTag, methodName, "refresh token try again, success");
                        } else {
                            JXLog.d(JXLog.Module.mcs, logTag, methodName, "refresh token try again faild again,res = " + response.getContent());
                        }

                    } catch (Exception ex1) {
                        JXLog.d(JXLog.Module.mcs, logTag, methodName, "setVisitorInfo occur exception1");
                    }

                } else {
                    JXLog.d(JXLog.Module.mcs, logTag, methodName, "setVisitorInfo occur exception2");
                }
            } else {
                JXLog.d(JXLog.Module.mcs, logTag, methodName, "setVisitorInfo occur exception3");
            }
        }
    }

    public final void setLocale(Locale locale) {
        JXLog.d(JXLog.Module.mcs, logTag, "setmLocale", "locale = " + locale);
        this.locale = locale;
    }

    public final boolean isAutoClearEnabled() {
        return autoClearEnabled;
    }

    public final void setAutoClearEnabled(boolean autoClearEnabled) {
        this.autoClearEnabled = autoClearEnabled;
    }

    /**
     * Clears the fetched data and per-user settings so the next fetchSatisfication and
     * getQuickQuestions request again; app key, hosts, domain and the auto clear flag are kept.
     */
    final void reset() {
        this.quickQuestions = null;
        this.satisfication = null;
        this.developerConfig = null;
        this.pendingMessage = null;
        this.customerConfig = null;
        this.locale = null;
    }


}
