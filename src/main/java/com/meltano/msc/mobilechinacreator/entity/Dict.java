/*
 * Serializable holder that pairs a dictionary name with its value, plus optional extras: a split
 * flag, a spare text attribute and an int image value. Each constructor sets at most one optional
 * field and leaves the others at Java defaults (false, null, 0). Getters and setters read and
 * replace the fields directly.
 */
package com.meltano.msc.mobilechinacreator.entity;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Dict implements Serializable {
    /**
     * An explicit id means serialized instances are matched against 1L, not against a value
     * computed from the class members, so field changes do not alter it by themselves.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 字典名称
     */
    private String dictName;
    /**
     * 字典值
     */
    private String dictValue;
    /**
     * 是否需要分割
     */
    private boolean isSplit;
    /**
     * 1个预留字段的位置
     */
    private String attr1;
    /**
     * 头像
     */
    private int headImgRes;

    public Dict(String dictName, String dictValue) {
        super();
        this.dictName = dictName;
        this.dictValue = dictValue;
    }

    /**
     * Leaves isSplit false and attr1 null; the image value is kept as a plain int.
     */
    public Dict(String dictName, String dictValue, int headImgRes) {
        super();
        this.dictName = dictName;
        this.dictValue = dictValue;
        this.headImgRes = headImgRes;
    }

    /**
     * Leaves headImgRes at 0, so a reader cannot tell an unset image from an explicit 0.
     */
    public Dict(String dictName, String dictValue, boolean isSplit) {
        super();
        this.dictName = dictName;
        this.dictValue = dictValue;
        this.isSplit = isSplit;
    }

    public String getDictName() {
        return dictName;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }

    public String getDictValue() {
        return dictValue;
    }

    public void setDictValue(String dictValue) {
        this.dictValue = dictValue;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean isSplit) {
        this.isSplit = isSplit;
    }

    public int getHeadImgRes() {
        return headImgRes;
    }

    public void setHeadImgRes(int headImgRes) {
        this.headImgRes = headImgRes;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }
}
