/*
 * Stores one keyword-book entry in the local ORMLite database and reads its words back by id.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

public class KeyBookDao extends DBArray {

	public static void updateKeyBooks(String id, String str) {
		try {
			Dao<KeyBook, String> keyBookDao = getHelper().getKeyBookDataDao();
			DeleteBuilder<KeyBook, String> db = keyBookDao.deleteBuilder();
			// With no where clause this deletes every KeyBook row, so only the row written next
			// remains.
			db.delete();
			keyBookDao.createOrUpdate(new KeyBook(id, str, null));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static String queryKeyBooksById(String id) {
		String result = "";
		try {
			KeyBook kb = getHelper().getKeyBookDataDao().queryForId(id);
			// An absent id makes kb null; the resulting exception is caught and an empty string is
			// returned.
			result = kb.words;
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

}
