/*
 * Parses a JSON object from an app asset when instance is called, then hands out the classes named
 * under one business-type key. If reading or parsing fails, or the parse gives null, it falls back
 * to an empty object. getRctPackageByBizType loads each name with Class.forName and drops names
 * that do not resolve.
 */
package com.tuya.smart.xplatform;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a plug-in list from an asset of the app, {"<bizType>": ["class name", ...]}, and hands
 * back the classes of one business type; a missing asset or class is left out.
 */
public class PlatformPluginManager {
    private final JSONObject mConfig;

    private PlatformPluginManager(JSONObject config) {
        mConfig = config;
    }

    public static PlatformPluginManager instance(Context context, String configFileName) {
        JSONObject config = null;
        try (InputStream in = context.getAssets().open(configFileName)) {
            byte[] bytes = new byte[in.available()];
            int read = in.read(bytes);
            // Math.max keeps the length at zero if read returns -1 for an empty stream; a negative
            // length would make the String constructor throw.
            config = JSON.parseObject(new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
        }
        return new PlatformPluginManager(config == null ? new JSONObject() : config);
    }

    public Set<Class> getRctPackageByBizType(String bizType) {
        Set<Class> classes = new LinkedHashSet<>();
        JSONArray names = mConfig.getJSONArray(bizType);
        if (names == null) {
            // A type missing from the config gives a new empty HashSet, while a known type keeps
            // the asset's order through the LinkedHashSet.
            return new HashSet<>();
        }
        for (Object name : names) {
            try {
                // String.valueOf turns a non-string entry, such as a number, into its text. A null
                // entry becomes "null", which fails to load and is skipped.
                classes.add(Class.forName(String.valueOf(name)));
            } catch (ClassNotFoundException ignored) {
            }
        }
        return classes;
    }
}
