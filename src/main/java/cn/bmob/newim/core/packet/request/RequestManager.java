/*
 * Keeps the in-memory list of pending socket requests, hands out their command ids, and makes the
 * two HTTP calls that fetch the message server address and offline messages. The create methods
 * take the next id from a shared counter, build the request, and list it so it can be found by id
 * or type and removed; every list change and lookup holds the list's monitor. The HTTP methods
 * return at once and report through their listener, saving the handshake time or message version
 * to preferences first.
 */
package cn.bmob.newim.core.packet.request;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PreferenceHelper;
import cn.bmob.newim.util.Utils;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile RequestManager INSTANCE;
    private static Object INSTANCE_LOCK = new Object();

    /**
     * Shared by every create method; it starts at 0, so the first request gets id 1.
     */
    private AtomicInteger ID = new AtomicInteger(0);


    /** The master list of requests being processed.
     *  Adding and removing are done while holding requests's monitor.
     */
    private final List<RequestObject> requests = new ArrayList<RequestObject>();
    Context globalContext;

    public RequestManager(Context context){
        this.globalContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * ctx. A null ctx on the first call throws in the constructor.
     */
    public static RequestManager getInstance(Context ctx){
        if (null== INSTANCE){
            synchronized (INSTANCE_LOCK){
                if (null== INSTANCE){
                    INSTANCE = new RequestManager(ctx);
                }
            }
        }
        return INSTANCE;
    }

    public RequestObject addRequest(RequestObject req){
        synchronized (requests){
            requests.add(req);
        }
        return req;
    }

    /**
     * Looks the request up first and then removes it under a second lock. If no request has that
     * id, the lookup gives null and remove(null) removes no request.
     */
    public void removeRequest(int cmdId){
        RequestObject req = getRequestByCommandId(cmdId);
        synchronized (requests) {
            requests.remove(req);
        }
    }

    /**
     * Returns a read-only view backed by the live list, not a copy, so later adds and removes show
     * through it.
     */
    public List<RequestObject> getCurrentRequestQueue(){
        return Collections.unmodifiableList(requests);
    }

    /**
     *  获取指定ID的请求
     */
    public RequestObject getRequestByCommandId(int cmdId){
        // Returns the first match in insertion order, or null when there is none. The stored short
        // id is widened for the int comparison, so id -5 matches cmdId -5.
        RequestObject req = null;
        synchronized (requests) {
            if (null != requests && requests.size() > 0){
                int nListSize = requests.size();
                for (int i = 0;i < nListSize;i ++){
                    RequestObject temp = requests.get(i);
                    if (temp.getCommandId() == cmdId){
                        req = temp;
                        break;
                    }
                }
            }
        }
        return req;
    }


    /**
     *  根据请求类型获取指定请求
     * @param cmdType 命令类型
     * @return 返回的对应命令类型的请求对象
     */
    public RequestObject getRequestByCommandType(CommandType cmdType){
        // Returns the oldest pending request of that type, or null. With several AUTH requests
        // queued, only the first one added is ever returned.
        RequestObject req = null;
        synchronized (requests) {
            if (null != requests && requests.size() > 0) {
                int nListSize = requests.size();
                for (int i = 0; i < nListSize; i++) {
                    RequestObject temp = requests.get(i);
                    if (temp.getCommandType() == cmdType) {
                        req = temp;
                        break;
                    }
                }
            }
        }
        return req;
    }

    /**
     *  创建登录请求
     * @param appKey 应用Key
     * @param objectId 用户objectId
     * @param listener 监听事件
     */
    public RequestObject createAuthRequest(String appKey,String objectId,AuthListener listener){
        // The id is taken before construction, and the request is listed before it is returned, so
        // it can be looked up as soon as the caller has it.
        RequestAuth requestAuth = new RequestAuth(getCommandId(),appKey,objectId,listener);
        return addRequest(requestAuth);
    }

    public RequestObject createHandShakeRequest(){
        RequestHandShake req = new RequestHandShake(getCommandId());
        return addRequest(req);
    }

    /**
     *  创建聊天请求
     *  @param message 发送的私信消息
     */
    public RequestObject createSendMessageRequest(BmobIMMessage message, MessageListener listener){
        RequestSend requestSend = new RequestSend(getCommandId(),message,listener);
        return addRequest(requestSend);
    }

    /**
     * The cast to short wraps the counter: after 32767 the next id is -32768, and the 65537th call
     * returns 1 again.
     */
    public short getCommandId(){
        return (short)ID.incrementAndGet();
    }

    /**
     * 服务器的host:port，取自系统属性bmob.im.host，未设置时为im.bmob.cn
     */
    private static String host() {
        return System.getProperty("bmob.im.host", "im.bmob.cn");
    }

    /**
     * 获取消息服务器地址
     */
    public void getServiceAddress(String appKey, final QueryListener listener) {
        final String url = "http://" + host() + "/getServer?key=" + appKey;
        IMLogger.i("Url:\n" + url);
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A transport failure goes straight to the listener. Otherwise the body must be
                // JSON with an "ok" field; a missing field or bad JSON ends in the catch below.
                if (e != null) {
                    listener.internalDone(new BmobException(e));
                } else {
                    try {
                        IMLogger.i(source.code() + "\n" + source.message());
                        JSONObject jo = new JSONObject(result);
                        String ok = jo.getString("ok");
                        if (ok.equals("yes")) {
                            // optString gives an empty string and optLong gives 0 when the field
                            // is absent, so ok=yes without them still counts as success. The
                            // handshake time is stored before the listener hears of it.
                            String server = jo.optString("server");
                            long ts = jo.optLong("handshakeTime");
                            PreferenceHelper.getInstance(BmobIMClient.PREF_NAME).saveValue(BmobIMClient.SP_HANDSHAKE,ts);
                            listener.internalDone(server,null);
                        } else {
                            String content = jo.getString("msg");
                            listener.internalDone(new BmobException(content));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        listener.internalDone(new BmobException(ex));
                    }
                }
            }
        });
    }


    public void getOfflineMsg(final String uid,final OfflineMessagesQueryListener listener) {
        // The three checks run in order, and each reports one error and returns, so no HTTP call
        // is made unless the context, the app key and the uid are all present.
        if (globalContext == null) {
            listener.internalDone(new BmobException("context is null,You must call BmobIM.init(context) before using BmobIM library."));
            return;
        }
        String appkey = Utils.getAppkey(globalContext);
        if (TextUtils.isEmpty(appkey)) {
            listener.internalDone(new BmobException("please write Bmob_APP_KEY in AndroidManifest.xml"));
            return;
        }
        if(TextUtils.isEmpty(uid)) {
            listener.internalDone(new BmobException("uid is null"));
            return;
        }
        // Versions are kept per user, in preferences named by the uid, so switching users does not
        // reuse another user's version.
        final PreferenceHelper sp = PreferenceHelper.getInstance(uid);
        long version = sp.getLongValue(BmobIMClient.SP_VERSION);
        IMLogger.i("local version:" + version);
        String url = "http://" + host() + "/getOfflineMsg?id=" + uid + "&appKey=" + appkey + "&version=" + version;
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                if (e != null) {
                    listener.internalDone(new BmobException(e));
                } else {
                    try {
                        int code = source.code();
                        if (code == 200){
                            IMLogger.json(result);
                            JSONObject jsonObject = new JSONObject(result);
                            // A reply with a type field carries no messages, only a new version to
                            // store. The single-argument internalDone then gets null and no list.
                            if (jsonObject.has("type")) {
                                long new_version = jsonObject.getLong("version");
                                sp.saveValue(BmobIMClient.SP_VERSION, new_version);
                                listener.internalDone(null);
                            } else {
                                // A missing results field throws and is reported as an error.
                                // Example: three entries produce three events and store the third
                                // entry's createTime as the next version. An empty array yields an
                                // empty list and leaves the stored version unchanged.
                                JSONArray array = jsonObject.getJSONArray("results");
                                List<MessageEvent> list = new ArrayList<>();
                                if (null != array && array.length() > 0) {
                                    int length = array.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        BmobIMMessage msg = new BmobIMMessage(object);
                                        //最后一条消息的时间，作为下次离线消息查询的版本ID
                                        if (i == length - 1)
                                            sp.saveValue(BmobIMClient.SP_VERSION, msg.getCreateTime());
                                        list.add(BmobIMClient.getInstance().getOrCreateMessageEvent(uid, msg));
                                    }
                                }
                                listener.internalDone(list,null);
                            }
                        }else{
                            listener.internalDone(new BmobException(code,result));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        listener.internalDone(new BmobException(ex));
                    }
                }
            }
        });
    }
}
