/*
 * Maps one dictionary entry of the dictaccount table, keyed by dictdataId and grouped by
 * dicttypeId. One constructor takes the values directly. The map constructor reads the known keys,
 * defaults ischecked to false, and stores the leftover entries as JSON in otherInfo. The other and
 * icons fields are not annotated, so they are never saved or loaded.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字典数据表
 */
@DatabaseTable(tableName = "dictaccount")
public class DictDataAccount extends DBRecord {
    @DatabaseField
    public String dictdataName;//数据名称
    @DatabaseField
    public String dictdataValue;//数据值
    @DatabaseField
    public String dictdataOrder;//显示顺序
    @DatabaseField
    public String dictdataDesc;//数据说明
    @DatabaseField
    public String dicttypeId;//字典类型编号      用于查询
    /**
     * Primary key, so createOrUpdate replaces an existing entry with the same dictdataId.
     */
    @DatabaseField(id = true)
    public String dictdataId;//字典项编号
    @DatabaseField
    public Boolean ischecked;//是否选中状态

    public String other;//其他
    private List<String> icons = new ArrayList<String>();

    /**
     * No-argument constructor ORMLite uses when loading rows.
     */
    DictDataAccount() {
    }


    /**
     * 字典表数组构造函数
     */
    public DictDataAccount(String dictdataId, String dicttypeId, String dictdataName, String dictdataValue, String dictdataOrder, String other, String dictdataDesc, Boolean ischecked) {
        // otherInfo stays null here, and other is kept only in memory.
        this.dictdataName = dictdataName;
        this.dictdataValue = dictdataValue;
        this.dictdataOrder = dictdataOrder;
        this.other = other;
        this.dictdataDesc = dictdataDesc;
        this.dicttypeId = dicttypeId;
        this.dictdataId = dictdataId;
        this.ischecked = ischecked;
    }

    /**
     * 单条字典表数据构造函数
     */
    public DictDataAccount(Map<String, Object> other) {
        // Copies the map so the removals below leave the caller's map untouched.
        Map<String, Object> map = new HashMap<>(other);
        this.dictdataName = StringUtil.Object2String(map.get("dictdataName"));
        this.dictdataValue = StringUtil.Object2String(map.get("dictdataValue"));
        this.dictdataOrder = StringUtil.Object2String(map.get("dictdataOrder"));
        this.dictdataDesc = StringUtil.Object2String(map.get("dictdataDesc"));
        this.dicttypeId = StringUtil.Object2String(map.get("dicttypeId"));
        this.dictdataId = StringUtil.Object2String(map.get("dictdataId"));
        // A present value must already be a Boolean, or the cast throws ClassCastException; an
        // absent or null value becomes false.
        if (map.get("ischecked") != null) {
            this.ischecked = (Boolean) map.get("ischecked");
        } else {
            this.ischecked = false;
        }
        // Removes the consumed keys so otherInfo holds only unread ones; an extra icon entry, for
        // example, stays in the JSON.
        map.remove("dictdataId");
        map.remove("dictdataName");
        map.remove("dictdataValue");
        map.remove("dictdataOrder");
        map.remove("dictdataDesc");
        map.remove("dicttypeId");
        map.remove("ischecked");
        otherInfo = gson.toJson(map);
    }

    public String getDictdataName() {
        return dictdataName;
    }

    public void setDictdataName(String dictdataName) {
        this.dictdataName = dictdataName;
    }

    public String getDictdataValue() {
        return dictdataValue;
    }

    public void setDictdataValue(String dictdataValue) {
        this.dictdataValue = dictdataValue;
    }

    public String getDictdataOrder() {
        return dictdataOrder;
    }

    public void setDictdataOrder(String dictdataOrder) {
        this.dictdataOrder = dictdataOrder;
    }

    public String getDictdataDesc() {
        return dictdataDesc;
    }

    public void setDictdataDesc(String dictdataDesc) {
        this.dictdataDesc = dictdataDesc;
    }

    public String getDicttypeId() {
        return dicttypeId;
    }

    public void setDicttypeId(String dicttypeId) {
        this.dicttypeId = dicttypeId;
    }

    public String getDictdataId() {
        return dictdataId;
    }

    public void setDictdataId(String dictdataId) {
        this.dictdataId = dictdataId;
    }

    public Boolean getIschecked() {
        return ischecked;
    }

    public void setIschecked(Boolean ischecked) {
        this.ischecked = ischecked;
    }

    /**
     * The icon list starts empty for each instance and is not persisted; the setter stores the
     * given list itself, not a copy.
     */
    public List<String> getIcons() {
        return icons;
    }

    public void setIcons(List<String> icons) {
        this.icons = icons;
    }

}
