/*
 * Manages one SQLite database per logged-in user id through greenDAO. getInstance caches one
 * manager per id in a static map, and each query opens a fresh DaoSession on the helper's readable
 * or writable database. Conversations and messages are linked by conversation id, and both
 * deleteConversation overloads also delete that conversation's messages. Loading a message page
 * first marks the conversation's unread messages read, then returns up to limit messages, oldest
 * first. Once clear() closes the helper, the instance throws on every query and must be obtained
 * again through getInstance.
 */
package cn.bmob.newim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMReceiveStatus;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoMaster;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.MessageDao;
import cn.bmob.newim.db.dao.UserDao;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Bmob IM Database
 */
public class BmobIMDBManager {
    /**
     * db存储，当前用户uid 的表
     */
    private static HashMap<String, BmobIMDBManager> daoMap = new HashMap<>();
    //uid
    String uid = null;

    /**
     * Checks the uid before the context, so when both are missing the uid error is the one thrown.
     */
    private BmobIMDBManager(Context context, String uid) {
        IMLogger.i(uid);
        if (TextUtils.isEmpty(uid)) {
            IMLogger.e("uid is null");
            throw new IllegalArgumentException("uid is null");
        }
        if(context==null){
            throw new IllegalArgumentException("please call BmobIM.init(context) in your application");
        }
        // On a new instance the field mContext is null, so the first test is true and the null
        // this.uid is never dereferenced. As this runs only from the constructor, the branch always
        // runs.
        if (this.mContext != context || !this.uid.equals(uid)) {//两次uid不相等，就不要使用之前的数据库了
            // On a new instance the helper is still null, so this clear() does nothing.
            clear();
            this.mContext = context.getApplicationContext();
            this.uid = uid;
            // For example, uid "u1" gives the file u1.db, so each user id gets its own database
            // file.
            String name = uid + ".db";
            // greenDAO's DevOpenHelper drops and recreates all tables when the schema version
            // rises, so stored data does not survive a schema upgrade.
            helper = new DaoMaster.DevOpenHelper(context, name, null);
        }
    }

    /**
     * Returns null for an empty id instead of throwing. A new manager is built from
     * BmobIM.appContext, so BmobIM must be initialised first or the constructor throws
     * IllegalArgumentException.
     */
    public static BmobIMDBManager getInstance(String loginId) {
        if(TextUtils.isEmpty(loginId)){
            IMLogger.e("loginId is null");
            return null;
        }
        BmobIMDBManager dbManager = daoMap.get(loginId);
        if (dbManager == null) {
            IMLogger.i(loginId);
            dbManager = new BmobIMDBManager(BmobIM.appContext,loginId);
            daoMap.put(loginId, dbManager);
        }
        return dbManager;
    }

    /**
     * Each call wraps the helper's database in a new DaoMaster and session, so entities loaded by
     * one call are not shared with another call's session.
     */
    private DaoSession openReadableDb() {
        checkInit();
        SQLiteDatabase db = helper.getReadableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    private DaoSession openWritableDb() {
        checkInit();
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }

    /**
     * Fails on every query after clear() has nulled the helper.
     */
    private void checkInit() {
        if (helper == null) {
            throw new RuntimeException("请初始化db");
        }
    }

    private DaoMaster.DevOpenHelper helper;
    Context mContext;

    /**
     * 关闭当前用户的数据库
     */
    public void clear() {
        // After clear() every DB method on this instance throws from checkInit. The instance leaves
        // daoMap, so the next getInstance for its id opens the database again.
        if (this.helper != null) {
            daoMap.remove(uid);
            helper.close();
            helper = null;
            mContext = null;
            uid = null;
        }
    }

    /**
     * 获取用户Id
     *
     * @return
     */
    public String getUid() {
        return this.uid;
    }

    /**
     * 获取所有的联系人：好友或陌生人（存在本地已更新的陌生人）
     *
     * @return
     */
    public List<BmobIMUserInfo> getAllUserInfo() {
        // Newest local id first.
        return openReadableDb().getUserDao().queryBuilder().orderDesc(UserDao.Properties.Id).list();
    }

    /**
     * 插入联系人
     *
     * @param info
     * @return
     */
    public long insertUserInfo(BmobIMUserInfo info) {
        return openWritableDb().getUserDao().insert(info);
    }

    /**
     * 更新联系人信息
     *
     * @param info
     * @return
     */
    public long updateUserInfo(BmobIMUserInfo info) {
        // Returns the entity's own id rather than a row count; update matches the row by that id.
        openWritableDb().getUserDao().update(info);
        return info.getId();
    }

    /**
     * 批量添加联系人并存在本地数据库
     */
    public void insertBatchUserInfo(List<BmobIMUserInfo> list) {
        // A null or empty list is skipped, so no transaction is opened.
        if (list != null && list.size() > 0) {
            openWritableDb().getUserDao().insertInTx(list);
        }
    }

    /**
     * 批量更新联系人信息
     */
    public void updateBatchUserInfo(List<BmobIMUserInfo> list) {
        if (list != null && list.size() > 0) {
            openWritableDb().getUserDao().updateInTx(list);
        }
    }

    /**
     * 获取某个联系人
     *
     * @return
     */
    public BmobIMUserInfo getUserInfo(String userId) {
        // Returns null when no row matches; greenDAO's unique() throws if more than one row has
        // this userId.
        return openReadableDb().getUserDao().queryBuilder().where(UserDao.Properties.UserId.eq(userId)).build().unique();
    }

    /**
     * 添加会话
     *
     * @param conversation
     */
    public long insertOrReplaceConversation(BmobIMConversation conversation) {
        // Returns the row id, which getOrCreateConversation stores back on the entity.
        return openWritableDb().getConversationDao().insertOrReplace(conversation);
    }

    /**
     * 获取会话---保证获取的会话一定不为空
     */
    public BmobIMConversation getOrCreateConversation(BmobIMConversation c, DBQueryCallback listener) {
        // Looks the conversation up by id. When it is absent, c is inserted, given its new row id
        // and returned itself. When it is present, the stored row is returned and c's fields are
        // ignored. The listener, if given, is called synchronously with the same object that is
        // returned.
        BmobIMConversation finalConversation = null;
        String cId = c.getConversationId();
        BmobIMConversation ca = getConversation(cId);
        if (ca == null) {//不存在当前会话，则创建
            c.setId(insertOrReplaceConversation(c));
            finalConversation = c;
        } else {
            finalConversation = ca;
        }
        //直接返回会话
        if (listener != null) {
            listener.done(finalConversation);
        }
        return finalConversation;
    }

    /**
     * 获取某个会话的最后一条消息
     *
     * @param c_id
     * @return
     */
    public BmobIMMessage getLastMessage(String c_id) {
        BmobIMMessage lastMsg = null;
        BmobIMConversation ca = getConversation(c_id);
        // Takes the first element of the conversation's message list; which message that is
        // depends on the ordering defined for that relation.
        List<BmobIMMessage> msgs = ca.getMessages();
        if (msgs != null && msgs.size() > 0) {
            lastMsg = msgs.get(0);
        }
        return lastMsg;
    }

    /**
     * 获取某个会话
     *
     * @param c_id
     * @return
     */
    public BmobIMConversation getConversation(String c_id) {
        // Conversation id must match at most one row, otherwise unique() throws.
        return openReadableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(c_id)).build().unique();
    }

    /**
     * 获取所有会话
     */
    public List<BmobIMConversation> getAllConversation() {
        // Most recently updated conversation first.
        return openReadableDb().getConversationDao().queryBuilder().orderDesc(ConversationDao.Properties.UpdateTime).list();
    }

    /**
     * 根据会话对象删除会话
     *
     * @param conversation
     */
    public void deleteConversation(BmobIMConversation conversation) {
        openWritableDb().getConversationDao().delete(conversation);
        clearMessage(conversation.getConversationId());
    }

    /**删除与某人的会话，适用于只有一对一的会话
     * @param toId
     */
    public void deleteConversation(String toId){
        // Treats toId as the conversation id, which fits only one-to-one chats; its messages are
        // cleared first, then the conversation row is removed by a bulk delete query.
        clearMessage(toId);
        openWritableDb().getConversationDao().queryBuilder().where(ConversationDao.Properties.ConversationId.eq(toId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 删除所有会话
     */
    public void clearAllConversion() {
        // Removes every conversation row but leaves their messages in the message table.
        openWritableDb().getConversationDao().deleteAll();
    }

    /**
     * 根据发送来的消息获取某一条消息
     *
     * @return
     */
    public BmobIMMessage getMessage(String conversationId, long createTime) {
        // A message is identified by conversation id plus create time; that pair must match at
        // most one row or unique() throws.
        return openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId), MessageDao.Properties.CreateTime.eq(createTime)).build().unique();
    }

    /**
     * 批量添加Messages
     */
    public void insertBatchMessages(List<BmobIMMessage> messages) {
        // insertOrReplace, so a message whose key already exists overwrites the stored row;
        // updateBatchReceiveStatus relies on this to save read flags.
        openWritableDb().getMessageDao().insertOrReplaceInTx(messages);
    }

    /**
     * 插入一条消息
     *
     * @return
     */
    public long insertOrUpdateMessage(BmobIMMessage message) {
        return openWritableDb().getMessageDao().insertOrReplace(message);
    }

    /**删除与该用户的私聊记录
     * @param toId
     */
    public void deletePrivateMessage(String toId){
        // Matches on the message's toId, not on its conversation id.
        openWritableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ToId.eq(toId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 删除一条消息-根据当前消息对象
     *
     * @param message
     */
    public void deleteMessage(BmobIMMessage message) {
        openWritableDb().getMessageDao().delete(message);
    }

    public void deleteBatchMessages(List<BmobIMMessage> messages) {
        openWritableDb().getMessageDao().deleteInTx(messages);
    }

    /**
     * 判断本地是否已存在该条消息
     *
     * @return
     */
    public boolean containMessage(BmobIMMessage message) {
        // Uses the same conversation id and create time pair as getMessage, so this is true
        // exactly when getMessage would find a row.
        QueryBuilder<BmobIMMessage> builder = openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(message.getConversationId()), MessageDao.Properties.CreateTime.eq(message.getCreateTime()));
        if (builder.count() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 删除某个会话的所有消息
     *
     * @param conversationId
     */
    public void clearMessage(String conversationId) {
        openWritableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 清空所有消息记录
     */
    public void clearAllMessage() {
        openWritableDb().getMessageDao().deleteAll();
    }

    /**
     * 分页获取某个会话的聊天记录--倒叙获取[本地，数据条数]，不再增加
     *
     * @param conversationId
     * @param limit
     */
    public void loadMessages(String conversationId, int limit, DBQueryListener listener) {
        // Order matters: unread messages are marked read before the page is queried, so the
        // returned messages already carry the READ status. Time 0 asks for the newest page.
        updateReceiveStatus(conversationId);
        loadMoreMessages(conversationId, 0, limit, listener);
    }

    /**
     * 分页获取某个会话的聊天记录--倒叙获取[时间戳，数据条数]
     *
     * @param conversationId
     * @param limit
     * @param time           以之前的消息时间为基准
     */
    public void loadMoreMessages(String conversationId, long time, int limit, DBQueryListener listener) {
        QueryBuilder<BmobIMMessage> builder = openReadableDb().getMessageDao().queryBuilder();
        // A time of 0 or less starts from the newest message; a positive time keeps only messages
        // created strictly before it, so passing the oldest loaded createTime fetches the previous
        // page without repeating it.
        if (time > 0) {
            builder.where(MessageDao.Properties.ConversationId.eq(conversationId), MessageDao.Properties.CreateTime.lt(time));
        } else {
            builder.where(MessageDao.Properties.ConversationId.eq(conversationId));
        }
        // Example: with messages at times 1 to 10 and limit 3, time 0 selects 10, 9 and 8, and the
        // reverse yields 8, 9, 10; calling again with time 8 gives 5, 6, 7.
        List<BmobIMMessage> lists = builder.limit(limit).orderDesc(MessageDao.Properties.CreateTime).list();
        Collections.reverse(lists);
        // Delivered synchronously with a null exception; the list may be empty.
        listener.done(lists,null);
    }

    /**
     * 将未读信息转换成已读信息
     *
     * @param conversationId
     */
    public void updateReceiveStatus(String conversationId) {
        List<BmobIMMessage> msgs = openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId),
                MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).list();
        updateBatchReceiveStatus(msgs);
    }

    /**
     * 更新批量消息的读取状态
     *
     * @param msgs
     */
    private void updateBatchReceiveStatus(List<BmobIMMessage> msgs) {
        if (msgs != null && msgs.size() > 0) {
            int length = msgs.size();
            List<BmobIMMessage> news = new ArrayList<BmobIMMessage>();
            for (int i = 0; i < length; i++) {
                BmobIMMessage msg = msgs.get(i);
                if (msg.getReceiveStatus() != BmobIMReceiveStatus.READ.getStatus()) {
                    // Messages are changed in place, and only those not yet READ are collected for
                    // writing back.
                    msg.setReceiveStatus(BmobIMReceiveStatus.READ.getStatus());
                    news.add(msg);
                }
            }
            insertBatchMessages(news);
        }
    }

    /**获取总的消息数
     * @param conversationId
     * @return
     */
    public long getMessageCount(String conversationId){
        // Counts every message in the conversation, read or not.
        return openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId)).count();
    }

    /**根据会话Id获取消息的未读数
     * @param conversationId
     * @return
     */
    public long getUnReadCount(String conversationId){
        return openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(conversationId),
                MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).count();
    }

    /**
     * 获取所有会话的消息未读数
     *
     * @return
     */
    public long getAllUnReadCount() {
        // Counts unread messages across all conversations of this user's database.
        return openReadableDb().getMessageDao().queryBuilder().where(MessageDao.Properties.ReceiveStatus.eq(BmobIMReceiveStatus.UNREAD.getStatus())).count();
    }

    /**
     * 获取某个会话的聊天记录查询回调
     */
    public interface DBQueryListener {
        abstract public void done(List<BmobIMMessage> list, BmobException e);
    }

    /**
     * 获取或创建会话的回调
     */
    public interface DBQueryCallback {
        abstract public void done(BmobIMConversation conversation);

    }

}
