/*
 * Holds one chat conversation as a stored database entity and drives sending, resending, querying,
 * deleting and clearing its messages through a bound client and the per-user local database. A
 * send first runs checkMessage and then checkClient, and fills in the sender, the times, the
 * target and the conversation fields. A transient conversation's message then goes straight to the
 * client; any other message is first stored as SENDING, and a file message with no remote URL has
 * its local file uploaded first. After that, processSend's callback records the final send status,
 * the conversation's update time and a version value. The client comes from obtain, and the DAO
 * fields are set only through __setDaoSession; getMessages, delete, update and refresh throw
 * DaoException while that session is missing.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.listener.BmobListener1;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.newim.listener.OperationListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.PreferenceHelper;
import cn.bmob.v3.exception.BmobException;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 *@ClassName BmobIMConversation
 */
public class BmobIMConversation implements Serializable {

    /**
     * now,the conversation type include private conversation and group conversation.
     */
    private int conversationType;

    /**
     * the id of the conversation.
     * private conversation:the conversation's id will be uid
     * group conversation:the conversation's id will be group id.
     */
    private String conversationId;

    /**
     * the title of the conversation
     * private conversation:the conversation's title will be name
     * group conversation:the conversation's title will be group name.
     */
    private String conversationTitle;

    /**
     * the avatar of the conversation
     * private conversation:the conversation's avatar will be the user's avatar
     * group conversation:you can give the group an avatar.
     */
    private String conversationIcon;

    /**
     * the unread count of the conversation
     */
    private transient int unreadCount;

    /** the time of update(to ms according to Timestamp on server)
     */
    private long updateTime;

    /**
     * 是否置顶对话
     */
    private Boolean isTop;

    /**
     * 对话草稿
     */
    private String draft;

    /**
     * Local database key. obtain copies it, or looks it up by conversationId when it is null, and
     * sendMessage stamps it on each outgoing message through setCkeyId.
     */
    private Long id; //conversation id

    /**
     * True for a conversation whose messages justExcuteSend hands straight to the client with no
     * local record; obtain also leaves the id null for such a conversation.
     */
    protected transient boolean isTransient;

    /**
     * Bound by obtain; checkClient stops sends while it is null. It is declared transient, so it
     * is dropped when the object is serialized.
     */
    public transient BmobIMClient client;

    /** 会话中的消息
     */
    private List<BmobIMMessage> messages;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ConversationDao myDao;

    /**
     * Rebuilds a stored row from all its persisted columns and marks the conversation as not
     * transient.
     */
    public BmobIMConversation(Long id, String conversationId, int conversationType, String conversationTitle, String conversationIcon, int unreadCount, long updateTime, Boolean isTop, String draft) {
        this.id = id;
        this.conversationId = conversationId;
        this.conversationType = conversationType;
        this.conversationTitle = conversationTitle;
        this.conversationIcon = conversationIcon;
        this.unreadCount = unreadCount;
        this.updateTime = updateTime;
        this.isTop = isTop;
        this.draft = draft;
        this.isTransient = false;
    }

    public BmobIMConversation() {
    }

    public BmobIMConversation(Long id) {
        this.id = id;
    }

    /** called by internal dao mechanics. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO is derived from the session, so passing null detaches the entity and makes
        // delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getConversationIcon() {
        return conversationIcon;
    }

    public void setConversationIcon(String conversationIcon) {
        this.conversationIcon = conversationIcon;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public Boolean getIsTop() {
        return this.isTop;
    }

    public void setIsTop(Boolean isTop) {
        this.isTop = isTop;
    }

    public String getDraft() {
        return this.draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target
     * entity. */
    public List<BmobIMMessage> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query, but the check inside
            // the lock keeps only the first list assigned.
            List<BmobIMMessage> messagesNew = daoSession.getMessageDao()._queryBmobIMConversation_Messages(id);
            synchronized (this) {
                if (messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }






    public boolean isTransient() {
        return isTransient;
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    /**
     * Creates a new conversation stamped with the current time; its id stays null, so obtain must
     * later look the id up by conversationId unless the conversation is transient.
     */
    public BmobIMConversation(int conversationType,String conversationId, String conversationTitle, String icon, boolean isTransient) {
        this.conversationId=conversationId;
        this.conversationType=conversationType;
        this.conversationTitle = conversationTitle;
        this.conversationIcon = icon;
        this.updateTime = System.currentTimeMillis();
        this.isTransient=isTransient;
    }

    /**
     * 根据已有会话创建绑定到指定client的会话
     * @param client
     * @param conversation
     * @return
     */
    public static BmobIMConversation obtain(BmobIMClient client,BmobIMConversation conversation) {
        // Builds a fresh copy bound to the client that carries only the id, conversationId, type,
        // title, icon and transient flag; unreadCount, updateTime, isTop, draft and messages keep
        // their defaults.
        BmobIMConversation c = new BmobIMConversation();
        c.client=client;
        if(!conversation.isTransient()){//不是临时会话
            Long cid = conversation.getId();
            if(cid==null){
                // A non-transient conversation without a key takes the id of the conversation the
                // client returns for the same conversationId.
                BmobIMConversation temp=client.getConversation(conversation.getConversationId());
                c.setId(temp.getId());
            }else{
                c.setId(cid);
            }
        }
        c.setConversationId(conversation.getConversationId());
        c.setConversationType(conversation.getConversationType());
        c.setConversationTitle(conversation.getConversationTitle());
        c.setConversationIcon(conversation.getConversationIcon());
        c.setIsTransient(conversation.isTransient());

        return c;
    }

    /**
     * Returns false to abort the caller when no client is bound or the client's current uid is
     * empty; the error goes to the listener if there is one and is only logged otherwise.
     */
    private boolean checkClient(BmobListener1 listener){
        if(client==null){
            if (listener!=null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(),"client disconnect"));
            }else {
                IMLogger.e("client disconnect");
            }
            return false;
        }
        return checkUid(client.getCurrentUid(),listener);
    }

    private boolean checkUid(String uid,BmobListener1 listener){
        if(TextUtils.isEmpty(uid)){
            if (listener!=null) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(),
                        "uid is null,please call BmobIM.connect(uid,ConnectListener) method first in your Main Activity."));
            }else {
                IMLogger.e("uid is null");
            }
            return false;
        }
        return true;
    }

    private boolean checkMessage(final BmobIMMessage msg, BmobListener1 listener) {
        // Text messages and transient messages need non-blank content shorter than 100 * 1024 =
        // 102400 characters; a content length of 102399 passes and 102400 is rejected. The limit
        // counts chars, not bytes.
        if (BmobIMMessageType.getMessageTypeValue(msg.getMsgType()) == BmobIMMessageType.TEXT.getValue()||msg.isTransient) {
            String content =  msg.getContent();
            if (TextUtils.isEmpty(content)||TextUtils.isEmpty(content.trim())) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_NULL.getValue(),ResponseCode.ERROR_SDK_MESSAGE_NULL.getMsg()));
                return false;
            }else{
                if (content.length()>=100 *  1024) {
                    listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_TOO_LARGE_CONTENT.getValue(), ResponseCode.ERROR_SDK_TOO_LARGE_CONTENT.getMsg()));
                    return false;
                }
            }
        }

        // A file message needs a remote URL or a local path, and a local path that is set must
        // point to an existing file, even when a remote URL is also present.
        if (BmobIMFileMessage.class.isAssignableFrom(msg.getClass())) {
            BmobIMFileMessage fileMessage = (BmobIMFileMessage) msg;
            if (TextUtils.isEmpty(fileMessage.getRemoteUrl()) && TextUtils.isEmpty(fileMessage.getLocalPath())) {
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getValue(), ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getMsg()));
                return false;
            }
            if (!TextUtils.isEmpty(fileMessage.getLocalPath())) {
                File localFile = new File(fileMessage.getLocalPath());
                if (!localFile.exists()) {
                    listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getValue(), ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getMsg()));
                    return false;
                }
            }
        }

        // The empty-type check runs last, after the text and file checks have already read the
        // type.
        if (TextUtils.isEmpty(msg.getMsgType())) {
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getValue(),ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getMsg()));
            return false;
        }
        return true;
    }


    /**
     * 同步发送消息 <br>
     * @Title: sendMessage
     * @param msg 消息对象
     * @return 发送成功的消息，失败时为null
     */
    public BmobIMMessage sendMessage(BmobIMMessage msg) {
        // Blocking form of the listener variant: the latch holds the calling thread until done
        // runs, and the method returns the message on success or null on failure.
        final CountDownLatch latch=new CountDownLatch(1);
        final OperationListener.Result<BmobIMMessage> result=new OperationListener.Result<BmobIMMessage>();
        sendMessage(msg, new MessageSendListener() {
            @Override
            public void done(BmobIMMessage message, BmobException e) {
                if(e==null){
                    result.t = message;
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag and returns whatever result holds at that moment, which
            // is null if the send had not yet succeeded.
            Thread.currentThread().interrupt();
        }
        return result.t;

    }

    /**
     * 发送消息 <br>
     * @Title: sendMessage
     * @param msg 消息对象
     * @param listener 发送状态监听器
     */
    public void sendMessage(final BmobIMMessage msg, MessageSendListener listener) {
        // The message is checked before the client, so an invalid message is reported even when no
        // client is bound.
        if(!checkMessage(msg,listener))return;
        if(!checkClient(listener))return;
        String currentUid=client.getCurrentUid();
        if (TextUtils.isEmpty(msg.getFromId())) {
            msg.setFromId(currentUid);
        }
        // If either time is missing, both are reset to the current time so that they stay
        // consistent.
        if (msg.getCreateTime() == 0 || msg.getUpdateTime() == 0){
            msg.setCreateTime(System.currentTimeMillis());
            msg.setUpdateTime(System.currentTimeMillis());
        }

        /*
         * 自定义消息须继承BmobIMExtraMessage，通过getExtraMap()携带自定义内容
         */
        if (BmobIMMessageType.getMessageTypeValue(msg.getMsgType()) < 1) {
            if (!BmobIMExtraMessage.class.isAssignableFrom(msg.getClass())){
                throw new IllegalArgumentException("your custom message must be extends BmobIMExtraMessage");
            }
            //处理自定义消息中的扩展属性
            BmobIMExtraMessage extra = (BmobIMExtraMessage) msg;
            Map<String,Object> extraMap = extra.getExtraMap();
            extra.setExtraMap(createExtra(true, extraMap, extra));
        }

        // The conversation id doubles as the recipient id, which is the user id for a private
        // conversation and the group id for a group conversation.
        msg.setToId(conversationId);
        msg.setConversationId(conversationId);
        msg.setConversationType(conversationType);
        //暂态会话直接发送，不保存到本地
        if(!justExcuteSend(msg, listener)) return;

        // From here the message is kept locally: it is marked SENDING, your own message counts as
        // read, and it is linked to this conversation's key and to the id of the sender's cached
        // user info.
        msg.setSendStatus(BmobIMSendStatus.SENDING.getStatus());
        msg.setReceiveStatus(BmobIMReceiveStatus.READ.getStatus());
        msg.setCkeyId(id);
        msg.setUKeyId(client.getCacheUserInfo(currentUid, new BmobIMUserInfo(currentUid, "", "")).getId());
        String localpath = null;
        //对图片、语音、视频特殊处理的地方
        if(BmobIMFileMessage.class.isAssignableFrom(msg.getClass())){
            BmobIMFileMessage fileMsg = (BmobIMFileMessage) msg;
            if (TextUtils.isEmpty(fileMsg.getRemoteUrl())) {
                localpath =fileMsg.getLocalPath();
                msg.setContent(localpath);
            } else {
                msg.setContent(fileMsg.getRemoteUrl());
            }
            fileMsg.setExtraMap(createExtra(false, fileMsg.getExtraMap(), fileMsg));
        } else if (BmobIMLocationMessage.class.isAssignableFrom(msg.getClass())){
            BmobIMLocationMessage locationMsg = (BmobIMLocationMessage) msg;
            msg.setContent(locationMsg.getAddress());
            locationMsg.setExtraMap(createExtra(false, locationMsg.getExtraMap(), locationMsg));
        }
        final String local = localpath;
        IMLogger.i("local:" + local);
        //保存消息记录
        BmobIMDBManager.getInstance(currentUid).insertOrUpdateMessage(msg);
        // Runs after the local insert, so the listener sees a message that is already saved with
        // the SENDING status.
        listener.internalStart(msg);
        if(BmobIMFileMessage.class.isAssignableFrom(msg.getClass())){
            BmobIMFileMessage fileMsg = (BmobIMFileMessage) msg;
            if (TextUtils.isEmpty(fileMsg.getRemoteUrl())) {
                //文件类型的消息需要先上传到服务器，然后发送url给对方
                fileMsg.upload(new FileUploadListener() {
                    @Override
                    public void onProgress(int value) {
                        listener.internalProgress(value);
                    }

                    @Override
                    public void done(String s, BmobException e) {
                        if (e == null) {
                            msg.setContent(s);
                            processSend(false, currentUid, local, msg, listener);
                        } else {
                            //文件上传失败了
                            msg.setSendStatus(BmobIMSendStatus.UPLOAD_FAILED.getStatus());
                            BmobIMDBManager.getInstance(currentUid).insertOrUpdateMessage(msg);
                            listener.internalDone(msg, e);
                            listener.internalFinish();
                        }
                    }
                });
            }else{
                processSend(false, currentUid, null, msg, listener);
            }
        } else {
            //文本类消息直接发送
            processSend(false, currentUid, null, msg, listener);
        }
    }


    /**
     * 发送消息附带的数据
     * @param isTransient 为true时附加暂态标记，否则附加文件或位置的元数据
     * @param extraMap
     * @param message
     * @return
     */
    private Map<String, Object> createExtra(boolean isTransient, Map<String, Object> extraMap, BmobIMMessage message) {
        // Always builds a new map. The caller's entries are copied first and the added key then
        // overrides them; for example, an image extra {"k":"v"} combined with image metadata
        // becomes {"k":"v","metaData":{...}}.
        Map<String, Object> map = new HashMap<String, Object>();
        if (extraMap != null) {
            map.putAll(extraMap);
        }
        if (isTransient == false) {
            Map<String, Object> metaMap = null;
            // The cast is chosen by the message type string, so a VOICE message must be a
            // BmobIMAudioMessage, a VIDEO message a BmobIMVideoMessage, and so on. Any other type
            // adds no metadata.
            if (message.getMsgType().equals(BmobIMMessageType.IMAGE.getType())) {
                BmobIMImageMessage imageMessage = (BmobIMImageMessage) message;
                metaMap = imageMessage.getFileMetaData();
            } else if (message.getMsgType().equals(BmobIMMessageType.VOICE.getType())) {
                BmobIMAudioMessage audioMessage = (BmobIMAudioMessage) message;
                metaMap = audioMessage.getFileMetaData();
            } else if (message.getMsgType().equals(BmobIMMessageType.VIDEO.getType())) {
                BmobIMVideoMessage videoMessage = (BmobIMVideoMessage) message;
                metaMap = videoMessage.getFileMetaData();
            }else if (message.getMsgType().equals(BmobIMMessageType.LOCATION.getType())) {
                BmobIMLocationMessage locationMessage = (BmobIMLocationMessage) message;
                metaMap = locationMessage.getMetaData();
            }
            if (metaMap != null && metaMap.containsKey("metaData")) {
                map.put("metaData", metaMap.get("metaData"));
            }
        } else {
            // The transient path only records the message's own transient flag.
            map.put("isTransient", message.isTransient());
        }
        return map;
    }

    /**
     * 重发消息
     * @Title: resendMessage
     * @param msg
     * @param listener
     */
    public void resendMessage(final BmobIMMessage msg, MessageSendListener listener) {
        // For a file message the stored status decides the path: UPLOAD_FAILED uploads the file
        // again from the content, and SEND_FAILED sends again directly. Any other status leaves a
        // file message alone without calling the listener, while a non-file message is always sent
        // again.
        if(!checkClient(listener))return;
        final String currentUid=client.getCurrentUid();
        if(BmobIMFileMessage.class.isAssignableFrom(msg.getClass())){
            if (msg.getSendStatus() == BmobIMSendStatus.UPLOAD_FAILED.getStatus()) {//上次发送失败是因为文件上传失败
                //文件没上传成功就重新上传，此时content是本地路径
                final String local=msg.getContent();
                IMLogger.i("resendMessage-->local："+local);
                // A throwaway file message is built from the local path only to upload the file;
                // the original msg receives the returned URL.
                BmobIMFileMessage fileMessage=new BmobIMFileMessage(local);
                fileMessage.upload(new FileUploadListener() {

                    @Override
                    public void onProgress(int value) {
                        listener.internalProgress(value);
                    }

                    @Override
                    public void done(String s, BmobException e) {
                        if (e == null) {
                            msg.setContent(s);
                            // Passing the local path lets processSend store "local&url" once the
                            // resend succeeds.
                            processSend(true, currentUid,local, msg, listener);
                        }else{
                            listener.internalDone(msg,e);
                            listener.internalFinish();
                        }
                    }
                });
            } else if (msg.getSendStatus() == BmobIMSendStatus.SEND_FAILED.getStatus()) {//上次发送失败
                processSend(true, currentUid,null, msg, listener);
            }
        }else {
            processSend(true, currentUid,null, msg, listener);
        }
    }

    /**
     * 暂态会话的消息直接发送
     * @param msg
     * @param listener
     * @return 已直接发送时为false，需继续常规发送流程时为true
     */
    private boolean justExcuteSend(BmobIMMessage msg, MessageSendListener listener) {
        // Returns false after handing the message to the client. Its callback calls listener.done
        // directly and skips internalDone and internalFinish, and nothing is written to the
        // database.
        if(isTransient()){//处理暂态消息
            client.sendMessage(msg, new MessageListener() {
                @Override
                public void done(BmobException e) {
                    listener.done(msg,e);
                }
            });
            return false;
        }else{
            return true;
        }
    }

    /**
     * Sends the message and, in the callback, updates the conversation, the message record, the
     * version preference and the listener according to the outcome. isResend stops it from
     * touching the conversation, and on failure from overwriting the stored message.
     */
    private void processSend(final boolean isResend, final String curId,final String local, final BmobIMMessage msg, final MessageSendListener listener) {
        client.sendMessage(msg, new MessageListener() {

            @Override
            public void done(BmobException e) {
                if (!isResend) {//如果是重试消息，就不需要更新当前会话
                    // On a first send the conversation's time follows the message's createTime and
                    // the whole conversation row is stored again, whether or not the send
                    // succeeded.
                    updateTime=msg.getCreateTime();
                    BmobIMDBManager.getInstance(curId).insertOrReplaceConversation(BmobIMConversation.this);//更新会话到最新，包括会话时间，未读数等等
                }
                if (e == null) {
                    if(BmobIMFileMessage.class.isAssignableFrom(msg.getClass())&&!TextUtils.isEmpty(local)){//文件消息在本地缓存中保存本地地址和远程地址
                        // For example, local path "/p/a.jpg" and uploaded URL "U" are stored as
                        // "/p/a.jpg&U", the form that BmobIMImageMessage.buildFromDB splits apart
                        // again.
                        msg.setContent(local + "&" + msg.getContent());
                    }
                    IMLogger.i("save content to db:" + msg.getContent());
                    msg.setSendStatus(BmobIMSendStatus.SENT.getStatus());
                    BmobIMDBManager.getInstance(curId).insertOrUpdateMessage(msg);
                    //云端会话自身的版本增量
                    PreferenceHelper.getInstance(curId).saveValue(BmobIMClient.SP_VERSION, msg.getCreateTime());
                    listener.internalDone(msg, null);
                } else {//发送失败，缓存消息到数据库
                    // A failed first send is stored as SEND_FAILED, which resendMessage checks
                    // for; a failed resend leaves the stored record as it was.
                    if(!isResend){
                        if(BmobIMFileMessage.class.isAssignableFrom(msg.getClass())&&!TextUtils.isEmpty(local)){//文件消息在本地缓存中保存本地地址和远程地址
                            msg.setContent(local + "&" + msg.getContent());
                        }
                        msg.setSendStatus(BmobIMSendStatus.SEND_FAILED.getStatus());
                        BmobIMDBManager.getInstance(curId).insertOrUpdateMessage(msg);
                    }
                    listener.internalDone(msg,e);
                }
                // internalFinish runs after internalDone on both outcomes.
                listener.internalFinish();
            }

        });
    }


    /**
     * 查询消息
     */
    public void queryMessages(BmobIMMessage targetMsg,int pageNum,MessagesQueryListener listener) {
        // A null target, or one whose createTime is 0 or less, loads the newest page; otherwise
        // the page of messages older than the target's createTime is loaded.
        if (targetMsg == null || targetMsg.getCreateTime() <= 0) {
            loadMessages(pageNum, listener);
        } else {
            loadMoreMessages(targetMsg.getCreateTime(), pageNum, listener);
        }
    }

    /**
     * 加载最新的聊天记录
     */
    private void loadMessages(int pageNum,MessagesQueryListener listener) {
        // The uid comes from the global BmobIM instance rather than from client, so querying works
        // on a conversation that has no bound client.
        String currentUid= BmobIM.getInstance().getCurrentUid();
        if(!checkUid(currentUid,listener))return;
        BmobIMDBManager.getInstance(currentUid).loadMessages(conversationId, pageNum, new BmobIMDBManager.DBQueryListener() {

            @Override
            public void done(List<BmobIMMessage> list, BmobException e) {
                listener.internalDone(list,e);
            }
        });
    }

    /**
     * 加载指定时间之前的历史聊天记录 <br>
     * @Title: loadMoreMessages
     */
    private void loadMoreMessages(final long targetMsgTime, int pageNum,MessagesQueryListener listener) {
        String currentUid=BmobIM.getInstance().getCurrentUid();
        if(!checkUid(currentUid,listener))return;
        BmobIMDBManager.getInstance(currentUid).loadMoreMessages(conversationId, targetMsgTime,pageNum, new BmobIMDBManager.DBQueryListener() {

            @Override
            public void done(List<BmobIMMessage> list,BmobException e) {
                listener.internalDone(list,e);
            }
        });
    }

    /**
     * 删除指定某条消息记录<br>
     * @Title: deleteMessage
     * @param msg 消息模型
     */
    public void deleteMessage(BmobIMMessage msg) {
        String currentUid=BmobIM.getInstance().getCurrentUid();
        // No listener is passed, so a missing uid is only logged and nothing is deleted.
        if(!checkUid(currentUid,null))return;
        BmobIMDBManager.getInstance(currentUid).deleteMessage(msg);
    }

    /**
     * 批量删除某条对话中的消息
     * @param list
     */
    public void deleteBatchMessage(List<BmobIMMessage> list ){
        String currentUid=BmobIM.getInstance().getCurrentUid();
        if(!checkUid(currentUid,null))return;
        BmobIMDBManager.getInstance(currentUid).deleteBatchMessages(list);
    }

    /**
     * 清空指定聊天记录 <br>
     * @Title: clearMessage
     * @param isRemainLast 是否保留会话
     */
    public void clearMessage(boolean isRemainLast) {
        clearMessage(isRemainLast,null);
    }

    /**
     * 清空聊天记录
     */
    public void clearMessage() {
        // Same as clearMessage(true): the messages are removed and the conversation row is kept.
        clearMessage(true);
    }

    /**
     * 清空指定聊天记录 <br>
     * @param isRemainLast 是否保留会话
     */
    public void clearMessage(boolean isRemainLast, MessageListener listener) {
        String currentUid=BmobIM.getInstance().getCurrentUid();
        if(!checkUid(currentUid,listener))return;
        //只删除本地的聊天数据
        BmobIMDBManager.getInstance(currentUid).clearMessage(conversationId);
        // false also removes the conversation row, not just its messages.
        if (!isRemainLast) {
            //删除整个会话
            BmobIMDBManager.getInstance(currentUid).deleteConversation(conversationId);
        }
        if(listener!=null){
            // Success is reported with null after the local deletes; no database error reaches the
            // listener here.
            listener.internalDone(null);
        }
    }


    /**
     * 更新聊天消息阅读状态为已读-只有本地更新 <br>
     * @Title: updateReceiveStatus
     * @param msg
     */
    public void updateReceiveStatus(BmobIMMessage msg) {
        // Unlike the other local updates, this one takes the uid from client, so it needs a bound
        // client.
        if(!msg.isTransient()){
            msg.setReceiveStatus(BmobIMReceiveStatus.READ.getStatus());//本地保存为已读
            BmobIMDBManager.getInstance(client.getCurrentUid()).insertOrUpdateMessage(msg);
        }else{
            IMLogger.i("msg is transient");
        }
    }

    /**
     * 更新当前会话下所有未读消息
     */
    public void updateLocalCache() {
        String currentUid=BmobIM.getInstance().getCurrentUid();
        if(!checkUid(currentUid,null))return;
        // Marks every stored message of this conversation as read in one database call.
        BmobIMDBManager.getInstance(currentUid).updateReceiveStatus(conversationId);
    }
}
