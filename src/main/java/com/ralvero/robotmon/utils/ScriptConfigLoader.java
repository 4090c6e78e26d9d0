/*
 * Reads and writes the library and script configuration documents as whole objects through
 * PreferencesManager under fixed keys. Loads never return null, since a missing entry yields a new
 * empty document, and each save overwrites the stored document entirely.
 */
package com.ralvero.robotmon.utils;

import com.ralvero.robotmon.models.LibraryConfigDoc;
import com.ralvero.robotmon.models.ScriptConfig;
import com.ralvero.robotmon.models.ScriptConfigDoc;
import com.shawnlin.preferencesmanager.PreferencesManager;

import java.util.Map;

public abstract class ScriptConfigLoader {

    public static LibraryConfigDoc getLibraryConfigDoc() {
        LibraryConfigDoc doc = PreferencesManager.getObject("library-config-doc", LibraryConfigDoc.class);
        return doc == null ? new LibraryConfigDoc() : doc;
    }

    public static ScriptConfigDoc getScriptConfigDoc() {
        ScriptConfigDoc doc = PreferencesManager.getObject("script-config-doc", ScriptConfigDoc.class);
        doc = (doc == null) ? new ScriptConfigDoc() : doc;
        // Copy each map key into the config's id
        for (Map.Entry<String, ScriptConfig> entry : doc.map.entrySet()) {
            // Whatever id was stored is overwritten, so a config kept under key abc always comes
            // back with id abc.
            entry.getValue().id = entry.getKey();
        }
        return doc;
    }

    public static void saveLibraryConfigDoc(LibraryConfigDoc doc) {
        PreferencesManager.putObject("library-config-doc", doc);
    }

    public static void saveScriptConfigDoc(ScriptConfigDoc doc) {
        PreferencesManager.putObject("script-config-doc", doc);
    }
}
