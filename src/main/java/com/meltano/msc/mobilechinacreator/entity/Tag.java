/*
 * A named value plus the x, y centre and radius r of the circle it is drawn as; these three are
 * only written here, after construction.
 */
package com.meltano.msc.mobilechinacreator.entity;

/**
 * 标签：名称、值，以及在SatelliteView中绘制的圆心和半径
 */
public class Tag {
    private String name;
    private String value;
    private float x;
    private float y;
    private float r;

    public Tag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setR(float r) {
        this.r = r;
    }
}
