package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashMap;
import java.util.Map;

/**
 * A property whose readable and writable flags follow whether a read or write configuration is
 * set. Readable ones are registered in a static per-unit cache keyed by read identifier.
 */
class DraleLixProperty extends DQProperty {

    private static final String TAG = "DraleLixProperty";

    // A cache for readable DraleLix properties.
    // We have a map for each dralelix unit, keyed by read identifier.
    private static Map<DQUnit, SparseArray<DraleLixProperty>> readIdCache = new HashMap<>();

    /*
     *  Obtains the read cache map for the given unit.
     */
    private static SparseArray<DraleLixProperty> getReadCacheForUnit(DQUnit unit) {

        // Do we have an entry for this dralelix unit?
        SparseArray<DraleLixProperty> readProps = readIdCache.get(unit);

        // No? Create a new map
        if (readProps == null) {
            // Starts with room for one entry and grows as identifiers are added.
            readProps = new SparseArray<>(1);
            readIdCache.put(unit, readProps);
        }

        // Return the map
        return readProps;
    }

    /*
     *  Obtains a DraleLixProperty that has a readIdentifier equal to
     *  the one passed to the function.
     *
     *  The DraleLixProperty is obtained from a cache.
     *
     *  the readIdentifier is the identifier used to query this property.
     */
    static DraleLixProperty getDraleLixPropertyForReadIdentifier(DQUnit unit, short identifier) {
        // Returns null for a null unit, a unit with nothing cached, or an unknown identifier.
        // Unlike getReadCacheForUnit, this lookup never creates the per-unit map.
        if (unit == null) {
            DQLog.e(TAG, "Called getDraleLixPropertyForIdentifier() with null DQUnit");
            return null;
        }

        SparseArray<DraleLixProperty> readCache = readIdCache.get(unit);

        if (readCache == null) {
            DQLog.w(TAG, "No DraleLixProperties found for DQUnit {}", unit.toString());
            return null;
        }

        DraleLixProperty property = readCache.get(identifier);

        if (property == null) {
            DQLog.w(TAG, "DraleLixProperty not found for identifier {} on DQUnit {}", identifier, unit.toString());
        }

        return property;
    }

    private DraleLixPropertyConfiguration readPropConf;
    private DraleLixPropertyConfiguration writePropConf;
    private DQV2PropertyChannel mChannelProperty;

    DraleLixProperty(DQUnit dralelixUnit, String name) {
        this(dralelixUnit, name, null, null);
    }

    DraleLixProperty(DQUnit dralelixUnit, String name, DraleLixPropertyConfiguration readPropConf, DraleLixPropertyConfiguration writePropConf) {
        super(dralelixUnit, name);

        if (readPropConf != null) {
            this.readPropConf = readPropConf;
            readable = true;
            readDataType = readPropConf.dataType;
            // cacheReadDraleLixProperty reads the readPropConf field, so the field must be assigned
            // first.
            cacheReadDraleLixProperty(dralelixUnit);
        }

        if (writePropConf != null) {
            this.writePropConf = writePropConf;
            writable = true;
            writeDataType = writePropConf.dataType;
        }
    }

    DraleLixPropertyConfiguration getReadPropConf() {
        return readPropConf;
    }

    DraleLixPropertyConfiguration getWritePropConf() {
        return writePropConf;
    }

    void setReadPropConf(DraleLixPropertyConfiguration readPropConf) {
        this.readPropConf = readPropConf;
        // Passing null marks the property unreadable, and caching then adds nothing. Any entry
        // already cached for this property stays in the map.
        this.readable = (this.readPropConf != null);
        if (this.readable) this.readDataType = this.readPropConf.dataType;
        cacheReadDraleLixProperty(dralelixUnit);
    }

    void setWritePropConf(DraleLixPropertyConfiguration writePropConf) {
        this.writePropConf = writePropConf;
        this.writable = (this.writePropConf != null);
        if (this.writable) this.writeDataType = this.writePropConf.dataType;
    }

    private void cacheReadDraleLixProperty(DQUnit dralelixUnit) {
        SparseArray<DraleLixProperty> readCache = getReadCacheForUnit(dralelixUnit);

        if(readPropConf != null) {
            // A later property with the same read identifier on the same unit replaces this one.
            readCache.put(readPropConf.identifier, this);
        }
    }

    DQV2PropertyChannel getChannelProperty() {
        return mChannelProperty;
    }

    void setChannelProperty(DQV2PropertyChannel channelProperty) {
        this.mChannelProperty = channelProperty;
    }
}
