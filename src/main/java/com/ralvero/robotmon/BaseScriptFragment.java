/*
 * A base fragment for screens that list scripts in a pull-to-refresh RecyclerView, with a
 * placeholder layout for the empty, missing-config and missing-permission states. It also holds
 * static helpers that its subclasses share for deleting, downloading and comparing versions of
 * scripts. onCreateView inflates the layout and binds the views, then onActivityCreated sets up
 * the list and the placeholder's button, and ViewHolder fills in each row. Script and library
 * files live in "scripts" and "libs" folders under one root on external storage. Installed
 * versions are kept in a ScriptInfoStore that is loaded and saved through ScriptInfoStorage, and a
 * delete or download updates that store before the local list is reloaded.
 */
package com.ralvero.robotmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralvero.robotmon.callbacks.TaskCallback;
import com.ralvero.robotmon.models.ScriptInfo;
import com.ralvero.robotmon.models.ScriptInfoStore;
import com.ralvero.robotmon.utils.DirectoryWatcher;
import com.ralvero.robotmon.utils.EventLogger;
import com.ralvero.robotmon.utils.LibraryDownloader;
import com.ralvero.robotmon.utils.NetworkUtils;
import com.ralvero.robotmon.utils.ScriptInfoStorage;
import com.ralvero.robotmon.utils.ScriptZipDownloader;
import com.ralvero.robotmon.utils.ToastUtils;
import com.ralvero.robotmon.widgets.PlaceholderLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.xml.sax.XMLReader;

public class BaseScriptFragment extends Fragment {

    /**
     * These three fields are filled by ButterKnife.bind in onCreateView and stay null until then.
     */
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.placeholder_layout)
    PlaceholderLayout mPlaceholderLayout;

    /**
     * Set in onActivityCreated by casting the host activity, so this fragment must be hosted by
     * MainActivity or the cast throws ClassCastException.
     */
    protected MainActivity mActivity;

    /**
     * All three placeholder parts are shown. The action button opens this app's system settings
     * page through the listener set in onActivityCreated.
     */
    public void showPermissionRequired() {
        mPlaceholderLayout.setTitleVisibility(View.VISIBLE);
        mPlaceholderLayout.setContentVisibility(View.VISIBLE);
        mPlaceholderLayout.setActionButtonVisibility(View.VISIBLE);

        mPlaceholderLayout.setTitleText(R.string.no_permissions_title);
        mPlaceholderLayout.setContentText(R.string.no_permissions_content);
        mPlaceholderLayout.setActionButtonText(R.string.btn_open);
    }

    /**
     * The null check lets this be called before onCreateView has bound the views.
     */
    public void setRefreshing(boolean isRefreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Only the title is shown. Content and button are hidden explicitly so that text left over
     * from the permission state does not stay on screen.
     */
    public void showNoScriptFound() {
        mPlaceholderLayout.setTitleVisibility(View.VISIBLE);
        mPlaceholderLayout.setContentVisibility(View.GONE);
        mPlaceholderLayout.setActionButtonVisibility(View.GONE);

        mPlaceholderLayout.setTitleText(R.string.no_script_found);
    }

    /**
     * Same layout as the no-script state, with a different title string.
     */
    public void showNoScriptConfig() {
        mPlaceholderLayout.setTitleVisibility(View.VISIBLE);
        mPlaceholderLayout.setContentVisibility(View.GONE);
        mPlaceholderLayout.setActionButtonVisibility(View.GONE);

        mPlaceholderLayout.setTitleText(R.string.no_script_config);
    }

    //region RecyclerView's ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.script_container)
        LinearLayout mScriptContainer;
        @BindView(R.id.iv_type)
        ImageView mIconImageView;
        @BindView(R.id.txt_title)
        TextView mTitleTextView;
        @BindView(R.id.txt_package_name)
        TextView mPackageNameTextView;
        @BindView(R.id.layout_version)
        LinearLayout mVersionLayout;
        @BindView(R.id.txt_current_version)
        TextView mCurrentVersionTextView;
        @BindView(R.id.txt_latest_version)
        TextView mLatestVersionTextView;
        @BindView(R.id.txt_official)
        LinearLayout mOfficialTextView;
        @BindView(R.id.txt_update)
        TextView mUpdateTextView;
        @BindView(R.id.banner_ad_container)
        RelativeLayout mAdBannerContainer;

        ViewHolder(View itemView, MainActivity activity) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void setItemClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        public void setItemLongClickListener(View.OnLongClickListener listener) {
            itemView.setOnLongClickListener(listener);
        }

        public void setUpdateClickListener(View.OnClickListener listener) {
            mUpdateTextView.setOnClickListener(listener);
        }

        /**
         * The single-argument TextView.setTextSize takes the size in scaled pixels (sp).
         */
        public void setPackageNameSize(float size) {
            mPackageNameTextView.setTextSize(size);
        }

        public void setTitle2(String title) {
            mTitleTextView.setText(title);
        }

        public void setTitleVisibility(int visibility) {
            mTitleTextView.setVisibility(visibility);
        }

        public void setPackageName(String name) {
            mPackageNameTextView.setText(name);
        }

        public void setVersionLayoutVisibility(int visibility) {
            mVersionLayout.setVisibility(visibility);
        }

        public void setCurrentVersion(String version) {
            // The version string is passed as the format argument of the current_version string
            // resource.
            mCurrentVersionTextView.setText(itemView.getContext().getString(R.string.current_version, version));
        }

        public void setCurrentVersionVisibility(int visibility) {
            mCurrentVersionTextView.setVisibility(visibility);
        }

        public void setLatestVersion(String version) {
            mLatestVersionTextView.setText(itemView.getContext().getString(R.string.latest_version, version));
        }

        public void setOfficialVisibility(int visibility) {
            mOfficialTextView.setVisibility(visibility);
        }

        public void setUpdateVisibility(int visibility) {
            mUpdateTextView.setVisibility(visibility);
        }

        /**
         * Makes the script container visible every time, whatever visibility is passed for the
         * banner.
         */
        public void setAdBannerVisibility(int visibility) {
            mScriptContainer.setVisibility(View.VISIBLE);
            mAdBannerContainer.setVisibility(visibility);
        }

        /**
         * A null or empty url shows the folder icon without loading anything. Otherwise the first
         * Picasso request uses NetworkPolicy.OFFLINE, so it can only succeed from the cache. On a
         * miss, onError makes a second, normal request that may use the network and falls back to
         * the folder icon if that also fails.
         */
        public void loadIcon(String url) {
            if (TextUtils.isEmpty(url)) {
                mIconImageView.setImageResource(R.drawable.ic_folder);
            } else {
                final Context context = itemView.getContext();
                // Try the offline cache first, fall back to a normal load with a folder icon
                Picasso.with(context)
                        .load(url)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(mIconImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(context)
                                        .load(url)
                                        .error(R.drawable.ic_folder)
                                        .into(mIconImageView);
                            }
                        });
            }
        }

        /**
         * A package name that starts with the checked prefix shows the official badge, and any
         * other name hides it. A null name throws NullPointerException.
         */
        public void updateOfficialVisibility(String packageName){
            if (packageName.startsWith("com.ralvero.")) {
                setOfficialVisibility(View.VISIBLE);
            }else{
                setOfficialVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region Bind events
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the bound views already exist here.
        super.onActivityCreated(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout on item updates.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Shares the activity's scroll listener, so scrolling this list is reported to
        // MainActivity.
        mRecyclerView.addOnScrollListener(mActivity.mScrollListener);

        mPlaceholderLayout.setActionButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system details screen for this app's own package so the user can grant
                // permissions. The result goes to this fragment's onActivityResult with request
                // code 1234.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + mActivity.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseScriptFragment.this.startActivityForResult(intent, 1234);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_script, container, false);

        ButterKnife.bind(this, view);

        return view;
    }
    //endregion

    protected static void confirmDeleteScript(final MainActivity activity, final File file, final String packageName, final ScriptInfo scriptInfo) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.btn_delete)
                .setMessage(activity.getString(R.string.dialog_delete_message, packageName))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DirectoryWatcher watcher = new DirectoryWatcher(file.getAbsolutePath());
                        watcher.setCallback(new TaskCallback() {
                            @Override
                            public void onSuccess() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When scriptInfo is null, only the reload and the log
                                        // happen. The whole scriptInfo object is written back
                                        // under packageName, and only when it had a non-empty
                                        // installed version.
                                        if (scriptInfo != null) {
                                            if (!TextUtils.isEmpty(scriptInfo.installedVersion)) {
                                                scriptInfo.installedVersion = "";

                                                ScriptInfoStore scriptInfoStore = ScriptInfoStorage.load();
                                                scriptInfoStore.scripts.put(packageName, scriptInfo);
                                                ScriptInfoStorage.save(scriptInfoStore);
                                            }
                                        }

                                        activity.getLocalScriptFragment().reloadScripts();
                                        EventLogger.logEvent("delete", packageName);
                                        watcher.stopWatching();
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable error) {

                            }
                        });
                        watcher.startWatching();
                        // Passing false means .zip files are deleted as well.
                        deleteRecursively(file, false);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * With no network, a toast is shown and no dialog opens. The description is inserted into the
     * dialog_download_message resource and parsed as HTML. ListTagHandler turns ul/li tags into
     * bulleted lines. A download starts only on the positive button.
     */
    protected static void confirmDownloadScript(final MainActivity activity, final String packageName, final ScriptInfo scriptInfo) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show(activity, R.string.toast_no_internet_connection);
            return;
        }

        String descriptions = scriptInfo.description;

        Spanned spanned = Html.fromHtml(
                activity.getString(R.string.dialog_download_message, scriptInfo.name, descriptions),
                null,
                new ListTagHandler());

        new AlertDialog.Builder(activity)
                .setTitle(scriptInfo.name)
                .setMessage(spanned)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadScript(activity, packageName, scriptInfo);
                        EventLogger.logEvent("download", packageName);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Works depth-first, so a directory's children are removed before File.delete is called on the
     * directory, which fails while it is not empty. With ignoreZip true, .zip files are kept, and
     * so is every directory that still holds one.
     */
    public static void deleteRecursively(File f, boolean ignoreZip) {
        if (f.isDirectory()) {
            for (File singleFile : f.listFiles()) {
                deleteRecursively(singleFile, ignoreZip);
            }
        }

        if (!ignoreZip || !f.getName().endsWith(".zip")) {
            f.delete();
        }
    }

    /**
     * The directory is created with any missing parents on first use. The path is returned either
     * way.
     */
    public static File getScriptsDir(Context context) {
        File file = new File(String.format("%s/scripts", getScriptRootPath(context)));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getScriptsPath(Context context) {
        File file = getScriptsDir(context);

        return file.getAbsolutePath();
    }

    /**
     * The root is the external storage directory joined with the script_folder string resource,
     * and the scripts and libs folders sit under it.
     */
    private static String getScriptRootPath(Context context) {
        return String.format("%s/%s", Environment.getExternalStorageDirectory(), context.getString(R.string.script_folder));
    }

    private static void downloadScript(final MainActivity activity, final String packageName, final ScriptInfo scriptInfo) {
        // The boolean returned by downloadMissingLibs is not checked before the zip download is
        // set up.
        downloadMissingLibs(activity, scriptInfo.requiredLibs);

        Log.d("BaseScriptFragment", "Download script zip: " + packageName);

        ScriptZipDownloader scriptZipDownloader = new ScriptZipDownloader(activity, new TaskCallback() {
            @Override
            public void onSuccess() {
                Log.d("BaseScriptFragment", "Download script zip > onSuccess");

                ToastUtils.show(activity, R.string.toast_download_script_success);

                // Save installed version
                ScriptInfoStore scriptInfoStore = ScriptInfoStorage.load();
                ScriptInfo storedInfo = scriptInfoStore.scripts.get(packageName);
                storedInfo.installedVersion = scriptInfo.latestVersion;
                scriptInfoStore.scripts.put(packageName, storedInfo);
                ScriptInfoStorage.save(scriptInfoStore);

                activity.getLocalScriptFragment().reloadScripts();
                // After the list is reloaded, the activity switches to tab index 0.
                activity.selectTab(0);
            }

            @Override
            public void onError(Throwable error) {
                Log.e("BaseScriptFragment", "Download script zip > onError: ", error);
                ToastUtils.show(activity, R.string.toast_download_script_error);
            }
        });

        scriptZipDownloader.execute(packageName, scriptInfo.zipUrl);
    }

    /**
     * Each required lib is a path or URL, and its file name is the text after the last "/". For
     * example, "a/b/foo.js" gives "foo.js", and a string with no "/" is used whole, because
     * lastIndexOf returns -1 and -1 + 1 = 0. One LibraryDownloader is started for each name not
     * found in libs, and the method returns true if at least one was started.
     */
    public static boolean downloadMissingLibs(Activity activity, List<String> requiredLibs) {
        File libDir = getLibsDir(activity);
        // The folder is listed once, before the loop. A name that appears twice in requiredLibs
        // therefore starts two downloads.
        File[] files = libDir.listFiles();
        boolean isDownloading = false;

        for (String requiredLib : requiredLibs) {
            String libFileName = requiredLib.substring(requiredLib.lastIndexOf("/") + 1);
            boolean isExisted = false;
            for (File file : files) {
                if (file.getName().equals(libFileName)) {
                    isExisted = true;
                    break;
                }
            }

            if (!isExisted) {
                isDownloading = true;

                LibraryDownloader libraryDownloader = new LibraryDownloader(activity);
                libraryDownloader.execute(libFileName, requiredLib);
            }
        }

        return isDownloading;
    }

    public static File getLibsDir(Context context) {
        File file = new File(String.format("%s/libs", getScriptRootPath(context)));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getLibsPath(Context context) {
        File file = getLibsDir(context);

        return file.getAbsolutePath();
    }

    /**
     * Returns true only when version1 is strictly lower than version2, comparing the dot-separated
     * parts as integers from left to right. The shorter version gets ".0" added, one level per
     * recursion, until both have the same number of parts. For example, "1.2" vs "1.2.1" becomes
     * "1.2.0" vs "1.2.1", and 0 < 1 gives true. Equal versions give false. A part that is not an
     * integer, including an empty part from "1..2", throws NumberFormatException.
     */
    public static boolean isVersionOlder(String version1, String version2) {
        String[] array1 = version1.split("\\.");
        String[] array2 = version2.split("\\.");

        if (array1.length == array2.length) {
            for (int i = 0; i < array1.length; i++) {
                int i1 = Integer.valueOf(array1[i]);
                int i2 = Integer.valueOf(array2[i]);

                if (i1 < i2) {
                    return true;
                } else if (i1 > i2) {
                    return false;
                }
            }
            return false;
        } else if (array1.length > array2.length) {
            return isVersionOlder(version1, version2 + ".0");
        } else {
            return isVersionOlder(version1 + ".0", version2);
        }
    }

    /**
     * Html.fromHtml calls this for tags it does not handle. An opening li adds a new line, a tab
     * and a bullet. A closing ul adds one newline, so the text after the list starts on its own
     * line.
     */
    static class ListTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xml) {
            if (tag.equals("ul") && !opening) output.append("\n");
            if (tag.equals("li") && opening) output.append("\n\t•");
        }
    }
}
