/*
 * Gson fills map from the JSON object's "map" field, one ScriptConfig per id.
 */
package com.ralvero.robotmon.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The script catalogue, keyed by script id (the script's folder name).
 */
public class ScriptConfigDoc {
    public Map<String, ScriptConfig> map = new HashMap<>();
}
