package com.dralelix.sdk.core;

/**
 * A named value of a DQObject, held by one of its DQUnits. It can be read (and subscribed to)
 * and/or written.
 */
public class DQProperty {

    protected boolean readable = false;
    protected boolean writable = false;
    /** Data type of the values read / written (DraleLixPropertyConfiguration.dataType) */
    protected int readDataType;
    protected int writeDataType;
    protected DQUnit dralelixUnit;

    private final String name;

    protected DQProperty(DQUnit dralelixUnit, String name) {
        this.dralelixUnit = dralelixUnit;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public DQUnit getDralelixUnit() {
        return dralelixUnit;
    }

    @Override
    public String toString() {
        return "DQProperty(" + name + ")";
    }
}
