/*
 * greenDAO mapping between BmobIMConversation and the conversation table. Properties fixes each
 * field's ordinal and column. createTable, bindValues and both readEntity methods depend on that
 * same order, so a new column must be added to all of them at the same position. Inserts bind the
 * entity into a statement, reads build it from a cursor at a given offset, and after an insert the
 * generated row id is written back into the entity.
 */
package cn.bmob.newim.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.bmob.newim.bean.BmobIMConversation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "conversation".
*/
public class ConversationDao extends AbstractDao<BmobIMConversation, Long> {

    public static final String TABLENAME = "conversation";

    /**
     * Properties of entity BmobIMConversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id, and the other ordinals follow the column order
         * in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property ConversationType = new Property(2, int.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static Property ConversationTitle = new Property(3, String.class, "conversationTitle", false, "CONVERSATION_TITLE");
        public final static Property ConversationIcon = new Property(4, String.class, "conversationIcon", false, "CONVERSATION_ICON");
        public final static Property UnreadCount = new Property(5, int.class, "unreadCount", false, "UNREAD_COUNT");
        public final static Property UpdateTime = new Property(6, long.class, "updateTime", false, "UPDATE_TIME");
        /**
         * A Boolean wrapper, so the column can hold null as well as true or false.
         */
        public final static Property IsTop = new Property(7, Boolean.class, "isTop", false, "IS_TOP");
        public final static Property Draft = new Property(8, String.class, "draft", false, "DRAFT");
    }

    private DaoSession daoSession;

    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix applies to the index, so with ifNotExists true an existing table and
        // index are left in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONVERSATION_ID, CONVERSATION_TYPE, UNREAD_COUNT and UPDATE_TIME are NOT NULL, and the
        // unique index makes inserting a second row with the same conversation id fail.
        db.execSQL("CREATE TABLE " + constraint + "\"conversation\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONVERSATION_ID\" TEXT NOT NULL ," + // 1: conversationId
                "\"CONVERSATION_TYPE\" INTEGER NOT NULL ," + // 2: conversationType
                "\"CONVERSATION_TITLE\" TEXT," + // 3: conversationTitle
                "\"CONVERSATION_ICON\" TEXT," + // 4: conversationIcon
                "\"UNREAD_COUNT\" INTEGER NOT NULL ," + // 5: unreadCount
                "\"UPDATE_TIME\" INTEGER NOT NULL ," + // 6: updateTime
                "\"IS_TOP\" INTEGER," + // 7: isTop
                "\"DRAFT\" TEXT);"); // 8: draft
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_conversation_CONVERSATION_ID ON conversation"
                + " (\"CONVERSATION_ID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"conversation\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BmobIMConversation entity) {
        // Clearing first means every field skipped below is bound as NULL instead of keeping a
        // value from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next AUTOINCREMENT value.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Statement positions are ordinal plus one; conversationId has no null check because its
        // column is NOT NULL.
        stmt.bindString(2, entity.getConversationId());
        stmt.bindLong(3, entity.getConversationType());
 
        String conversationTitle = entity.getConversationTitle();
        if (conversationTitle != null) {
            stmt.bindString(4, conversationTitle);
        }
 
        String conversationIcon = entity.getConversationIcon();
        if (conversationIcon != null) {
            stmt.bindString(5, conversationIcon);
        }
        stmt.bindLong(6, entity.getUnreadCount());
        stmt.bindLong(7, entity.getUpdateTime());
 
        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            // Stored as 1 or 0, and readEntity maps any non-zero value back to true.
            stmt.bindLong(8, isTop ? 1L: 0L);
        }
 
        String draft = entity.getDraft();
        if (draft != null) {
            stmt.bindString(9, draft);
        }
    }

    @Override
    protected void attachEntity(BmobIMConversation entity) {
        super.attachEntity(entity);
        // Gives the entity the session it was loaded through, so the entity can reach its DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at column offset + 0, the same place readEntity reads id from.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BmobIMConversation readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so the row may start after other columns in a
        // query; nullable columns are checked with isNull before reading.
        BmobIMConversation entity = new BmobIMConversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // conversationId
            cursor.getInt(offset + 2), // conversationType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conversationTitle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // conversationIcon
            cursor.getInt(offset + 5), // unreadCount
            cursor.getLong(offset + 6), // updateTime
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isTop
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // draft
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BmobIMConversation entity, int offset) {
        // Fills an existing entity in place, using the same column mapping as the constructing
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.getString(offset + 1));
        entity.setConversationType(cursor.getInt(offset + 2));
        entity.setConversationTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setConversationIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUnreadCount(cursor.getInt(offset + 5));
        entity.setUpdateTime(cursor.getLong(offset + 6));
        entity.setIsTop(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setDraft(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BmobIMConversation entity, long rowId) {
        // Writes the generated row id back, so the entity can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BmobIMConversation entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets greenDAO update stored rows of this entity.
        return true;
    }
    
}
