/*
 * Maps one row of keybooks: an indexed ID key, a words string, and optional extra data as JSON in
 * otherInfo.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

@DatabaseTable(tableName = "keybooks")
public class KeyBook extends DBRecord {
    @DatabaseField(id = true, index = true)
    String ID;

    @DatabaseField
    String words;

    KeyBook() {
    }

    /**
     * 自动联想词构造函数
     * @param id
     * @param words
     * @param others
     */
    public KeyBook(String id, String words, Map<String, Object> others) {
        this.ID = id;
        this.words = words;
        // A null map stores an empty string rather than null; a non-null one is serialized with a
        // local Gson.
        if (others != null) {
            Gson gson = new Gson();
            otherInfo = gson.toJson(others);
        } else {
            otherInfo = "";
        }
    }

}
