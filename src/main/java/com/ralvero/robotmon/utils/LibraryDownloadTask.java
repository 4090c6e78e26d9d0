/*
 * Downloads one script library in the background into the app's libs folder. The first argument is
 * the file name relative to that folder and the second the source URL; bytes are streamed to disk
 * in 1 KB chunks through an 8 KB buffered input. Any failure, including a name that resolves
 * outside the folder, is logged and swallowed, and the task always yields null.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.fragments.BaseScriptFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class LibraryDownloadTask extends AsyncTask<String, Void, String> {

    private Context context;

    public LibraryDownloadTask(Context context) {
        this.context = context;
    }

    protected String downloadLibrary(String... strings) {
        String libsPath = BaseScriptFragment.getLibsPath(this.context);
        String path = String.format("%s/%s", libsPath, strings[0]);
        try {
            // Example: with libs at /x/libs, the name ../a.js resolves to /x/a.js and is rejected
            // before any network access.
            if (!isInsideFolder(libsPath, path)) {
                throw new IOException("Library file is outside the libs folder: " + strings[0]);
            }
            URL url = new URL(strings[1]);
            url.openConnection().connect();
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                 OutputStream output = new FileOutputStream(path)) {
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            }
        } catch (Exception e) {
            Log.e("LibraryTask", "Error occurred when downloading script library", e);
        }
        return null;
    }

    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String basePath = new File(folder + "/").getCanonicalPath();
        // Appending the separator keeps a sibling folder such as /x/libs2 from passing the prefix
        // test.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return new File(path).getCanonicalPath().startsWith(prefix);
    }

    @Override
    protected String doInBackground(String... strings) {
        return this.downloadLibrary(strings);
    }
}
