/*
 * Serves a key/value "user" table through a ContentProvider backed by the shared database helper.
 * query runs plain SQLite on that table, while insert goes through an ORMLite DAO: it builds one
 * User from the given values, then creates a row or updates the existing one with the same key,
 * and notifies observers of the uri. queryByKey and updateByKey use the static userDao, which only
 * insert assigns. delete and update change nothing and return 0.
 */
package com.meltano.msc.mobilechinacreator.uitls.other;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.meltano.msc.mobilechinacreator.uitls.ormLite.MyDataBaseHelper;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MyProvider extends ContentProvider {

    private Cursor cursor;
    private static final String AUTHORITY = "com.meltano.msc.mobilechinacreator.myprovider";
    private static final int PERSONS = 1;
    private static final int PERSON = 2;

    private static final String PERSONS_PATH = "user";
    private static final String PERSON_PATH = "user/*";
    private Context mContext;

    /**
     * Maps ".../user" to PERSONS and ".../user/<segment>" to PERSON; any other uri matches
     * NO_MATCH.
     */
    private static final UriMatcher sMatcher;
    static {
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sMatcher.addURI(AUTHORITY, PERSONS_PATH, PERSONS);  // 匹配user表对应的uri
        sMatcher.addURI(AUTHORITY, PERSON_PATH, PERSON);    // 匹配user表中一行记录对应的uri
    }

    /**
     * Static, so it is shared by every instance of this provider.
     */
    private static Dao<User, String> userDao = null;

    public MyProvider() {
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = MyDataBaseHelper.getHelper().getWritableDatabase();
        // The table name is always "user" and the uri is not consulted, so every uri queries the
        // same table, filtered only by selection and selectionArgs.
        Cursor cursor = db.query(PERSONS_PATH,projection,selection,selectionArgs,null,null,sortOrder);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)){
            case PERSONS:
                return "vnd.android.cursor.dir/"+PERSONS_PATH;
            case PERSON:
                return "vnd.android.cursor.item/"+PERSONS_PATH;
            default:
                throw new IllegalArgumentException("Unknown Uri : "+uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            userDao = MyDataBaseHelper.getHelper().getUserDataDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Set<String> keySet = values.keySet();
        User person = new User();        //实体类
        //迭代循环, 最后一个键值对写入person对象
        String key = "";
        // Each pass overwrites person's key and value, so only the pair the key set yields last is
        // kept.
        for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
            key       = iterator.next();
            person.key   = key;
            // The cast requires string values; any other type throws ClassCastException.
            person.value = (String) values.get(key);
        }

        // A count of zero means no row has this key yet, so a new one is created; otherwise the
        // existing row's value is replaced.
        int queryInt = queryByKey(key);
        if (queryInt == 0){
            try {
                userDao.create(person);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else {
            updateByKey(person.key,person.value);
        }
        mContext.getContentResolver().notifyChange(uri,null);
        return null;
    }

    /**
     * Returns how many rows have column "key" equal to key.
     */
    public int queryByKey(String key){
        List<User> users = null;
        try {
            users = userDao.queryBuilder().where().eq("key", key).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return users.size();
    }

    /**
     * Sets column "value" on every row whose "key" equals key and returns the number of rows
     * changed, or 0 after an SQLException.
     */
    public int updateByKey(String key,String value){
        int updateNum = 0;
        try {
            UpdateBuilder<User, String> updateBuilder = userDao.updateBuilder();
            updateBuilder.updateColumnValue("value", value)
                    .where()
                    .eq("key", key)
                    .prepare();
            updateNum = updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updateNum;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }


}
