/*
 * Owns the app's single SQLite database through ORMLite: getHelper lazily builds one shared
 * helper, and the DAO getters hand out DAOs bound to its connectionSource, cached until close.
 * When Android opens the file, onCreate or onUpgrade registers the raw SQLiteDatabase as ORMLite's
 * special connection, so table work runs on that same handle. Creation makes six tables; an
 * upgrade drops all six, resets the global preferences to a kept set, and recreates them.
 * destroyDatabaseHelper closes everything and nulls the singleton, so the next getHelper starts
 * over.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.DatabaseTableConfigUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "_CSU_DB.db";
    //每次更新需要升级数据库时 , 版本号自增
    private static final int DATABASE_VERSION = 26;

    /**
     * getDirPath must be static because it is evaluated inside the super call; the database is
     * opened through a CustomPathDatabaseContext built from the caller's context and
     * DE.getAppPath.
     */
    public DatabaseHelper(Context context, String databaseName,
                          SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(new CustomPathDatabaseContext(context, getDirPath()), databaseName, factory,
                databaseVersion);
    }

    private static String getDirPath() {
        // 数据库文件所在目录
        String dirPath = DE.getAppPath();
        return dirPath;
    }

    /**
     * DAO cache filled on first request by the getters below; close resets each field to null, and
     * the next getter call fetches the DAO again.
     */
    private Dao<Contact, String> contactDao = null;
    private Dao<Message, String> messageDao = null;
    private Dao<MessageSession, String> messageSessionDao = null;
    private Dao<KeyBook, String> KeyBookDao = null;
    private Dao<PublicAccount,String> publicAccountDao = null;
    private Dao<DictDataAccount, String> dictDataDao = null;

    /**
     * Every DAO and TableUtils call in this class goes through this source.
     */
    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(
            this);

    private static DatabaseHelper databaseHelper;

    /**
     * Builds the helper on the first call only; SQLiteOpenHelper opens the file lazily, so
     * onCreate or onUpgrade runs on the first getWritableDatabase or getReadableDatabase, not
     * here.
     */
    public static DatabaseHelper getHelper() {
        if (databaseHelper == null)
            databaseHelper = new DatabaseHelper(DE.getApplicationContext(), DATABASE_NAME,
                    null, DATABASE_VERSION);
        return databaseHelper;

    }

    /**
     * Closes the writable database and then the helper, which also empties the DAO cache, before
     * nulling the singleton. Exceptions are printed and swallowed, and one thrown before the last
     * step leaves databaseHelper set.
     */
    public static void destroyDatabaseHelper() {
        if (databaseHelper != null) {
            try {
                OpenHelperManager.releaseHelper();
                databaseHelper.getWritableDatabase().close();
                databaseHelper.close();
                databaseHelper = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs inside SQLiteOpenHelper's open. Saving the passed database as the special connection
     * lets TableUtils use it directly, instead of asking this helper for the database while it is
     * still opening.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.e("databaseoncreate", "onCreate");
        DatabaseConnection localConnStorage;
        localConnStorage = this.connectionSource.getSpecialConnection();
        // True only if this call saved the connection, so the finally block clears its own
        // registration and leaves one saved by an outer caller untouched.
        boolean clearSpecial = false;
        if (localConnStorage == null) {
            localConnStorage = new AndroidDatabaseConnection(database, true);
            try {
                this.connectionSource.saveSpecialConnection(localConnStorage);
                clearSpecial = true;
            } catch (SQLException e) {
                // onCreate cannot declare SQLException, so a failed registration is rethrown
                // unchecked.
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onCreate();
        } finally {
            if (clearSpecial) {
                this.connectionSource.clearSpecialConnection(localConnStorage);
            }
        }
    }

    /**
     * Applies the same wrapping as onCreate around the private onUpgrade; final keeps subclasses
     * from replacing it.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        DatabaseConnection localConnStorage;
        localConnStorage = this.connectionSource.getSpecialConnection();
        boolean clearSpecial = false;
        if (localConnStorage == null) {
            localConnStorage = new AndroidDatabaseConnection(db, true);
            try {
                this.connectionSource.saveSpecialConnection(localConnStorage);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onUpgrade(oldVersion, newVersion);
        } finally {
            if (clearSpecial) {
                this.connectionSource.clearSpecialConnection(localConnStorage);
            }
        }
    }

    /**
     * createTableIfNotExists skips tables that already exist. A SQLException is logged and
     * rethrown unchecked, so it propagates out of the call that opened the database.
     */
    private void onCreate() {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Contact.class); // 联系人
            TableUtils.createTableIfNotExists(connectionSource, Message.class); // 消息
            TableUtils.createTableIfNotExists(connectionSource,
                    MessageSession.class); // 会话列表

            TableUtils.createTableIfNotExists(connectionSource,
                    PublicAccount.class);  // 公共号
            //自动联想词表
            TableUtils.createTableIfNotExists(connectionSource,KeyBook.class);
            //字典数据表
            TableUtils.createTableIfNotExists(connectionSource,DictDataAccount.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each DAO getter here has the same shape: build through getDao on the first call, then return
     * the same cached object until close resets it.
     */
    public Dao<Contact, String> getContactDataDao() throws SQLException {
        if (contactDao == null) {
            contactDao = getDao(Contact.class);

        }
        return contactDao;
    }

    public Dao<Message, String> getMessageDataDao() throws SQLException {
        if (messageDao == null) {
            messageDao = getDao(Message.class);
        }
        return messageDao;
    }

    public Dao<MessageSession, String> getMessageSessionDataDao()
            throws SQLException {
        if (messageSessionDao == null) {
            messageSessionDao = getDao(MessageSession.class);
        }
        return messageSessionDao;
    }

    public Dao<PublicAccount, String> getPublicAccountDataDao()
            throws SQLException {
        if (publicAccountDao == null) {
            publicAccountDao = getDao(PublicAccount.class);
        }
        return publicAccountDao;
    }

    /*
     * 获取字典表数据
     */
    public Dao<DictDataAccount, String> getDictDataDao()
            throws SQLException {
        if (dictDataDao == null) {
            dictDataDao = getDao(DictDataAccount.class);
        }
        return dictDataDao;
    }
    /*
    * 自动联想词表
    */
    public Dao<KeyBook, String> getKeyBookDataDao()
            throws SQLException {
        if (KeyBookDao == null) {
            KeyBookDao = getDao(KeyBook.class);
        }
        return KeyBookDao;
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        // Only the references are dropped; a later getDao can still get the DAO from DaoManager's
        // cache for the same connectionSource.
        contactDao = null;
        messageDao = null;
        messageSessionDao = null;
        publicAccountDao = null;
        KeyBookDao = null;
        dictDataDao = null;
    }

    /**
     * oldVersion and newVersion are not consulted. Opening a version 25 file with DATABASE_VERSION
     * 26 drops all six tables, ignoring missing ones, resets preferences, then recreates the
     * tables empty, so every locally stored row is lost.
     */
    private void onUpgrade(int oldVersion, int newVersion) {
        try {//先把老数据库完全删除之后，再重新创建
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            TableUtils.dropTable(connectionSource, Contact.class, true);
            TableUtils.dropTable(connectionSource, Message.class, true);
            TableUtils.dropTable(connectionSource, MessageSession.class, true);
            TableUtils.dropTable(connectionSource, PublicAccount.class, true);
            // 自动联想
            TableUtils.dropTable(connectionSource,KeyBook.class,true);
            // 字典表
            TableUtils.dropTable(connectionSource,DictDataAccount.class,true);
            // after we drop the old databases, we create the new ones
            clearUserDate();
            // Recreation reuses the first-install routine, after the preferences have already been
            // reset.
            onCreate();
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 清空 global 配置，仅保留个人设置项
     */
    private void clearUserDate() {
        // Reads ten settings through DE.getGlobalVar, then clears the SharedPreferences file named
        // global and writes back only those ten keys, so every other key in it is deleted.
        String isvibrate;
        String issound;
        String isautostart;
        String showunactive;

        String lookIntroduce;
        String lookIntroduceContact;
        String lookIntroduceOrg;
        String lookIntroducePublic;
        String lookIntroduceSet;
        String lookVersion;

// 获取数据库变化前数据库保存信息

        isvibrate = DE.getGlobalVar("ISVIBRATE");
        // Null means the key was never set, and each of these falls back to ON, so an unset
        // ISVIBRATE is written back as ON.
        if (isvibrate == null) {
            isvibrate = "ON";
        } else {
            isvibrate = DE.getGlobalVar("ISVIBRATE");
        }
        issound = DE.getGlobalVar("ISSOUND");
        if (issound == null) {
            issound = "ON";
        } else {
            issound = DE.getGlobalVar("ISSOUND");
        }
        isautostart = DE.getGlobalVar("ISAUTOSTART");
        if (isautostart == null) {
            isautostart = "ON";
        } else {
            isautostart = DE.getGlobalVar("ISAUTOSTART");
        }
        showunactive = DE.getGlobalVar("SHOW_UNACTIVE_USER");
        if (showunactive == null) {
            showunactive = "ON";
        } else {
            showunactive = DE.getGlobalVar("SHOW_UNACTIVE_USER");
        }
        lookIntroduce = DE.getGlobalVar("look_introduce");
        if (lookIntroduce == null) {
            lookIntroduce = "ON";
        } else {
            lookIntroduce = DE.getGlobalVar("look_introduce");
        }

        lookIntroduceContact = DE.getGlobalVar("look_introduce_contact");
        if (lookIntroduceContact == null) {
            lookIntroduceContact = "ON";
        } else {
            lookIntroduceContact = DE.getGlobalVar("look_introduce_contact");
        }
        lookIntroduceOrg = DE.getGlobalVar("look_introduce_org");
        if (lookIntroduceOrg == null) {
            lookIntroduceOrg = "ON";
        } else {
            lookIntroduceOrg = DE.getGlobalVar("look_introduce_org");
        }
        lookIntroducePublic = DE.getGlobalVar("look_introduce_public");
        if (lookIntroducePublic == null) {
            lookIntroducePublic = "ON";
        } else {
            lookIntroducePublic = DE.getGlobalVar("look_introduce_public");
        }
        lookIntroduceSet = DE.getGlobalVar("look_introduce_set");
        if (lookIntroduceSet == null) {
            lookIntroduceSet = "ON";
        } else {
            lookIntroduceSet = DE.getGlobalVar("look_introduce_set");
        }

        lookVersion = DE.getGlobalVar("look_version");
        // look_version alone falls back to an empty string rather than ON.
        if (lookVersion == null) {
            lookVersion = "";
        } else {
            lookVersion = DE.getGlobalVar("look_version");
        }

// 根据 保存 值 将 字段重新写入

        SharedPreferences shared = DE.getApplicationContext()
                .getSharedPreferences("global",
                        Context.MODE_MULTI_PROCESS);
        // Android applies clear() before the puts of the same editor, so the ten kept values
        // survive while the rest is removed.
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.putString("ISVIBRATE", isvibrate);
        editor.putString("ISSOUND", issound);
        editor.putString("ISAUTOSTART", isautostart);
        editor.putString("SHOW_UNACTIVE_USER", showunactive);

        editor.putString("look_introduce", lookIntroduce);
        editor.putString("look_introduce_contact", lookIntroduceContact);
        editor.putString("look_introduce_org", lookIntroduceOrg);
        editor.putString("look_introduce_public", lookIntroducePublic);
        editor.putString("look_introduce_set", lookIntroduceSet);
        editor.putString("look_version", lookVersion);

        // commit writes synchronously, so the reset is stored before the tables are recreated.
        editor.commit();
    }

    /**
     * Uses a DAO that DaoManager already holds for this connectionSource and class. Otherwise it
     * builds one from the table config that DatabaseTableConfigUtil.fromClass reads, or from the
     * class itself when that returns null. The cast is unchecked, so D must match the DAO type for
     * T.
     */
    private <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        // special reflection to get caching of daos by database
        Dao<?, ?> dao = DaoManager.lookupDao(connectionSource, clazz);
        if (dao == null) {
            DatabaseTableConfig<T> tableConfig = DatabaseTableConfigUtil
                    .fromClass(connectionSource, clazz);
            if (tableConfig == null) {
                dao = DaoManager.createDao(connectionSource, clazz);
            } else {
                dao = DaoManager.createDao(connectionSource, tableConfig);
            }
        }
        @SuppressWarnings("unchecked")
        D result = (D) dao;
        return result;
    }
}
