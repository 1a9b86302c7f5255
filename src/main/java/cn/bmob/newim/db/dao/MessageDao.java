/*
 * Maps BmobIMMessage objects to rows of the message table and back. Properties fixes each field's
 * column position. createTable, bindValues (position plus one, since SQLite binding starts at 1)
 * and readEntity (offset plus position) all rely on that order, so changing one means changing all
 * three. Nullable reference fields map to nullable columns and primitives to NOT NULL ones. A
 * cached query loads the messages of one conversation through the C_KEY_ID column.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "message".
*/
public class MessageDao extends AbstractDao<BmobIMMessage, Long> {

    public static final String TABLENAME = "message";

    /**
     * Properties of entity BmobIMMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id; the true flag marks it as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property ConversationType = new Property(2, int.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static Property FromId = new Property(3, String.class, "fromId", false, "FROM_ID");
        public final static Property ToId = new Property(4, String.class, "toId", false, "TO_ID");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property MsgType = new Property(6, String.class, "msgType", false, "MSG_TYPE");
        public final static Property Extra = new Property(7, String.class, "extra", false, "EXTRA");
        public final static Property CreateTime = new Property(8, long.class, "createTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(9, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property SendStatus = new Property(10, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property ReceiveStatus = new Property(11, int.class, "receiveStatus", false, "RECEIVE_STATUS");
        /**
         * Holds the key of the owning conversation; _queryBmobIMConversation_Messages filters on
         * this column.
         */
        public final static Property CKeyId = new Property(12, Long.class, "cKeyId", false, "C_KEY_ID");
        public final static Property UKeyId = new Property(13, Long.class, "uKeyId", false, "U_KEY_ID");
    }

    /**
     * Built lazily on first use and then shared; its creation is guarded by synchronizing on this
     * DAO.
     */
    private Query<BmobIMMessage> bmobIMConversation_MessagesQuery;

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id uses AUTOINCREMENT, so SQLite never gives a new message the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"message\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT," + // 1: conversationId
                "\"CONVERSATION_TYPE\" INTEGER NOT NULL ," + // 2: conversationType
                "\"FROM_ID\" TEXT," + // 3: fromId
                "\"TO_ID\" TEXT," + // 4: toId
                "\"CONTENT\" TEXT," + // 5: content
                "\"MSG_TYPE\" TEXT," + // 6: msgType
                "\"EXTRA\" TEXT," + // 7: extra
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 8: createTime
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 9: updateTime
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 10: sendStatus
                "\"RECEIVE_STATUS\" INTEGER NOT NULL ," + // 11: receiveStatus
                "\"C_KEY_ID\" INTEGER," + // 12: cKeyId
                "\"U_KEY_ID\" INTEGER);"); // 13: uKeyId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there throws an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"message\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMMessage entity) {
        // The statement is reused across rows. Without clearing, a null field that the helpers
        // skip would keep the previous row's value.
        stmt.clearBindings();
        // A null id stays unbound, so the insert gets NULL and SQLite assigns the next row id,
        // which updateKeyAfterInsert later writes back.
        bindLong(stmt, 1, entity.getId());
        bindString(stmt, 2, entity.getConversationId());
        // Primitive fields are bound directly because they can't be null and their columns are NOT
        // NULL.
        stmt.bindLong(3, entity.getConversationType());
        bindString(stmt, 4, entity.getFromId());
        bindString(stmt, 5, entity.getToId());
        bindString(stmt, 6, entity.getContent());
        bindString(stmt, 7, entity.getMsgType());
        bindString(stmt, 8, entity.getExtra());
        stmt.bindLong(9, entity.getCreateTime());
        stmt.bindLong(10, entity.getUpdateTime());
        stmt.bindLong(11, entity.getSendStatus());
        stmt.bindLong(12, entity.getReceiveStatus());
        bindLong(stmt, 13, entity.getCkeyId());
        bindLong(stmt, 14, entity.getUKeyId());
    }

    /** A null value stays unbound, so it goes in as NULL. */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /**
     * Same rule as bindString: a null Long leaves its slot NULL.
     */
    private static void bindLong(SQLiteStatement stmt, int index, Long value) {
        if (value != null) {
            stmt.bindLong(index, value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at column 0 relative to offset, which lets this row be read from a wider
        // joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BmobIMMessage readEntity(Cursor cursor, int offset) {
        BmobIMMessage entity = new BmobIMMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BmobIMMessage entity, int offset) {
        // Nullable columns are checked with isNull first, since getLong and getString would turn
        // NULL into 0 or a value that can't be told apart from stored data.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // NOT NULL columns are read directly; a NULL there would come back as 0.
        entity.setConversationType(cursor.getInt(offset + 2));
        entity.setFromId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setToId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsgType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setExtra(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreateTime(cursor.getLong(offset + 8));
        entity.setUpdateTime(cursor.getLong(offset + 9));
        entity.setSendStatus(cursor.getInt(offset + 10));
        entity.setReceiveStatus(cursor.getInt(offset + 11));
        entity.setCkeyId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUKeyId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BmobIMMessage entity, long rowId) {
        // rowId is the new _id; for example, the third message inserted into an empty table gets
        // 3, and the entity now holds it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BmobIMMessage entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows update() on existing rows and lets cached entities be refreshed.
        return true;
    }
    
    /** Internal query to resolve the "messages" to-many relationship of BmobIMConversation, newest first. */
    public List<BmobIMMessage> _queryBmobIMConversation_Messages(Long cKeyId) {
        // Only building the query is locked, not running it, since each thread gets its own copy
        // below.
        synchronized (this) {
            if (bmobIMConversation_MessagesQuery == null) {
                QueryBuilder<BmobIMMessage> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real value is set on each call
                // through setParameter.
                queryBuilder.where(Properties.CKeyId.eq(null));
                queryBuilder.orderDesc(Properties.CreateTime);
                bmobIMConversation_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to this thread, so setting the parameter here does
        // not change a query another thread is running.
        Query<BmobIMMessage> query = bmobIMConversation_MessagesQuery.forCurrentThread();
        // A null cKeyId binds NULL, and C_KEY_ID = NULL matches no row in SQL, so the list comes
        // back empty.
        query.setParameter(0, cKeyId);
        return query.list();
    }

}
