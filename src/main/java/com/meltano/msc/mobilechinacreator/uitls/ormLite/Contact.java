/*
 * Maps one row of the contacts table through ORMLite and builds rows from server maps. Each map
 * constructor copies the map, reads the known keys into the persisted string columns via
 * StringUtil.Object2String, removes those keys, and stores every remaining entry as JSON in the
 * inherited otherInfo column. The first constructor expects upper-case keys, while the second
 * reads lower-case and camel-case keys such as userName and headImg. Fields without
 * @DatabaseField, such as isSplit, childContacts and type, live only in memory and are never saved
 * or loaded.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.tree.TreeNodeId;
import com.meltano.msc.mobilechinacreator.uitls.tree.TreeNodeLabel;
import com.meltano.msc.mobilechinacreator.uitls.tree.TreeNodePid;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "contacts")
public class Contact extends DBRecord implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Primary key: createOrUpdate and queryForId match rows by this value, not by ID.
     */
    @DatabaseField(id = true)
    public String PK_ID;

    @DatabaseField
    public String ID;

    @DatabaseField
    public String PROF_NAME;

    @DatabaseField
    public String CLASS_NAME;

    @DatabaseField
    public String HEAD_IMG;

    @TreeNodeLabel
    @DatabaseField
    public String NAME;

    @DatabaseField
    public String SEX;

    @DatabaseField
    public String QP;

    /**
     * Indexed column, so queries filtered on REF_ID can use the index.
     */
    @DatabaseField(index = true)
    public String REF_ID;

    @DatabaseField
    public String TYPE;

    @DatabaseField
    public String DEPT;

    @DatabaseField
    public String OPERATE;

    /**
     * The table is created with 1 as this column's default, but both map constructors still assign
     * it from the map.
     */
    @DatabaseField(defaultValue = "1")
    public String IS_ACTIVATED;

    @DatabaseField
    public String ORG_TYPE;

    @DatabaseField
    //是否有子节点
    public String HAS_CHILD;

    //年级
    @DatabaseField
    public String NJ;

    /**
     * ATTR1 and ATTR2 are marked TreeNodePid and TreeNodeId, pairing with the TreeNodeLabel on
     * NAME.
     */
    @TreeNodePid
    @DatabaseField
    public String ATTR1;

    @TreeNodeId
    @DatabaseField
    public String ATTR2;

    @DatabaseField
    public String WORK_STATUS;

    /**
     * Not annotated, so ORMLite neither stores nor restores it; a contact read from the database
     * starts with false here.
     */
    public boolean isSplit = false;

    public boolean moreDetail = false;

    /**
     * In-memory child list, empty for every new or loaded contact and never persisted.
     */
    public List<Contact> childContacts = new ArrayList<>();
    //是不是根节点(部门)
    public boolean isroot = false;

    /**
     * Separate from the persisted TYPE column, since Java names are case-sensitive; neither
     * constructor sets this one.
     */
    public String type;

    public String number;

    public int imageRId;

    public String headImages;

    public Contact() {
    }

    /**
     * 联系人detail 数组或者单条信息 构造函数
     */
    public Contact(Map<String, Object> other) {
        // Works on a copy so the removals below leave the caller's map unchanged.
        Map<String, Object> map = new HashMap<>(other);
        this.PK_ID = StringUtil.Object2String(map.get("PK_ID"));
        this.ID = StringUtil.Object2String(map.get("ID"));
        this.PROF_NAME = StringUtil.Object2String(map.get("PROF_NAME"));
        this.CLASS_NAME = StringUtil.Object2String(map.get("CLASS_NAME"));
        this.HEAD_IMG = StringUtil.Object2String(map.get("HEAD_IMG"));
        this.NAME = StringUtil.Object2String(map.get("NAME"));
        this.SEX = StringUtil.Object2String(map.get("SEX"));
        this.QP = StringUtil.Object2String(map.get("QP"));
        this.REF_ID = StringUtil.Object2String(map.get("REF_ID"));
        this.TYPE = StringUtil.Object2String(map.get("TYPE"));
        this.DEPT = StringUtil.Object2String(map.get("DEPT"));
        this.OPERATE = StringUtil.Object2String(map.get("OPERATE"));
        this.IS_ACTIVATED = StringUtil.Object2String(map.get("IS_ACTIVATED"));
        this.ORG_TYPE = StringUtil.Object2String(map.get("ORG_TYPE"));
        this.HAS_CHILD = StringUtil.Object2String(map.get("HAS_CHILD"));
        this.NJ = StringUtil.Object2String(map.get("NJ"));

        this.ATTR1 = StringUtil.Object2String(map.get("ATTR1"));
        this.ATTR2 = StringUtil.Object2String(map.get("ATTR2"));

        this.WORK_STATUS = StringUtil.Object2String(map.get("WORK_STATUS"));

        // UPDATE_TIME is parsed only when ORG_TYPE contains org: ORG_TYPE "org" sets update_time
        // from DateUtil.getContactTime, while "person" leaves it null.
        if (ORG_TYPE.contains("org")) {
            update_time = DateUtil.getContactTime(map.get("UPDATE_TIME"));
        }

        // Removing the consumed keys keeps only unread data for otherInfo; UPDATE_TIME is not in
        // this list, so it also stays in the JSON.
        map.remove("ATTR1");
        map.remove("ATTR2");
        map.remove("PK_ID");
        map.remove("ID");
        map.remove("PROF_NAME");
        map.remove("HEAD_IMG");
        map.remove("NAME");
        map.remove("SEX");
        map.remove("QP");
        //已在此构造函数中取值
        map.remove("REF_ID");
        map.remove("TYPE");
        map.remove("DEPT");
        map.remove("OPERATE");
        map.remove("IS_ACTIVATED");
        map.remove("ORG_TYPE");
        map.remove("HAS_CHILD");
        map.remove("NJ");
        map.remove("CLASS_NAME");
        map.remove("WORK_STATUS");

        // Leftovers become JSON through the shared Gson: a map holding NAME "A" and PHONE "123"
        // yields NAME as a column and otherInfo {"PHONE":"123"}.
        otherInfo = gson.toJson(map);
    }

    /**
     * 查找联系人 构造
     */
    public Contact(Map<String, Object> other, boolean isSeekContact) {
        // Copies the map for the same reason as above; the boolean argument only selects this
        // overload and is never read.
        Map<String, Object> map = new HashMap<>(other);
        // 此处使用小写键名
        this.PK_ID = StringUtil.Object2String(map.get("pk_id"));
        this.ID = StringUtil.Object2String(map.get("id"));
        this.PROF_NAME = StringUtil.Object2String(map.get("prof_name"));
        this.CLASS_NAME = StringUtil.Object2String(map.get("class_name"));
        this.HEAD_IMG = StringUtil.Object2String(map.get("headImg"));
        // This form carries the display name as userName and the avatar as headImg, which land in
        // NAME and HEAD_IMG.
        this.NAME = StringUtil.Object2String(map.get("userName"));
        this.SEX = StringUtil.Object2String(map.get("sex"));
        this.QP = StringUtil.Object2String(map.get("qp"));
        this.REF_ID = StringUtil.Object2String(map.get("ref_id"));
        this.TYPE = StringUtil.Object2String(map.get("type"));
        this.DEPT = StringUtil.Object2String(map.get("dept"));
        this.OPERATE = StringUtil.Object2String(map.get("operate"));
        this.IS_ACTIVATED = StringUtil.Object2String(map.get("is_activated"));
        this.ORG_TYPE = StringUtil.Object2String(map.get("org_type"));
        this.HAS_CHILD = StringUtil.Object2String(map.get("has_child"));
        this.NJ = StringUtil.Object2String(map.get("nj"));

        this.ATTR1 = StringUtil.Object2String(map.get("attr1"));
        this.ATTR2 = StringUtil.Object2String(map.get("attr2"));

        this.WORK_STATUS = StringUtil.Object2String(map.get("workStatus"));

        map.remove("attr1");
        map.remove("attr2");
        map.remove("pk_id");
        map.remove("id");
        map.remove("prof_name");
        map.remove("headImg");
        map.remove("userName");
        map.remove("sex");
        map.remove("qp");
        map.remove("ref_id");
        map.remove("type");
        map.remove("dept");
        map.remove("operate");
        map.remove("is_activated");
        map.remove("org_type");
        map.remove("has_child");
        map.remove("nj");
        map.remove("class_name");
        map.remove("workStatus");

        // Unlike the detail constructor, this one never sets update_time, so it stays null.
        otherInfo = gson.toJson(map);

    }
}
