/*
 * Static queries and writes over the publicaccount table, each getting the PublicAccount DAO from
 * the helper that the inherited getHelper returns. Reads filter on the "1"/"0" text flags that
 * PublicAccount stores, and a read with no match returns an empty list. Writes go through
 * createOrUpdate, which keys rows by appId. A full refresh replaces every row inside one
 * transaction, so a failed refresh leaves the earlier rows in place. SQLException reaches the
 * caller from every method except getMaxSort, which returns a fixed value on failure.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

public class PublicAccountDao extends DBArray{
	/**
	 * 按ID查找单个公众号
	 * */
	public static PublicAccount getPublicAccountById(String Id) throws SQLException {
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		// Returns null when no row has this appId.
		PublicAccount pa = PublicAccountDataDaoDao.queryForId(Id);
		return pa;
	}
	public static void updatePublicAccount(PublicAccount Pa) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		// Updates the row whose appId matches Pa.appId; nothing is inserted if there is no such
		// row.
		PublicAccountDataDaoDao.update(Pa);
	}
	public static List<PublicAccount> getAllPublicAccount() throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		List<PublicAccount> list = PublicAccountDataDaoDao.queryBuilder().query();
		return list;	
	}
	
	/**
	 * 查询出订阅号分类下的数量；
	 * */
	public static Long queryContactsByAppType(String appType) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		QueryBuilder<PublicAccount, String> queryBuilder = PublicAccountDataDaoDao.queryBuilder();
		// Turns the query into a row count so that countOf can run it below.
		queryBuilder.setCountOf(true);
		// LIKE with % on both sides matches appType as a substring, so "1" also counts rows whose
		// appType is "12"; a % or _ inside the argument also acts as a wildcard.
		Where<PublicAccount, String> where = queryBuilder.where();
		where.like("appType", "%"+appType+"%");
		queryBuilder.setWhere(where);
		
		PreparedQuery<PublicAccount> prepare = queryBuilder.prepare();
		
		Long collect = PublicAccountDataDaoDao.countOf(prepare);
		return collect;
	}
	
	
	//查询banner
	public static List<PublicAccount> getAllBannerPublic() throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		List<PublicAccount> collect = PublicAccountDataDaoDao.queryBuilder().orderBy("sort", true).where().eq("isBanner", "1").query();
		return collect;
	}
	public static List<PublicAccount> getSubscribePublicAccount(Boolean Subscribe) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		// Descending isHome puts "1" rows before "0" rows; ties are sorted by appName ascending.
		List<PublicAccount> collect = PublicAccountDataDaoDao.queryBuilder().orderBy("isHome", false).orderBy("appName", true).where().eq("subscribeStatus", Subscribe?"1":"0").query();
		return collect;	
	}
	public static List<PublicAccount> getRecomendPublicAccount() throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		List<PublicAccount> collect = PublicAccountDataDaoDao.queryBuilder().orderBy("userSort", true).where().eq("isRecommend", "1").query();
		return collect;	
	}
	
	public static List<PublicAccount> getSortPublicAccount(String appType) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		// Exact match, unlike the substring count in queryContactsByAppType, so this list can be
		// shorter than that count.
		List<PublicAccount> collect = PublicAccountDataDaoDao.queryBuilder().where().eq("appType", appType).query();
		return collect;
	}
	public static List<PublicAccount> getHomePublicAccount() throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		List<PublicAccount> collect = PublicAccountDataDaoDao.queryBuilder().orderBy("userSort", true).where().eq("isHome", "1").query();
		return collect;	
	}
	public static void updataDBwithSQLiteStatement(List<Map<String,Object>> PaInfoList)  throws SQLException {
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		 Savepoint savepoint = null;
		 AndroidDatabaseConnection ad = null;
		
		 try {
			 // Turning autocommit off and setting a savepoint make the delete and all the inserts
			 // below commit or roll back as one unit.
			 ad = new AndroidDatabaseConnection(getHelper().getWritableDatabase(),true);
			 PublicAccountDataDaoDao.setAutoCommit(ad, false);
			 savepoint = ad.setSavePoint("pointName");
			 // Every row is deleted first, so the table ends up holding exactly the accounts in
			 // PaInfoList, and an empty list leaves it empty. If the list repeats an appId, the
			 // later map overwrites the earlier one through createOrUpdate.
			 PublicAccountDataDaoDao.deleteBuilder().delete();
			 for(Map<String, Object> ContactGroup:PaInfoList){
				 PublicAccount NewPa = new PublicAccount(ContactGroup);
				 PublicAccountDataDaoDao.createOrUpdate(NewPa);
			 }		 
			 ad.commit(savepoint);
		 }catch (SQLException e) {
			 // Both failure paths restore the previous rows and rethrow the original exception.
			 ad.rollback(savepoint);
			 throw e;
		 }catch (RuntimeException e) {
			 ad.rollback(savepoint);
			 throw e;
		} finally {
			PublicAccountDataDaoDao.setAutoCommit(ad, true); // ends the transaction setAutoCommit(false) began
		}
	}
	/**
	 * 插入数据（公众号）
	 * @throws SQLException 
	 * */
	public static void insertPublicAccount(Map<String,Object> Pa) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		PublicAccountDataDaoDao.createOrUpdate(new PublicAccount(Pa));
	}
	
	public static List<PublicAccount> searcherNodePublicAccount(String str,boolean subscribeStatus ) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		
		// or(2) joins the two LIKE clauses and and(2) joins that result with the status test:
		// subscribeStatus = X AND (appName LIKE %str% OR funcDesc LIKE %str%).
		List<PublicAccount> publicaccount = PublicAccountDataDaoDao.queryBuilder().where().eq("subscribeStatus", subscribeStatus?"1":"0").like("appName", "%"+str+"%").like("funcDesc", "%"+str+"%").or(2).and(2).query();
		return publicaccount;
	
	}public static List<PublicAccount> searcherStringPublicAccount(String str) throws SQLException{
		Dao<PublicAccount, String> PublicAccountDataDaoDao = getHelper().getPublicAccountDataDao();
		
		// Same text search without the subscription filter.
		List<PublicAccount> publicaccount = PublicAccountDataDaoDao.queryBuilder().where().like("appName", "%"+str+"%").or().like("funcDesc", "%"+str+"%").query();
		return publicaccount;
	
	}
	
	
	/**
	 * 获取本地数据库最大UserSort
	 * 
	 * */
	public static int getMaxSort(){
		try {
			// The raw SQL names publicaccount directly, so running it through the Contact DAO
			// still reads that table.
			Dao<Contact, String> dao = getHelper().getContactDataDao();
			GenericRawResults<String[]> raw = dao.queryRaw("select max(userSort) from publicaccount");
			List<String[]> results = raw.getResults();
			String[] strings = results.get(0);
			String string = strings[0];
			// An empty table makes max return NULL, parsing fails, and the catch returns 2000; a
			// result of "7.0" gives 7.
			return (int) Float.parseFloat(string);
		} catch (Exception e) {
			return 2000;
		}
	}

}
