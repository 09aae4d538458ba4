/*
 * Reads and writes rows of the local contacts table through the ORMLite DAO from
 * getHelper().getContactDataDao(), which each method fetches anew and none stores. Rows are linked
 * by REF_ID: organisation rows have TYPE 'O', live rows have OPERATE 'U', and the count subqueries
 * join an organisation's ID to its members' REF_ID. Reads either chain QueryBuilder/Where clauses
 * or run raw SQL whose column list must line up, index by index, with the RawRowMapper that fills
 * a Contact. Writes go through the two updataDBwithSQLiteStatement overloads, which run each
 * change inside one savepoint; the stranger helpers build a map and call the single-map overload.
 * Several level queries sort 'label|number' strings by the number, highest first, and then strip
 * the suffix.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import android.util.Log;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All methods are static and share only the database helper reached through the inherited
 * getHelper(); the empty constructor sets nothing.
 */
public class ContactDao extends DBArray {

	public ContactDao() {
	}
	
	/**
	 * Looks up by the ID column rather than the primary key, so several rows may share the ID (a
	 * stranger row, for example, gets PK_ID 'stranger_' plus the user id but ID equal to the user
	 * id); the first row returned is used, and null means no match.
	 */
	public static Contact getContactById(String id) throws SQLException{
		List<Contact> contacts = getHelper().getContactDataDao().queryForEq("ID", id);
		if(contacts!=null&&contacts.size()>0){
			return contacts.get(0);
		} 
		return null;
	}

	/**
	 * Tries the primary key first and falls back to the ID column with the same string; a
	 * SQLException from either step is printed and yields null, as does a miss in both.
	 */
	public static Contact getContactByPKId(String PK_ID) {
		Contact contact = null;
		try {
			contact = getHelper().getContactDataDao().queryForId(PK_ID);
			if (contact == null) {
				contact = getContactById(PK_ID);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contact;
	}

	public static List<Contact> queryAllUserList() throws SQLException {
		String cols = "ID,PK_ID,NAME,HEAD_IMG,QP,REF_ID,TYPE,SEX";
		// Skips organisation rows (TYPE 'O') and sorts by QP ascending; only the eight listed
		// columns are filled.
		GenericRawResults<String[]> rawResults = getHelper().getContactDataDao().queryRaw("select "+cols+" from contacts where type!='O' order by qp asc");
		List<String[]> results = rawResults.getResults();
		
		List<Contact> result = new ArrayList<Contact>();
		for(String[] rets:results){
			Contact contact = new Contact();
			// Array positions follow the cols string, 0 for ID through 7 for SEX, so reordering
			// cols must be matched here.
			contact.ID = rets[0];
			contact.PK_ID = rets[1];
			contact.NAME = rets[2];
			contact.HEAD_IMG = rets[3];
			contact.QP = rets[4];
			contact.REF_ID = rets[5];
			contact.TYPE = rets[6];
			contact.SEX = rets[7];
			result.add(contact);
		}
		return result;
	}

	/**
	 * 根据用户Id，判断对方是否在好友列表中
	 * @param id
	 * @return
	 */
	public static boolean isMyFriend(String id){
		try {
			// A friend is a row whose REF_ID is the literal 'Friend' and whose ID is the given
			// user id; a SQLException is printed and the method answers false, the same as no
			// match.
			List<Contact> contacts = getHelper().getContactDataDao().queryBuilder().where().eq("REF_ID", "Friend").and().eq("ID", id).query();
			if(contacts.size()>0){
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @param REF_ID 
	 * @param PROF_NAME
	 * @param className
	 * @param NJ
	 * @return
	 */
	public static List<Contact>  searchStudent(String REF_ID,String PROF_NAME,String className ,String NJ){
		// Stays null if the query throws; otherwise the list may be empty.
		List<Contact> result = null;
		try {
			Dao<Contact, String> dao = getHelper().getContactDataDao();
			// Every filter other than REF_ID is a substring LIKE, so NJ '2' matches both '2019'
			// and '2020'; a blank PROF_NAME drops the profession test and keeps class and grade.
			if(StringUtil.isBlank(PROF_NAME)){
				result = dao.queryBuilder().where().eq("REF_ID", REF_ID).and().like("CLASS_NAME", "%"+className+"%").and().like("NJ", "%"+NJ+"%").query();
			}else{
				// With a profession given but no class, the class test is dropped and profession
				// and grade remain.
				if(StringUtil.isBlank(className)){
					result = dao.queryBuilder().where().eq("REF_ID", REF_ID).and().like("PROF_NAME", "%"+PROF_NAME+"%").and().like("NJ", "%"+NJ+"%").query();
				}else{
					if(StringUtil.isBlank(PROF_NAME) && StringUtil.isBlank(className)){
						result = dao.queryBuilder().where().eq("REF_ID", REF_ID).and().like("NJ", "%"+NJ+"%").query();
					}else{
						// Profession and class both given: REF_ID equality plus three substring
						// tests, all joined with AND.
						result = dao.queryBuilder().where().eq("REF_ID", REF_ID).and().like("PROF_NAME", "%"+PROF_NAME+"%").and().like("CLASS_NAME", "%"+className+"%").and().like("NJ", "%"+NJ+"%").query();
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	/**
	 * 获取层级中通讯录树的结构
	 * @param REF_ID
	 * @return
	 */
	public static List<Contact> searchLevelLink(String REF_ID,String attr1,String attr2){
		
		// Null is returned when the query throws.
		List<Contact> result = null;
		try {
			Dao<Contact, String> dao = getHelper().getContactDataDao();
			Where<Contact, String> orgidWhere = dao.queryBuilder().where().eq("REF_ID",REF_ID);
			// Starts from REF_ID equality and appends prefix LIKE tests only for non-blank
			// attributes, so attr1 'A' with a blank attr2 gives REF_ID = ? AND ATTR1 LIKE 'A%'.
			if(!StringUtil.isBlank(attr1)){
				orgidWhere.and().like("ATTR1",attr1+"%");
			}
			if(!StringUtil.isBlank(attr2)){
				orgidWhere.and().like("ATTR2",attr2+"%");
			}
			result = orgidWhere.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 查询用户最下层的结点
	 * @param id
	 * @return
	 * @throws SQLException 
	 */
	public static List<Contact> getLeftNodeContact(String id) throws SQLException{
		
		 // ORMLite groups and()/or() left to right, so the condition reads ((TYPE 'T' OR TYPE 'S')
		 // AND REF_ID = id) AND OPERATE 'U'; results are ordered by QP ascending.
		 List<Contact> list=getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("TYPE", "T").or().eq("TYPE", "S")
				.and().eq("REF_ID", id).and().eq("OPERATE", "U").query();
		
		 return list;
	}
	
	/**
	 * 搜索最下层的结点
	 * @param ref
	 * @param key
	 * @return
	 * @throws SQLException 
	 */
	public static List<Contact> searcherNodeContact(String ref,String key) throws SQLException{
		
		 // Live rows under parent ref whose NAME contains key anywhere, ordered by QP ascending.
		 List<Contact> list=getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("REF_ID", ref)
				.and().like("NAME", "%"+key+"%").and().eq("OPERATE", "U").query();
		
		 return list;
	}
	
	/**
	 * 获取某种类型的数据
	 * @param type
	 * @return
	 * @throws SQLException 
	 */
	public static List<Contact> getContactAllType(String type) throws SQLException{
		
		 // Only live rows (OPERATE 'U') of the given TYPE; no ordering is applied.
		 List<Contact> list=getHelper().getContactDataDao().queryBuilder().where().eq("TYPE", type).and().eq("OPERATE", "U").query();
		
		 return list;
	}
	
	
	/**
	 * 向通讯录表中插入一条陌生人组织机构数据
	 * @throws SQLException
	 */
	public static void insertStrangerOrg() throws SQLException{
		// The stranger organisation's ID is 'stranger' plus the current user id, which is the
		// REF_ID insertStrangerContactFromNet gives to stranger contacts, so those contacts count
		// as its members in the joined count queries.
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("PK_ID", "stranger" + DE.getUserId());
		map.put("ID", "stranger" + DE.getUserId());
		map.put("NAME", "陌生人");
		map.put("QP", "moshengren");
		// REF_ID 'msr' places this organisation last in queryAllOrgWithCount, whose CASE maps
		// 'msr' to the sort key 'zz9'.
		map.put("REF_ID", "msr");
		map.put("TYPE", "O");
		map.put("OPERATE", "U");
		// Goes through the single-map writer, so a later call updates the existing row with the
		// same PK_ID instead of adding another.
		ContactDao.updataDBwithSQLiteStatement(map);
	}
	
	/**
	 * 陌生人联系人入库
	 * @param map
	 * @throws SQLException
	 */
	public static void insertStrangerContactFromNet(Map<String, Object> map) throws SQLException{
		// Overwrites keys in the caller's map in place, copying network field names such as userId
		// and userName onto column names; the 'stranger_' prefix gives this row a primary key
		// different from any other row holding the same user ID.
		map.put("PK_ID", "stranger_" + map.get("userId"));
		map.put("ID", map.get("userId"));
		map.put("NAME", map.get("userName"));
		map.put("QP", map.get("qp"));
		// Parent link to the stranger organisation written by insertStrangerOrg.
		map.put("REF_ID", "stranger" + DE.getUserId());
		map.put("TYPE", map.get("type"));
		map.put("PROF_NAME", map.get("profName"));
		map.put("CLASS_NAME", map.get("className"));
		map.put("HEAD_IMG", map.get("headImg"));
		map.put("SEX", map.get("sex"));
		map.put("DEPT",map.get("dept"));
		// Forced to 'U' so the writer below creates or updates instead of deleting.
		map.put("OPERATE", "U");
		ContactDao.updataDBwithSQLiteStatement(map);
	}
	
	/**
	 * 更新通讯录有改变的数据
	 * @param map
	 * @throws SQLException
	 */
	public static void updataDBwithSQLiteStatement(Map<String, Object> map) throws SQLException {
		// Applies one change inside a savepoint: OPERATE 'D' removes the row by PK_ID, anything
		// else is created or updated by primary key; a SQLException rolls back to the savepoint
		// and is rethrown to the caller.
		Savepoint savepoint = null;
		Dao<Contact, String> dao = getHelper().getContactDataDao();
		AndroidDatabaseConnection connection = null;
		try {
			connection = new AndroidDatabaseConnection(getHelper().getWritableDatabase(),true);
			// Autocommit is turned off before the savepoint is set, so the delete or upsert stays
			// uncommitted until commit(savepoint).
			dao.setAutoCommit(connection,false);
			savepoint = connection.setSavePoint("pointName");
			Contact contact = new Contact(map);
			// The constant is the receiver of equals, so a null OPERATE falls through to
			// createOrUpdate.
			if ("D".equals(contact.OPERATE)) {
				dao.deleteById(contact.PK_ID);
			} else {
				dao.createOrUpdate(contact);
			}
			connection.commit(savepoint);
		} catch (SQLException e) {
			// Rolling back to the savepoint undoes the delete or upsert before the original
			// exception is rethrown unchanged.
			connection.rollback(savepoint);
			throw e;
		} finally {
			dao.setAutoCommit(connection, true); // ends the transaction setAutoCommit(false) began, freeing the connection
		}
	}
	
	/**
	 * Batch form of the writer: every map is applied in list order inside one savepoint, and one
	 * failing row rolls back the whole batch, including the optional table wipe. An empty list
	 * with deleteall false changes nothing.
	 */
	public static void updataDBwithSQLiteStatement(List<Map<String, Object>> mapList,boolean deleteall) throws SQLException{
		Savepoint savepoint = null;
		Dao<Contact, String> dao = getHelper().getContactDataDao();
		AndroidDatabaseConnection connection = null;
		try {
			connection = new AndroidDatabaseConnection(getHelper().getWritableDatabase(),true);
			dao.setAutoCommit(connection,false);
			savepoint = connection.setSavePoint("pointName");
			// The wipe runs inside the same savepoint as the loop, so a failure later restores the
			// old rows; with deleteall true a 'D' map deletes nothing, since the table is already
			// empty.
			if(deleteall){
				dao.deleteBuilder().delete();
			}
			Contact contact;
			// When two maps share a PK_ID the later one wins, e.g. an upsert followed by a 'D'
			// leaves no row.
			for(Map<String, Object> map:mapList){
				contact = new Contact(map);
				if ("D".equals(contact.OPERATE)) {	
					dao.deleteById(contact.PK_ID);
				} else {
					dao.createOrUpdate(contact);
				}
			}
			connection.commit(savepoint);
		} catch (SQLException e) {
			connection.rollback(savepoint);
			throw e;
		} finally {
			dao.setAutoCommit(connection, true); // ends the transaction setAutoCommit(false) began, freeing the connection
		}
	}
	
	
	/**
	 * 查询群组及其人员数量
	 * @return
	 * @throws SQLException
	 */
	public static List<Contact> queryGroups() throws SQLException {
		// The subquery counts live non-organisation rows per REF_ID; the join keeps only live
		// organisation rows of org_type 'Group' whose ID has at least one such member, so an empty
		// group is left out. The mapper reads columns by index, so cols and the mapper must change
		// together.
		String cols = "t1.id,t1.name,t1.pk_id,t1.has_child,t1.ref_id,t1.head_img,t2.count";
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw("select " + cols + " from contacts t1 , " +
				" (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2" +
				"  where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.org_type='Group'"
				, new RawRowMapper<Contact>() {

					@Override
					public Contact mapRow(
					        String[] columnNames,
					        String[] resultColumns)
					        throws SQLException {
						Contact result = new Contact();
						result.ID = resultColumns[0];
						result.NAME = resultColumns[1];
						result.PK_ID = resultColumns[2];
						result.HAS_CHILD = resultColumns[3];
						result.REF_ID = resultColumns[4];
						result.HEAD_IMG = resultColumns[5];
						// The member count arrives as text and is kept in otherInfo, e.g. '12' for
						// a group with twelve live members.
						result.otherInfo = resultColumns[6];
						return result;
					}
				});
		// All rows are copied from the raw results into a list before returning.
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	/**
	 * 查询群聊及其人员数量
	 * @return
	 * @throws SQLException
	 */
	public static List<Contact> queryChats() throws SQLException {
		// Same join as queryGroups but for org_type 'Chat', returning ORG_TYPE in place of
		// HEAD_IMG.
		String cols = "t1.id,t1.name,t1.pk_id,t1.has_child,t1.ref_id,t1.org_type,t2.count";
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw("select " + cols + " from contacts t1 , " +
				" (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2" +
				"  where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.org_type='Chat'"
				, new RawRowMapper<Contact>() {

					@Override
					public Contact mapRow(
					        String[] columnNames,
					        String[] resultColumns)
					        throws SQLException {
						Contact result = new Contact();
						result.ID = resultColumns[0];
						result.NAME = resultColumns[1];
						result.PK_ID = resultColumns[2];
						result.HAS_CHILD = resultColumns[3];
						result.REF_ID = resultColumns[4];
						result.ORG_TYPE = resultColumns[5];
						// Member count as a string, as in queryGroups.
						result.otherInfo = resultColumns[6];
						return result;
					}
				});
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	/**
	 * 查询所有组织机构及其人员数量
	 * @return
	 * @throws SQLException
	 */
	public static List<Contact> queryAllOrgWithCount() throws SQLException {
		// Every live organisation with at least one live member, whatever its org_type, with the
		// member count kept in otherInfo.
		String cols = "t1.id,t1.name,t1.pk_id,t2.count";
		// The CASE swaps in sort keys for four parent REF_IDs: 'friend' becomes 'a01' and sorts
		// near the front, 'virtual' 'z98', 'usergrp' 'z99' and 'msr' 'zz9' near the end; other
		// organisations sort by their own REF_ID, so parents 'msr', 'dept' and 'friend' come out
		// as friend, dept, msr.
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
				"select " + cols + " from contacts t1 , " +
						" (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2" +
						"  where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' order by " +
						" (case t1.ref_id when 'virtual' then 'z98' when 'usergrp' then 'z99' when 'msr' then  'zz9' when 'friend' then 'a01' else t1.ref_id end) "
						, new RawRowMapper<Contact>() {

							@Override
							public Contact mapRow(
							        String[] columnNames,
							        String[] resultColumns)
							        throws SQLException {
								Contact result = new Contact();
								result.ID = resultColumns[0];
								result.NAME = resultColumns[1];
								result.PK_ID = resultColumns[2];
								result.otherInfo = resultColumns[3];
								return result;
							}
						});
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	/**
	 * 根据所给refid查出refid下孩子的数量
	 * @param refid
	 * @return
	 * @throws SQLException
	 */
	public static int queryChildCount(String refid) throws SQLException {
		// Loads every row with this REF_ID of any TYPE or OPERATE and returns the list size, so
		// unlike the joined count queries it also counts organisation rows and rows not marked
		// 'U'.
		List<Contact> result = getHelper().getContactDataDao().queryBuilder().where().eq("REF_ID", refid).query();
		return result == null ? 0 : result.size();
	}
	
	/**
	 * 查询不包括陌生人组的所有组织机构及其人员数量
	 * @return
	 * @throws SQLException
	 */
	public static List<Contact> queryAllOrgWithCountNoStranger() throws SQLException {
		// Same as queryAllOrgWithCount but drops organisations whose PK_ID contains 'stranger',
		// which includes the one insertStrangerOrg writes.
		String cols = "t1.id,t1.name,t1.pk_id,t2.count";
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
				"select " + cols + " from contacts t1 , " +
						" (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2" +
						"  where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.pk_id not like '%stranger%' order by " +
						" (case t1.ref_id when 'virtual' then 'z98' when 'usergrp' then 'z99' when 'msr' then  'zz9' when 'friend' then 'a01' else t1.ref_id end) "
						, new RawRowMapper<Contact>() {

							@Override
							public Contact mapRow(
							        String[] columnNames,
							        String[] resultColumns)
							        throws SQLException {
								Contact result = new Contact();
								result.ID = resultColumns[0];
								result.NAME = resultColumns[1];
								result.PK_ID = resultColumns[2];
								result.otherInfo = resultColumns[3];
								return result;
							}
						});
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	/**
	 * 更新联系人
	 * @param contact
	 * @throws SQLException 
	 */
	public static void updateContact(Contact contact) throws SQLException{
		// Updates the row keyed by the contact's id field, the same key queryForId and deleteById
		// use with PK_ID.
		getHelper().getContactDataDao().update(contact);
	}


    /**
     * Counts non-organisation rows per REF_ID, including rows not marked 'U'; each result carries
     * only REF_ID and the count, as a string in number.
     */
    public static List<Contact> queryContactTypes() throws SQLException {

        GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
                "select ref_id,count(1) from contacts t1 where t1.type!='O' group by ref_id"
                , new RawRowMapper<Contact>() {

                    @Override
                    public Contact mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        Contact result = new Contact();
                        result.REF_ID = resultColumns[0];
                        result.number = resultColumns[1];
                        return result;
                    }
                });
        List<Contact> result = new ArrayList<Contact>();
        Iterator<Contact> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * key is joined into the SQL as a column name, not bound as a parameter, so it must name a
     * column of contacts; the result lists that column's distinct values among rows under REF_ID
     * 'InstruStudent', in the order SQLite returns them.
     */
    public static List<String> getListByKey(String key) throws SQLException {
        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct "+ key +" from contacts t1 where  t1.ref_id='InstruStudent' "
                , new RawRowMapper<String>() {

                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                });
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Distinct values of column key among 'LevelLink' rows; each is expected as 'label|n' with an
     * integer n, since a value without '|' or with a non-numeric n makes the comparator throw.
     */
    public static List<String> getLeverlListByKey(String key) throws SQLException {
        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct "+ key +" from contacts t1 where  t1.ref_id='LevelLink' ",

                new RawRowMapper<String>() {

                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                });
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        // 按"|"后的序号降序排列
        Collections.sort(result, new Comparator<String>(){

            @Override
            public int compare(String lhs, String rhs) {
                // Sorts by n descending: 'Dept|1' and 'School|3' give School first, then Dept; the
                // subtraction relies on n staying far enough from the int limits not to overflow.
                int o1 = Integer.parseInt(lhs.split("\\|" )[1]);
                int o2 = Integer.parseInt(rhs.split("\\|" )[1]);
                return o2 - o1;
            }

        });

        List<String> res = new ArrayList<String>();
        for (String s : result) {
            // Keeps only the label before the first '|'.
            res.add(s.split("\\|")[0]);
        }

        return res;
    }

    /**
     * Like getLeverlListByKey but keeps only values containing value; value is bound as the LIKE
     * parameter while key is spliced into the SQL twice, as the selected and the filtered column.
     */
    public static List<String> getSearchList(String key,String value) throws SQLException {
        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct "+ key +" from contacts t1 where  t1.ref_id='LevelLink' and t1."+ key +" like ? " ,

                new RawRowMapper<String>() {

                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                }, "%" + value + "%");
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        // 按"|"后的序号降序排列
        Collections.sort(result, new Comparator<String>(){

            @Override
            public int compare(String lhs, String rhs) {
                // Same descending sort on the number after '|' and the same label stripping as
                // getLeverlListByKey.
                int o1 = Integer.parseInt(lhs.split("\\|" )[1]);
                int o2 = Integer.parseInt(rhs.split("\\|" )[1]);
                return o2 - o1;
            }

        });
        List<String> res = new ArrayList<String>();
        for (String s : result) {
            res.add(s.split("\\|")[0]);
        }
        return res;
    }

    /**
     * type chooses the filter: '0' rows with ORG_TYPE 'orgMembers', '1' rows under REF_ID 'org',
     * '2' rows with ORG_TYPE 'org' not directly under 'org', narrowed to REF_ID attr2 when it is
     * given. Each is combined with a search for key in NAME, otherInfo or QP. type must not be
     * null, as equals is called on it.
     */
    public static List<Contact> getSearchCampusList(String key,String type,String attr2) throws SQLException {
        List<Contact> list;
            Where<Contact, String> orgidWhere = getHelper().getContactDataDao().queryBuilder().where();
            if(type.equals("0")){
                orgidWhere.and(orgidWhere.eq("ORG_TYPE","orgMembers"),orgidWhere.like("NAME","%"+key+"%").or().like("otherInfo","%"+key+"%").or().like("QP","%"+key+"%"));
            }
            if(type.equals("1")){
                orgidWhere.and(orgidWhere.eq("REF_ID","org"),orgidWhere.like("NAME","%"+key+"%").or().like("otherInfo","%"+key+"%").or().like("QP","%"+key+"%"));
            }
            if(type.equals("2")){
                if(StringUtil.isBlank(attr2)){
                    orgidWhere.and(orgidWhere.eq("ORG_TYPE","org").and().ne("REF_ID","org"),orgidWhere.like("NAME","%"+key+"%").or().like("otherInfo","%"+key+"%").or().like("QP","%"+key+"%"));
                }else{
                    orgidWhere.and(orgidWhere.eq("ORG_TYPE","org").and().ne("REF_ID","org").and().eq("REF_ID",attr2),orgidWhere.like("NAME","%"+key+"%").or().like("otherInfo","%"+key+"%").or().like("QP","%"+key+"%"));
                }
            }
            list = orgidWhere.query();

        return list;
    }

    /**
     * Distinct PROF_NAME values of 'InstruStudent' rows whose NJ equals nj exactly, bound as a
     * parameter.
     */
    public static List<String> getProfByGrade(String nj) throws SQLException {
        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct PROF_NAME from contacts t1 where  t1.ref_id='InstruStudent' and t1.NJ =? "
                , new RawRowMapper<String>() {

                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                }, nj);
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Distinct CLASS_NAME values for an exact grade and profession; nj and profName bind to the
     * two placeholders in that order.
     */
    public static List<String> getClassByKey(String nj,String profName) throws SQLException {
        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct CLASS_NAME from contacts t1 where  t1.ref_id='InstruStudent'  and t1.NJ=? and t1.PROF_NAME=? "
                , new RawRowMapper<String>() {
                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                }, nj, profName);
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Rows under 'LevelLink' whose ATTR1 starts with key; after mapping, the ATTR1 and ATTR2 read
     * from the database are replaced by the caller's attr1 and attr2, so each returned contact
     * carries those two values. No sort is applied.
     */
    public static List<Contact>  getOrgByMulti(String key ,String attr1,String attr2) throws SQLException {
        String cols = "t1.id,t1.name,t1.pk_id,t1.dept,t1.type,t1.head_img,t1.attr1,t1.attr2";
        GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
                "select  "+ cols +" from contacts t1 where  t1.REF_ID='LevelLink'  and t1.ATTR1 like ? "
                , new RawRowMapper<Contact>() {
                    @Override
                    public Contact mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        Contact result = new Contact();
                        result.ID = resultColumns[0];
                        result.NAME = resultColumns[1];
                        result.PK_ID = resultColumns[2];
                        result.DEPT = resultColumns[3];
                        result.TYPE = resultColumns[4];
                        result.HEAD_IMG = resultColumns[5];
                        result.ATTR1 = resultColumns[6];
                        result.ATTR2 = resultColumns[7];
                        return result;
                    }
                }, key + "%");
        Iterator<Contact> iterator = rawResults.iterator();
        List<Contact> result = new ArrayList<Contact>();
        while(iterator.hasNext()){
            Contact contact = iterator.next();
            contact.ATTR1 = attr1;
            contact.ATTR2 = attr2;
            result.add(contact);
        }

        return result;
    }

    /**
     * Same prefix query, also reading WORK_STATUS, but ATTR1 is kept and the list is sorted by the
     * integer after '|' in ATTR1, highest first; each ATTR1 must therefore contain '|' followed by
     * an integer.
     */
    public static List<Contact>  getOrgByMulti(String key) throws SQLException {
        String cols = "t1.id,t1.name,t1.pk_id,t1.dept,t1.type,t1.head_img,t1.attr1,t1.attr2,t1.WORK_STATUS";
        GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
                "select  "+ cols +" from contacts t1 where  t1.REF_ID='LevelLink'  and t1.ATTR1 like ? "
                , new RawRowMapper<Contact>() {
                    @Override
                    public Contact mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        Contact result = new Contact();
                        result.ID = resultColumns[0];
                        result.NAME = resultColumns[1];
                        result.PK_ID = resultColumns[2];
                        result.DEPT = resultColumns[3];
                        result.TYPE = resultColumns[4];
                        result.HEAD_IMG = resultColumns[5];
                        result.ATTR1 = resultColumns[6];
                        result.ATTR2 = resultColumns[7];
                        result.WORK_STATUS = resultColumns[8];
                        return result;
                    }
                }, key + "%");
        Iterator<Contact> iterator = rawResults.iterator();
        List<Contact> result = new ArrayList<Contact>();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        // 按ATTR1中"|"后的序号降序排列
        Collections.sort(result, new Comparator<Contact>(){

            @Override
            public int compare(Contact lhs, Contact rhs) {
                // ATTR1 'A|2' sorts before 'A|1'; here ATTR1 is left whole, unlike the String
                // lists whose suffix is stripped.
                int o1 = Integer.parseInt(lhs.ATTR1.split("\\|" )[1]);
                int o2 = Integer.parseInt(rhs.ATTR1.split("\\|" )[1]);
                return o2 - o1;
            }

        });
        return result;
    }

    /**
     * Selects only distinct ATTR1/ATTR2 pairs of 'LevelLink' rows whose ATTR1 contains skey, then
     * turns each pair into a root node. A row with ATTR1 'X|1' and ATTR2 'Y|2' comes back with
     * NAME 'Y|2', PROF_NAME 'X|1', ATTR2 set to key, ATTR1 set to attr and isroot true.
     */
    public static List<Contact> getMultiLevel(String key,String attr,String skey) throws SQLException {

        List<Contact> list = getHelper().getContactDataDao().queryBuilder().selectColumns("ATTR2").selectColumns("ATTR1").distinct().where().eq("REF_ID","LevelLink").and()
                .like("ATTR1", "%" + skey + "%").query();

        List<Contact> result = new ArrayList<Contact>();
        Iterator<Contact> iterator = list.iterator();
        while(iterator.hasNext()){
            Contact contact = iterator.next();
            // The old values are saved first because the same object is overwritten in place.
            String old = contact.ATTR2;
            String oldattr1 = contact.ATTR1;
            contact.ATTR2 = key;
            contact.ATTR1 = attr;
            contact.isroot = true;
            contact.NAME = old;
            contact.PROF_NAME = oldattr1;
            result.add(contact);
        }
        return result;
    }

    /**
     * Same distinct ATTR1/ATTR2 selection as the three-argument overload, returned without
     * remapping; no other fields are filled.
     */
    public static List<Contact> getMultiLevel(String attr) throws SQLException {
        List<Contact> list = getHelper().getContactDataDao().queryBuilder().selectColumns("ATTR2").selectColumns("ATTR1").distinct().where().eq("REF_ID","LevelLink").and()
                .like("ATTR1", "%" + attr + "%").query();

        List<Contact> result = new ArrayList<Contact>();
        Iterator<Contact> iterator = list.iterator();
        while(iterator.hasNext()){
            Contact contact = iterator.next();
            result.add(contact);
        }
        return result;
    }



    /**
     * Distinct ATTR2 values of 'LevelLink' rows whose ATTR1 starts with key, sorted by the integer
     * after '|' descending and reduced to the label before it; each ATTR2 must contain '|' and an
     * integer.
     */
    public static List<String> getOrgByKey(String key) throws SQLException {

        GenericRawResults<String> rawResults = getHelper().getContactDataDao().queryRaw(
                "select distinct ATTR2 from contacts t1 where  t1.ref_id='LevelLink'  and t1.ATTR1 like ? "
                , new RawRowMapper<String>() {
                    @Override
                    public String mapRow(
                            String[] columnNames,
                            String[] resultColumns)
                            throws SQLException {
                        return resultColumns[0];
                    }
                }, key + "%");
        List<String> result = new ArrayList<String>();
        Iterator<String> iterator = rawResults.iterator();
        while(iterator.hasNext()){
            result.add(iterator.next());
        }
        // 按"|"后的序号降序排列
        Collections.sort(result, new Comparator<String>(){

            @Override
            public int compare(String lhs, String rhs) {
                int o1 = Integer.parseInt(lhs.split("\\|" )[1]);
                int o2 = Integer.parseInt(rhs.split("\\|" )[1]);
                return o2 - o1;
            }

        });
        List<String> res = new ArrayList<String>();
        for (String s : result) {
            res.add(s.split("\\|")[0]);
        }
        return res;

    }

	/**
	 * 
	 * @param refId ref_id
	 * @return
	 * @throws SQLException 
	 */
	public static List<Contact> queryContactsByType(String refId) throws SQLException {
		// All rows under refId of any TYPE or OPERATE, ordered by QP ascending.
		return getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("REF_ID", refId).query();
	}

    /**
     *
     * @param refId ref_id
     * @return
     * @throws SQLException
     */
    public static Long queryContactsByREF_ID(String refId) throws SQLException {
        // Counts rows with this REF_ID in SQL instead of loading them; setCountOf turns the
        // prepared statement into a SELECT COUNT that countOf runs.
        Dao<Contact, String> userDao = getHelper().getContactDataDao();
        QueryBuilder<Contact, String> builder = userDao.queryBuilder();
        builder.setCountOf(true);
        builder.setWhere(builder.orderBy("QP", true).where().eq("REF_ID", refId));
        return userDao.countOf(builder.prepare());
    }

    public static Contact queryContactsByTime() {
        Contact contact = null;
        try {
            QueryBuilder<Contact, String> queryBuilder = getHelper().getContactDataDao().queryBuilder();
            // Only update_time is selected, distinct and descending, so the first row holds the
            // latest update_time among rows whose ORG_TYPE contains 'org' ('orgMembers' matches
            // too); the Contact has just that field set, and null comes back on no match or a
            // printed SQLException.
            queryBuilder.selectColumns("update_time").distinct().orderBy("update_time", false);
            queryBuilder.where().like("ORG_TYPE", "%org%");
            contact = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return contact;
    }

	/**
	 *
	 * @param orgType org_type
	 * @return
	 * @throws SQLException
	 */
	public static List<Contact> queryContactsByOrgType(String orgType) throws SQLException {
		// Exact ORG_TYPE match, ordered by QP ascending.
		return getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("ORG_TYPE", orgType).query();
	}

    /**
     *
     * @param orgType org_type
     * @return
     * @throws SQLException
     */
    public static Long queryNumsOrgType(String orgType) throws SQLException {
        // Row count for an exact ORG_TYPE, run as a COUNT query like queryContactsByREF_ID.
        Dao<Contact, String> userDao = getHelper().getContactDataDao();
        QueryBuilder<Contact, String> builder = userDao.queryBuilder();
        builder.setCountOf(true);
        builder.setWhere(builder.orderBy("QP", true).where().eq("ORG_TYPE", orgType));
        return userDao.countOf(builder.prepare());
    }

	/**
	 *
	 * @param orgType
	 * @param key
	 * @param value
	 * @return
	 */
	public static List<Contact> queryContactsByOrgTypeAndAttr2(String orgType,String key,String value){
		List<Contact> result = null;
		try {
			// Filters on ORG_TYPE and a fixed ATTR2 of '1', ordered by QP; any exception, not only
			// SQLException, is printed and leaves the result null.
			result = getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("ORG_TYPE", orgType).and().eq("ATTR2", "1").query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     *
     * @param orgType
     * @param key
     * @param value
     * @return
     */
    public static List<Contact> queryContactsByOrgTypeAndkey(String orgType,String key,String value){
        List<Contact> result = null;
        try {
            // Only the listed columns are selected, so other fields of the returned contacts stay
            // unset; a non-blank key adds an exact ID test and a non-blank value an exact REF_ID
            // test. No ordering is applied, and null comes back if anything throws.
            Where<Contact, String> where = getHelper().getContactDataDao().queryBuilder()
            		.selectColumns("PK_ID", "DEPT", "ID", "HEAD_IMG", "NAME", "otherInfo", "QP", "REF_ID", "ORG_TYPE")
            		.where().eq("ORG_TYPE", orgType);
            if(!StringUtil.isBlank(key)){
            	where.and().eq("ID", key);
            }
            if(!StringUtil.isBlank(value)){
            	where.and().eq("REF_ID", value);
            }
			result = where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<Contact> queryContactsLikeOrgTypeAndkey(String orgType,String key,String value){
        List<Contact> result = null;
        try {
            // ORG_TYPE is matched as a substring, so orgType 'org' also finds 'orgMembers'; ID and
            // REF_ID tests are added as in queryContactsByOrgTypeAndkey, but all columns are read
            // and rows are ordered by QP.
            Where<Contact, String> where = getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().like("ORG_TYPE", "%" + orgType + "%");
            if(!StringUtil.isBlank(key)){
                where.and().eq("ID", key);
            }
            if(!StringUtil.isBlank(value)){
                where.and().eq("REF_ID", value);
            }
            result = where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 *
	 * @param orgType
	 * @param key
	 * @param value
	 * @return
	 */
	public static List<Contact> queryContactsByOrgTypeAndkeyNotOne(String orgType,String key,String value){
		List<Contact> result = null;
		try {
			// Exact ORG_TYPE, leaving out rows directly under REF_ID 'org'; a non-blank value
			// further pins REF_ID, so value 'org' leaves nothing.
			Where<Contact, String> where = getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("ORG_TYPE", orgType).and().ne("REF_ID", "org");
			if(!StringUtil.isBlank(key)){
				where.and().eq("ID", key);
			}
			if(!StringUtil.isBlank(value)){
				where.and().eq("REF_ID", value);
			}
			result = where.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     *
     * @param refId
     * @param key
     * @param value
     * @return
     */
    public static List<Contact> queryContactsByRefideAndkey(String refId,String key,String value){
        List<Contact> result = null;
        try {
           // The REF_ID test is always present; a non-blank value adds a second REF_ID equality,
           // so a value other than refId yields an empty list and one equal to it changes nothing.
           Where<Contact, String> where = getHelper().getContactDataDao().queryBuilder()
                    .selectColumns("PK_ID","DEPT", "ID","HEAD_IMG","NAME","otherInfo","QP","REF_ID").orderBy("QP", true).where().eq("REF_ID", refId);
            if(!StringUtil.isBlank(key)){
                where.and().eq("ID", key);
            }
            if(!StringUtil.isBlank(value)){
                where.and().eq("REF_ID", value);
            }
            result = where.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * @param refId ref_id
     * @return
     * @throws SQLException
     */
    public static List<Contact> queryContactsBySql(String refId) throws SQLException {
        // Reads five columns of rows under refId ordered by QP, then re-sorts them in memory by
        // the integer part of ATTR1, which takes precedence over the SQL order.
        String cols = "t1.id,t1.name,t1.REF_ID ,t1.ORG_TYPE,t1.ATTR1";
        GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
                        "select " + cols + " from contacts t1 where t1.REF_ID=? order by qp asc"
                        , new RawRowMapper<Contact>() {

                            @Override
                            public Contact mapRow(
                                    String[] columnNames,
                                    String[] resultColumns)
                                    throws SQLException {
                                Contact result = new Contact();
                                result.ID = resultColumns[0];
                                result.NAME = resultColumns[1];
                                result.REF_ID = resultColumns[2];
                                result.ORG_TYPE = resultColumns[3];
                                result.ATTR1 = resultColumns[4];
                                return result;
                            }
                        }, refId);
        Iterator<Contact> iterator = rawResults.iterator();
        List<Contact> res = new ArrayList<Contact>();
        while(iterator.hasNext()){
            res.add(iterator.next());
        }
        // 按ATTR1中小数点前的整数升序排列
        Collections.sort(res,
                new Comparator<Contact>() {
                    // Blank ATTR1 values go last and tie with each other; otherwise the text
                    // before the first '.' is parsed, so '2019.2' and '2019' both give 2019 and
                    // '2018.9' sorts ahead of them. Collections.sort is stable, so ties keep their
                    // QP order; a non-numeric ATTR1 makes parseInt throw.
                    public int compare(Contact o1, Contact o2) {
                        if(StringUtil.isBlank(o1.ATTR1) || StringUtil.isBlank(o2.ATTR1)){
                            return (StringUtil.isBlank(o1.ATTR1) ? 1 : 0) - (StringUtil.isBlank(o2.ATTR1) ? 1 : 0);
                        }else{
                            int year1 = Integer.parseInt(o1.ATTR1.contains(".")?o1.ATTR1.substring(0,o1.ATTR1.indexOf(".")):o1.ATTR1);
                            int year2 = Integer.parseInt(o2.ATTR1.contains(".")?o2.ATTR1.substring(0,o2.ATTR1.indexOf(".")):o2.ATTR1);
                            return year1 - year2;
                        }
                           }
                });

        return res;
    }

    public static List<Contact> queryContactsBySqlOrgTypeAndkeyNotOne(String orgType,String key,String value){
        GenericRawResults<Contact> rawResults = null;
        try {
            // value binds to REF_ID and orgType to ORG_TYPE, in that placeholder order, and rows
            // directly under 'org' are left out.
            rawResults = getHelper().getContactDataDao().queryRaw(
            		"select t1.id,t1.name,t1.REF_ID ,t1.ORG_TYPE,t1.ATTR1 from contacts t1 where t1.REF_ID=? and t1.ORG_TYPE=? and t1.REF_ID!='org'"
                    , new RawRowMapper<Contact>() {

                        @Override
                        public Contact mapRow(
                                String[] columnNames,
                                String[] resultColumns)
                                throws SQLException {
                            Contact result = new Contact();
                            result.ID = resultColumns[0];
                            result.NAME = resultColumns[1];
                            result.REF_ID = resultColumns[2];
                            result.ORG_TYPE = resultColumns[3];
                            result.ATTR1 = resultColumns[4];
                            return result;
                        }
                    }, value, orgType);
        } catch (SQLException e) {
            e.printStackTrace();
        }
		Iterator<Contact> iterator = rawResults.iterator();
        List<Contact> res = new ArrayList<Contact>();
        while(iterator.hasNext()){
            res.add(iterator.next());
        }
        // Same ATTR1 integer-part sort as queryContactsBySql, with blank values last.
        Collections.sort(res,
                new Comparator<Contact>() {
                    public int compare(Contact o1, Contact o2) {
                        if(StringUtil.isBlank(o1.ATTR1) || StringUtil.isBlank(o2.ATTR1)){
                            return (StringUtil.isBlank(o1.ATTR1) ? 1 : 0) - (StringUtil.isBlank(o2.ATTR1) ? 1 : 0);
                        }else{
                            int year1 = Integer.parseInt(o1.ATTR1.contains(".")?o1.ATTR1.substring(0,o1.ATTR1.indexOf(".")):o1.ATTR1);
                            int year2 = Integer.parseInt(o2.ATTR1.contains(".")?o2.ATTR1.substring(0,o2.ATTR1.indexOf(".")):o2.ATTR1);
                            return year1 - year2;
                        }
                    }
                });

        return res;
    }

    /**
     *
     * @param refId ref_id
     * @return
     */
    public static List<Contact> queryContactsByTypeNotself(String refId) {
        List<Contact> result = null;
        try {
            // Rows under refId except the current user's own row (ID equal to DE.getUserId()),
            // ordered by QP; a SQLException is logged and printed and null is returned.
            result = getHelper().getContactDataDao().queryBuilder().orderBy("QP", true).where().eq("REF_ID", refId).and().ne("ID",DE.getUserId()).query();
        } catch (SQLException e) {
        	Log.e("error",e.toString());
            e.printStackTrace();
        }
		return result;
    }
    
    /**
     * 取最近的会话人的个人信息
     * @return
     * @throws SQLException 
     */
    public static List<Contact> queryRecentUsers() throws SQLException{
    	// Joins non-organisation contacts to messagesession rows whose oppositeId equals the
    	// contact ID; DISTINCT over the seven selected columns folds several sessions with one
    	// person into one entry unless that person's rows differ in those columns. No order is
    	// applied.
    	GenericRawResults<String[]> rawResults = getHelper().getContactDataDao().queryRaw("select distinct ID,WORK_STATUS,NAME,HEAD_IMG,QP,TYPE,SEX from contacts t1,messagesession t2 where t1.type!='O' and t1.id=t2.oppositeId ");
        List<String[]> results = rawResults.getResults();
        List<Contact> result = new ArrayList<Contact>();
        for(String[] rets:results){
            Contact contact = new Contact();
            contact.ID = rets[0];
            contact.WORK_STATUS = rets[1];
            contact.NAME = rets[2];
            contact.HEAD_IMG = rets[3];
            contact.QP = rets[4];
            contact.TYPE = rets[5];
            contact.SEX = rets[6];
            result.add(contact);
        }
        return result;
    }
    
	/**
	 * 搜索用户和群组
	 * 
	 * @param keyword
	 * @return
	 * @throws SQLException 
	 */
	public static List<Contact> searchUserAndGrp(String keyword) throws SQLException{
		// The last column is a CASE yielding ORG_TYPE for organisation rows and '0' for others, so
		// callers can tell groups from people by ORG_TYPE; it is read from index 7 while
		// WORK_STATUS and ATTR2 come from 5 and 6.
		String cols = "distinct t1.id,t1.name,t1.type,t1.head_img,t1.dept,t1.WORK_STATUS,t1.ATTR2," +
            		  "case t1.type when 'O' then t1.org_type else '0' end";
		// Live rows whose NAME contains keyword, excluding ORG_TYPE 'org', sorted by TYPE and then
		// QP.
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
				"select " + cols + " from contacts t1 where t1.operate='U' and t1.ORG_TYPE!='org' and t1.name like ? "
				+ "  order by type asc,qp asc",new RawRowMapper<Contact>(){
					@Override
					public Contact mapRow(String[] columnNames,
							String[] resultColumns) throws SQLException {
						Contact contact = new Contact();
						contact.ID = resultColumns[0];
						contact.NAME = resultColumns[1];
						contact.TYPE = resultColumns[2];
						contact.HEAD_IMG = resultColumns[3];
						contact.DEPT = resultColumns[4];
						contact.ORG_TYPE= resultColumns[7];
						contact.WORK_STATUS = resultColumns[5];
                        contact.ATTR2 = resultColumns[6];
						return contact;
					}
		}, "%" + keyword + "%");
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	public static List<Contact> searchAllUserAndGrp(String keyword) throws SQLException{
		String cols = "t1.id,t1.name,t1.type,t1.head_img,t1.dept,t1.WORK_STATUS,t1.ATTR2,case t1.type when 'O' then t1.org_type else '0' end";
		// Like searchUserAndGrp but without DISTINCT, matching keyword in NAME, ID or QP; the same
		// pattern is bound to all three placeholders, so 'zh' becomes '%zh%' for each.
		String pattern = "%" + keyword + "%";
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
				"select " + cols + " from contacts t1 where t1.operate='U' " +
						"and t1.ORG_TYPE!='org' and (t1.name like ? or t1.ID like ? or t1.QP like ? ) order by type asc,qp asc",new RawRowMapper<Contact>(){
					@Override
					public Contact mapRow(String[] columnNames,
							String[] resultColumns) throws SQLException {
						Contact contact = new Contact();
						contact.ID = resultColumns[0];
						contact.NAME = resultColumns[1];
						contact.TYPE = resultColumns[2];
						contact.HEAD_IMG = resultColumns[3];
						contact.DEPT = resultColumns[4];
						contact.ORG_TYPE= resultColumns[7];
						contact.WORK_STATUS = resultColumns[5];
                        contact.ATTR2 = resultColumns[6];						
						return contact;
					}
		}, pattern, pattern, pattern);
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	public static List<Contact> searchAllOrgMembers(String orgType) throws SQLException{
		// All rows of an exact ORG_TYPE; the mapper reads REF_ID, QP and otherInfo from indexes 5
		// to 7 and ORG_TYPE from 8, matching the order in cols.
		String cols = "t1.id,t1.name,t1.type,t1.head_img,t1.dept,t1.REF_ID,t1.QP,t1.otherInfo,t1.ORG_TYPE";
		GenericRawResults<Contact> rawResults = getHelper().getContactDataDao().queryRaw(
				"select " + cols + " from contacts t1 where t1.ORG_TYPE=? ",new RawRowMapper<Contact>(){
					@Override
					public Contact mapRow(String[] columnNames,
							String[] resultColumns) throws SQLException {
						Contact contact = new Contact();
						contact.ID = resultColumns[0];
						contact.NAME = resultColumns[1];
						contact.TYPE = resultColumns[2];
						contact.HEAD_IMG = resultColumns[3];
						contact.DEPT = resultColumns[4];
						contact.ORG_TYPE= resultColumns[8];
						contact.REF_ID= resultColumns[5];
						contact.QP= resultColumns[6];
						contact.otherInfo = resultColumns[7];
						return contact;
					}
		}, orgType);
		Iterator<Contact> iterator = rawResults.iterator();
		List<Contact> result = new ArrayList<Contact>();
		while(iterator.hasNext()){
			result.add(iterator.next());
		}
		return result;
	}
	
	
	public static String getChatIcons(String refId) throws SQLException{
		StringBuffer sb = new StringBuffer();
		  try {
			  // LIMIT 0,4 means offset 0 and at most four rows; with no ORDER BY, SQLite decides
			  // which four HEAD_IMG values are used.
			  GenericRawResults<String[]> rawResults = getHelper().getContactDataDao().queryRaw("select HEAD_IMG from contacts where ref_id=? limit 0,4", refId);
				List<String[]> results = rawResults.getResults();
				for(String child[]:results){
					// Each image is followed by a comma, giving e.g. 'a.png,b.png,'; no rows give
					// an empty string, and an exception is printed and returns whatever was
					// gathered so far.
					sb.append(child[0]);
					sb.append(",");
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
		return sb.toString();
	} 
	
	
	public static String queryGroupCounts (String orgType) throws SQLException{
		// count(*) returns exactly one row, so results.get(0) always exists; the count comes back
		// as decimal text, e.g. '0' for an unknown orgType.
		GenericRawResults<String[]> rawResults = getHelper().getContactDataDao().queryRaw("select count(*) from contacts where org_type=?", orgType);
		List<String[]> results = rawResults.getResults();
		String num = results.get(0)[0];
		return num;
	} 
	 
}
