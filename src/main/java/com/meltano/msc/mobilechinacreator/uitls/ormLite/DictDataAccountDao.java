package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

/**
 * ORM表的操作类
 */
public class DictDataAccountDao extends DBArray {

    // 检索字典集合
    public static List<DictDataAccount> queryDictDataAccount(String dicttypeId) throws SQLException {
        List<DictDataAccount> list = null;
        list = getHelper().getDictDataDao()
                .queryBuilder().where().eq("dicttypeId", dicttypeId)
                .query();
        return list;
    }

    /**
     * 在一个事务中清空字典表并写入新的数据
     *
     * @param otherInfors 字典数据
     * @throws SQLException
     */
    public static void updataDBwithSQLiteStatement(
            List<Map<String, Object>> otherInfors) throws SQLException {
        AndroidDatabaseConnection connection = null;
        Savepoint savePoint = null;
        Dao<DictDataAccount, String> dao = DictDataAccountDao.getHelper().getDictDataDao();
        try {

            // true to make it auto-commit so that each update or insert will
            // commit a transaction by itself
            connection = new AndroidDatabaseConnection(
                    DictDataAccountDao.getHelper().getWritableDatabase(), true);
            // you may not be able to do this in certain situations
            dao.setAutoCommit(connection, false);
            savePoint = connection.setSavePoint("pointName");

            // 清空原有字典数据
            DeleteBuilder<DictDataAccount, String> deleteBuilder = dao
                    .deleteBuilder();
            // No where clause, so this removes every row of the table.
            deleteBuilder.delete();

            // update existing ones / add new ones
            DictDataAccount account0;
            for (Map<String, Object> otherInfo : otherInfors) {
                account0 = new DictDataAccount(otherInfo);
                // Rows are keyed by dictdataId. If the list holds two maps with the same id, the
                // later one wins.
                dao.createOrUpdate(account0);
            }

            connection.commit(savePoint);
        } catch (SQLException e) {
            connection.rollback(savePoint);
            throw e;
        } finally {
            dao.setAutoCommit(connection, true); // ends the transaction setAutoCommit(false) began
        }
    }

    /**
     * 插入数据
     */
    public static void insertDictDataAccount(Map<String, Object> other) throws SQLException {
        // Runs on its own, outside any transaction. A row with the same dictdataId is replaced.
        getHelper().getDictDataDao().createOrUpdate(new DictDataAccount(other));
    }
}
