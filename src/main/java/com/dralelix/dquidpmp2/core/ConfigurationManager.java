/*
 * importDbc fills mDbcSignals, which outlives each call and grows with every import.
 * saveConfiguration then reads the raw JSON, sets the Bluetooth name, has propertiesForDbcs
 * rebuild the properties from mDbcSignals, and commits the result. DBCs must therefore be imported
 * before saving for them to take effect. Both methods are synchronized on the singleton because
 * they share the map.
 */
package com.dralelix.dquidpmp2.core;

import android.content.Context;

import com.dralelix.dquidpmp2.R;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the PMP2 object's configuration (JSON version 1, from R.raw.configuration) into the
 * SDK's cache under "DQObject-" + serial, so the SDK finds it there and asks no server.
 *
 * The CAN properties follow the imported DBCs: those of the file whose signal an imported DBC
 * defines are kept, with the DBC's message id, start bit, length and byte order; signals that
 * the file lacks get a property with the next free read id. With no DBC imported the file's
 * properties are written as they are.
 */
public class ConfigurationManager
{
    private static final String TAG = "ConfigurationManager";

    private static final Pattern DBC_MESSAGE = Pattern.compile("^BO_\\s+(\\d+)\\s");
    /**
     * Groups are the signal name, start bit, length and byte-order digit; " SG_ Speed : 8|16@1+"
     * gives Speed, 8, 16 and 1.
     */
    private static final Pattern DBC_SIGNAL =
            Pattern.compile("^\\s*SG_\\s+(\\w+)\\s*:\\s*(\\d+)\\|(\\d+)@([01])");
    /**
     * Value of a channel's "type" that marks a CAN property.
     */
    private static final int CHANNEL_TYPE_CAN = 0;

    /** Signal name -> channel configuration {messageId, endian, startBit, len} */
    private final Map<String, JSONObject> mDbcSignals = new LinkedHashMap<>();

    /**
     * Holder class: the JVM builds INSTANCE once, on the first getInstance call.
     */
    private static class ConfigurationManagerHelper
    {
        private static final ConfigurationManager INSTANCE = new ConfigurationManager();
    }

    public static ConfigurationManager getInstance()
    {
        return ConfigurationManagerHelper.INSTANCE;
    }

    /**
     * Adds the signals of a Vector DBC text (BO_ and SG_ lines; @1 Intel, @0 Motorola).
     */
    synchronized void importDbc(String dbcText)
    {
        // Stays -1 until the first BO_ line, so SG_ lines before any message are skipped.
        long messageId = -1;
        for (String line : dbcText.split("\n"))
        {
            Matcher message = DBC_MESSAGE.matcher(line);
            if (message.find())
            {
                // Each later SG_ line belongs to this message until the next BO_; a long holds ids
                // above Integer.MAX_VALUE.
                messageId = Long.parseLong(message.group(1));
                continue;
            }
            Matcher signal = DBC_SIGNAL.matcher(line);
            if (signal.find() && messageId >= 0)
            {
                try
                {
                    JSONObject configuration = new JSONObject();
                    configuration.put("messageId", messageId);
                    configuration.put("endian", Integer.parseInt(signal.group(4)));
                    configuration.put("startBit", Integer.parseInt(signal.group(2)));
                    configuration.put("len", Integer.parseInt(signal.group(3)));
                    // A name seen again, even under another message, replaces the earlier entry
                    // but keeps that entry's place in the map's order.
                    mDbcSignals.put(signal.group(1), configuration);
                }
                catch (JSONException e)
                {
                    DQPMP2Log.error(TAG, e.getMessage());
                }
            }
        }
    }

    public synchronized void saveConfiguration(String btName, String serial)
    {
        Context context = SharedUtils.getInstance().getContext();
        // SharedUtils gets its context from DQPMP2Manager's start-up and may hold null.
        if (context == null)
        {
            DQPMP2Log.error(TAG, "saveConfiguration: no context");
            return;
        }
        try
        {
            // An unreadable resource or bad JSON lands in the catch below, and nothing is stored.
            JSONObject root = new JSONObject(readRaw(context, R.raw.configuration));
            if (btName != null)
            {
                root.put("name", btName);
            }
            if (!mDbcSignals.isEmpty())
            {
                root.put("properties", propertiesForDbcs(root.optJSONArray("properties")));
            }
            // This is the SDK's cache: a preferences file named after the package, keyed
            // "DQObject-" plus the serial; commit writes before returning.
            context.getSharedPreferences(context.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE)
                    .edit().putString("DQObject-" + serial, root.toString()).commit();
        }
        catch (IOException | JSONException e)
        {
            DQPMP2Log.error(TAG, e.getMessage());
        }
    }

    private JSONArray propertiesForDbcs(JSONArray properties) throws JSONException
    {
        JSONArray result = new JSONArray();
        List<String> present = new ArrayList<>();
        // Ends one past the highest read id in the file, counting dropped and non-CAN properties
        // too: ids 0, 3 and 1 give 4, so new signals get 4, 5, and so on.
        int nextReadId = 0;
        for (int i = 0; properties != null && i < properties.length(); i++)
        {
            JSONObject property = properties.getJSONObject(i);
            JSONObject read = property.optJSONObject("read");
            if (read != null)
            {
                nextReadId = Math.max(nextReadId, read.getInt("id") + 1);
            }
            JSONObject channel = property.optJSONObject("channel");
            // A channel without "type" throws JSONException and aborts the whole save.
            if (channel == null || channel.getInt("type") != CHANNEL_TYPE_CAN)
            {
                result.put(property);
                continue;
            }
            JSONObject configuration = mDbcSignals.get(property.getString("name"));
            // A CAN property with no DBC signal of its name is dropped.
            if (configuration != null)
            {
                // Only the channel's configuration is replaced; its type and id stay.
                channel.put("configuration", configuration);
                result.put(property);
                present.add(property.getString("name"));
            }
        }
        // Signals the file lacked are appended after its properties, in import order, each on
        // channel id 0.
        for (Map.Entry<String, JSONObject> signal : mDbcSignals.entrySet())
        {
            if (present.contains(signal.getKey()))
            {
                continue;
            }
            JSONObject channel = new JSONObject();
            channel.put("type", CHANNEL_TYPE_CAN);
            channel.put("id", 0);
            channel.put("configuration", signal.getValue());
            JSONObject property = new JSONObject();
            property.put("name", signal.getKey());
            property.put("read", new JSONObject().put("id", nextReadId++));
            property.put("channel", channel);
            result.put(property);
        }
        return result;
    }

    static String readRaw(Context context, int rawResId) throws IOException
    {
        try (InputStream in = context.getResources().openRawResource(rawResId))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
