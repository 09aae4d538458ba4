/*
 * A selectable choice with a name (code) and display value fixed by the constructor, plus a
 * mutable selected flag that starts false. Serializable, so options can travel in an Intent.
 */
package com.meltano.msc.mobilechinacreator.entity;

import java.io.Serializable;

/**
 * 多选项：名称（编码）、显示值及是否选中
 */
public class Option implements Serializable {
    private static final long serialVersionUID = 1L;
    private String optionName;
    private String optionValue;
    private boolean selected;

    public Option(String optionName, String optionValue) {
        this.optionName = optionName;
        this.optionValue = optionValue;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
