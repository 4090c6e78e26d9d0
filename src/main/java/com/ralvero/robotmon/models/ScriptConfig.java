/*
 * Holds one catalogue entry as Gson reads it from JSON; when the JSON omits dependencies, the
 * field keeps its empty list.
 */
package com.ralvero.robotmon.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One script of the catalogue. currentVersionCode is the version that was downloaded, empty when
 * none was.
 */
public class ScriptConfig {
    public String id;
    public String title;
    public String description;
    public String versionCode;
    public String currentVersionCode;
    public String packageName;
    public String iconURL;
    public String downloadURL;
    public List<String> dependencies = new ArrayList<>();
}
