/*
 * Base for the ORMLite entities, adding an otherInfo column that holds extra fields as one JSON
 * object plus an update_time column; the helpers parse, merge and rewrite that JSON.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DBRecord extends BaseDaoEnabled implements Serializable {
    /**
     * One Gson shared by all records; because it is static, it is not part of serialization.
     */
    protected static Gson gson = new Gson();

    @DatabaseField
    public String otherInfo;

    @DatabaseField
    public Date update_time;

    DBRecord() {
    }

    /**
     * Returns null for blank otherInfo, otherwise a fresh HashMap parsed from the JSON, where Gson
     * turns numbers into Double, so 3 comes back as 3.0.
     */
    public Map<String, Object> getOtherInfoContentMap() {
        if (StringUtil.isBlank(otherInfo)) {
            return null;
        }

        return gson.fromJson(otherInfo, HashMap.class);
    }

    public Object getValue(String key) {
        if (StringUtil.isBlank(otherInfo)) {
            return null;
        }

        return gson.fromJson(otherInfo, HashMap.class).get(key);
    }

    /**
     * Read, change, rewrite: an existing key is overwritten, and blank otherInfo starts from an
     * empty map.
     */
    public void putValue(String key, Object value) {
        Map map;
        if (StringUtil.isBlank(otherInfo)) {
            map = new HashMap<>();
        } else {
            map = gson.fromJson(otherInfo, HashMap.class);
        }

        map.put(key, value);
        otherInfo = gson.toJson(map);
    }

    /**
     * A null map changes nothing; otherwise entries are merged as in putValue, but the JSON is
     * parsed and written only once.
     */
    public void putValues(Map<String, Object> value) {
        if (value == null) {
            return;
        }

        Map map;
        if (StringUtil.isBlank(otherInfo)) {
            map = new HashMap<>();
        } else {
            map = gson.fromJson(otherInfo, HashMap.class);
        }

        for (Map.Entry<String, Object> entry: value.entrySet()){
            map.put(entry.getKey(), entry.getValue());
        }

        otherInfo = gson.toJson(map);
    }

    public Date getUpdateTime(){
        return update_time;
    }

}
