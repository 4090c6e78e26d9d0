/*
 * Fills in icon URLs for a script configuration document and merges it into the stored one. In the
 * background each config's store page is fetched and the icon address picked out with the CSS
 * selector held by StartupTasks; on the main thread the result is merged entry by entry into the
 * locally saved document, which is then saved before the callback hears of success. The callback
 * must be non-null, because mergeDocs calls it without a check.
 */
package com.ralvero.robotmon.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralvero.robotmon.models.ScriptConfig;
import com.ralvero.robotmon.models.ScriptConfigDoc;

import java.util.Map;

import callbacks.RefreshCallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ScriptIconSyncTask extends AsyncTask<ScriptConfigDoc, Void, ScriptConfigDoc> {

    private RefreshCallback callback;

    public ScriptIconSyncTask(RefreshCallback callback) {
        this.callback = callback;
    }

    private String fetchIconUrl(String packageName) {
        try {
            Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36")
                    .timeout(10000).get();
            String cssQuery = StartupTasks.getIconCssQuery();
            // Yields the src of the first matching element that has one, or an empty string when
            // nothing matches; any network or parse failure also yields an empty string.
            return doc.select(cssQuery).attr("src");
        } catch (Exception e) {
            return "";
        }
    }

    protected ScriptConfigDoc loadIcons(ScriptConfigDoc... docs) {
        ScriptConfigDoc doc = docs[0];
        // Pages are fetched one after another, each with a 10 second timeout, and the passed
        // document is changed in place.
        for (ScriptConfig config : doc.map.values()) {
            String iconUrl = fetchIconUrl(config.packageName);
            if (TextUtils.isEmpty(iconUrl)) continue;
            if (iconUrl.startsWith("//")) {
                iconUrl = "https:" + iconUrl;
            }
            config.iconURL = iconUrl;
        }
        return doc;
    }

    protected void mergeDocs(ScriptConfigDoc doc) {
        if (doc == null) return;

        ScriptConfigDoc localConfigDoc = ScriptConfigLoader.getScriptConfigDoc();
        for (Map.Entry<String, ScriptConfig> entry : doc.map.entrySet()) {
            String id = entry.getKey();
            ScriptConfig newConfig = entry.getValue();
            // Local entries absent from the fetched doc are kept; matching ones take every listed
            // field from the new doc except an empty iconURL, which leaves the local one.
            ScriptConfig config = localConfigDoc.map.get(id);
            if (config == null) {
                localConfigDoc.map.put(id, newConfig);
            } else {
                config.title = newConfig.title;
                config.description = newConfig.description;
                config.versionCode = newConfig.versionCode;
                config.packageName = newConfig.packageName;
                config.iconURL = TextUtils.isEmpty(newConfig.iconURL) ? config.iconURL : newConfig.iconURL;
                config.downloadURL = newConfig.downloadURL;
                config.dependencies = newConfig.dependencies;
            }
        }

        ScriptConfigLoader.saveScriptConfigDoc(localConfigDoc);
        this.callback.onSuccess();
    }

    @Override
    protected ScriptConfigDoc doInBackground(ScriptConfigDoc... docs) {
        return this.loadIcons(docs);
    }

    @Override
    protected void onPostExecute(ScriptConfigDoc doc) {
        this.mergeDocs(doc);
    }
}
