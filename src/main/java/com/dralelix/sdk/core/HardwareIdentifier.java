package com.dralelix.sdk.core;

/**
 * What a hardware module needs to reach a discovered unit (a BluetoothDevice, a topic...).
 * Two identifiers of the same kind for the same device are equal, so a unit discovered again keeps
 * one entry in its set.
 */
public abstract class HardwareIdentifier {

    public abstract Object getDeviceIdentifier();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Object mine = getDeviceIdentifier();
        Object theirs = ((HardwareIdentifier) o).getDeviceIdentifier();
        return mine == null ? theirs == null : mine.equals(theirs);
    }

    @Override
    public int hashCode() {
        Object mine = getDeviceIdentifier();
        return getClass().hashCode() * 31 + (mine == null ? 0 : mine.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getDeviceIdentifier() + ")";
    }
}
