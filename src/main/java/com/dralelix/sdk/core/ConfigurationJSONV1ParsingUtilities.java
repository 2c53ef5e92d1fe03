package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DQObject's configuration, JSON version 1, as cached under "DQObject-" + objectId in the
 * SharedPreferences "&lt;package&gt;-DraleLixSdk":
 *
 * <pre>
 * {
 *   "name": "BT-ROUTER",                       required: the object's name
 *   "createdBy": "...", "visibility": "...",   optional
 *   "lat": 45.0, "lon": 9.0,                   optional
 *   "picture": {"id": "...", "dominantColor": "#336699", "width": 64, "height": 64},   optional
 *   "properties": [                            the properties of the object's unit
 *     {
 *       "name": "EngineSpeed",                 required, unique in the object
 *       "read":  {"id": 16, "dataType": 0},    optional: readable, values come with read id 16
 *                                              (0..255, unique per unit)
 *       "write": {"id": 12, "dataType": 0},    optional: writable with write id 12 (0..255)
 *       "channel": {                           optional: the source for fast-structured data
 *         "type": 0,                           0 = CAN signal, 1 = internal value
 *         "id": 0,                             channel id (0..255)
 *         "configuration": {"messageId": 288, "endian": 0, "startBit": 8, "len": 16}   for CAN
 *       }
 *     }
 *   ]
 * }
 * </pre>
 * Read/write ids are what the DQV2 messages carry (value updates 0x30 and fast-structured
 * entries by read id, writes 0x27 by write id). A fast-structured value is the signal's raw
 * unsigned value, big-endian in ceil(len/8) bytes.
 */
class ConfigurationJSONV1ParsingUtilities {

    private static final String TAG = "ConfigurationJSONV1";

    private ConfigurationJSONV1ParsingUtilities() {
    }

    /**
     * Sets the object's name and the optional attributes.
     *
     * @return false if the JSON can't be read or has no name
     */
    static boolean updateDQObjectInfoFromJSON(DQObject object, String json) {
        try {
            JSONObject root = new JSONObject(json);
            String name = root.optString("name", null);
            if (name == null || name.length() == 0) {
                DQLog.e(TAG, "Configuration of object {} has no name", object.getObjectId());
                return false;
            }
            object.setName(name);
            if (root.has("createdBy")) {
                object.setCreatedBy(root.getString("createdBy"));
            }
            if (root.has("visibility")) {
                object.setVisibility(root.getString("visibility"));
            }
            if (root.has("lat")) {
                object.setLat(root.getDouble("lat"));
            }
            if (root.has("lon")) {
                object.setLon(root.getDouble("lon"));
            }
            JSONObject picture = root.optJSONObject("picture");
            if (picture != null) {
                object.setPicture(new DQObjectPicture(picture.optString("id", null),
                        picture.optString("dominantColor", null), picture.optInt("width"), picture.optInt("height")));
            }
            return true;
        } catch (JSONException e) {
            DQLog.e(TAG, "Configuration of object {} can't be read: {}", object.getObjectId(), e.getMessage());
            return false;
        }
    }

    /**
     * Builds the unit's properties from the "properties" array.
     *
     * @return the properties, or null if the JSON can't be read
     */
    static List<DQProperty> getDraleLixPropertiesFromJSON(DQUnit unit, String json) {
        try {
            JSONArray array = new JSONObject(json).optJSONArray("properties");
            List<DQProperty> properties = new ArrayList<>();
            if (array == null) {
                return properties;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                DraleLixProperty property = new DraleLixProperty(unit, item.getString("name"));
                JSONObject read = item.optJSONObject("read");
                if (read != null) {
                    property.setReadPropConf(new DraleLixPropertyConfiguration(read.getInt("id"), read.optInt("dataType")));
                }
                JSONObject write = item.optJSONObject("write");
                if (write != null) {
                    property.setWritePropConf(new DraleLixPropertyConfiguration(write.getInt("id"), write.optInt("dataType")));
                }
                JSONObject channel = item.optJSONObject("channel");
                if (channel != null) {
                    property.setChannelProperty(new DQV2PropertyChannel(channel.getInt("type"), channel.getInt("id"),
                            channel.optJSONObject("configuration")));
                }
                properties.add(property);
            }
            return properties;
        } catch (JSONException e) {
            DQLog.e(TAG, "Properties of unit {} can't be read: {}", unit.serial, e.getMessage());
            return null;
        }
    }
}
