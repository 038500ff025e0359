/*
 * Maintains an OrmLite-backed SQLite database with four tables, one each for `MessageBean`,
 * `MessageAddBean`, `MessageOpenBean` and `MessageRemoveBean`. Callers get the single helper from
 * `getHelper`, built on the application instance, and then ask it for a typed DAO, which is
 * created on first use and cached until `close`. Any version change drops all four tables and
 * recreates them empty.
 */
package com.dorrobex.alipush;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.uzmap.pkg.uzapp.UZApplication;

import java.sql.SQLException;

/**
 * 推送消息数据库：保存消息、新增消息、已打开消息和已删除消息
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private Dao<MessageBean, Integer> messageDao;
    private Dao<MessageAddBean, Integer> messageAddDao;
    private Dao<MessageOpenBean, Integer> messageOpenDao;
    private Dao<MessageRemoveBean, Integer> messageRemoveDao;
    private static DatabaseHelper instance;
    private final static String DATABASE_NAME = "sqlit-alipush.db";
    /**
     * Raising this number makes `onUpgrade` run on existing installs, which discards every stored
     * row.
     */
    private final static int DATABASE_VERSION = 5;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // If one `createTable` throws, the remaining tables are not created; the exception is only
        // printed and not passed to the caller.
        try {
            TableUtils.createTable(connectionSource, MessageBean.class);
            TableUtils.createTable(connectionSource, MessageAddBean.class);
            TableUtils.createTable(connectionSource, MessageOpenBean.class);
            TableUtils.createTable(connectionSource, MessageRemoveBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The `true` flag ignores errors, so a table that is already missing does not stop the
            // drops; `onCreate` then rebuilds all four tables.
            TableUtils.dropTable(connectionSource, MessageBean.class, true);
            TableUtils.dropTable(connectionSource, MessageAddBean.class, true);
            TableUtils.dropTable(connectionSource, MessageOpenBean.class, true);
            TableUtils.dropTable(connectionSource, MessageRemoveBean.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the helper from the application instance, not from a caller's context, on the first
     * call, and then returns that same object.
     */
    public synchronized static DatabaseHelper getHelper() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null)
                    instance = new DatabaseHelper(UZApplication.instance());
            }
        }

        return instance;
    }

    public Dao<MessageBean, Integer> getMessageDao() throws SQLException {
        if (messageDao == null) {
            // `getDao` may throw `SQLException`; the DAO is cached only on success, so a failed
            // call is retried on the next request.
            messageDao = getDao(MessageBean.class);
        }
        return messageDao;
    }

    public Dao<MessageAddBean, Integer> getMessageAddDao() throws SQLException {
        if (messageAddDao == null) {
            messageAddDao = getDao(MessageAddBean.class);
        }
        return messageAddDao;
    }

    public Dao<MessageOpenBean, Integer> getMessageOpenDao() throws SQLException {
        if (messageOpenDao == null) {
            messageOpenDao = getDao(MessageOpenBean.class);
        }
        return messageOpenDao;
    }

    public Dao<MessageRemoveBean, Integer> getMessageRemoveDao() throws SQLException {
        if (messageRemoveDao == null) {
            messageRemoveDao = getDao(MessageRemoveBean.class);
        }
        return messageRemoveDao;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cache makes each getter fetch a new DAO after close. The static instance is
        // kept, so `getHelper` still returns this object.
        messageDao = null;
        messageAddDao = null;
        messageOpenDao = null;
        messageRemoveDao = null;
    }
}
