/*
 * Fetches one full-screen ad for a zone, prepares its images, and displays it either inline in
 * this layout or in a translucent dialog. It also sends the impression, click and error reports.
 * The caller calls init with the host activity, registers a listener, then calls getFullScreenAd.
 * That resolves the advertising ID in the background, requests the ad JSON and hands the parsed ad
 * to setAd, which preloads images and ends in onSuccessToFullAd or onFailToFullAd. After success
 * the caller calls show(), which builds the views for bannerType 4 (HTML), 5 (image or GIF) or 6
 * (video with two link images), lays them out and fires the impression reports. resultData,
 * bitmapList, customDialog, Andid and Zone are shared by all these steps, so show() must come
 * after the success callback.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 為全屏版廣告的顯示，支援動畫及靜態圖片廣告
 */
public class AdInterstitialView extends RelativeLayout {
    /**
     * Set only by buildFullWebViewAd, so for image and video ads it stays null or still points at
     * an earlier HTML view; pauseAd tears down whatever it holds.
     */
    private WebView wvDialog;
    /**
     * Created anew each time a layout method shows an ad in a dialog (interstitial_ad other than
     * "0"); every click and close handler dismisses whichever dialog is stored here last.
     */
    private Dialog customDialog;
    private static final String TAG = "CFNativeAd";
    /**
     * Optional callback; every use is null-checked, so ads load and show without one, just
     * silently.
     */
    private AdInterstitialListener mAdInterstitialListener;
    /**
     * Set by init; show uses it to lock HTML ads to portrait, and HTML clicks and the HTML close
     * button use it to release that lock.
     */
    private Activity mActivity;
    /**
     * Player created by setFullVideoAd for each video ad shown; it is replaced, not reused, on the
     * next show.
     */
    private VideoView ivVideo;

    /**
     * Holds the latest preload task started by setAd, either the GIF reachability check or the
     * image download.
     */
    private AsyncTask mMyTask;

    // 預設的 zone id
    private int Zone;
    // 預設的廣告寬
    private int Width = LayoutParams.WRAP_CONTENT;
    // 預設的廣告高
    private int Height = LayoutParams.WRAP_CONTENT;
    // 給廣告商的 id
    private String Andid;
    private List<BasicNameValuePair> lstParams = new ArrayList<>();
    // 產生全屏 Dialog 的資料
    private WebServiceDO.ResultDO resultData;
    /**
     * GIF address saved by setAd for types 5 and 6 when the banner image contains ".gif"; show
     * passes it to buildTypeGifView, which downloads the GIF again to animate it.
     */
    private String adGifImageUrl;

    private String zone;

    // 是否輸出除試訊息
    public boolean outputDebugInfo = false;
    /**
     * Cleared by the close button of the video dialog.
     */
    boolean running = false;

    /**
     * Bitmaps from the last DownloadTask that fetched every image asked for, in request order:
     * index 0 the banner, 1 the left image and 2 the right image for video ads. It is null until
     * such a download succeeds, so show must follow onSuccessToFullAd.
     */
    private List<Bitmap> bitmapList;

    // 儲存第三方點擊追蹤URL
    private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
    /**
     * Set by init; check_init throws NoInitException while it is false.
     */
    private boolean isInit = false;


    /**
     * Creates a new AdInterstitialView.
     */
    public AdInterstitialView(Context context) {
        // Neither constructor sets the activity or isInit; init must run before show can lock or
        // release the screen orientation.
        super(context);
    }

    public AdInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /*
     * 建立 HTML 廣告的 WebView
     */
    private View buildFullWebViewAd() {
        // Builds the WebView for an HTML ad (type 4). JavaScript and DOM storage are on, scroll
        // bars and zoom controls are off, and a wide viewport with overview mode scales the markup
        // to the box. A client turns every navigation into an external ad click.
        WebView wvAD = new WebView(getContext());
        // pauseAd stops and destroys this view.
        wvDialog = wvAD;
        wvAD.setBackgroundColor(Color.TRANSPARENT);
        wvAD.setVerticalScrollBarEnabled(false);
        wvAD.setHorizontalScrollBarEnabled(false);
        wvAD.getSettings().setJavaScriptEnabled(true);
        wvAD.getSettings().setDomStorageEnabled(true);
        // 設定webview 是否支援縮放
        wvAD.getSettings().setDisplayZoomControls(false);
        // 輸出除錯訊息時開始網頁除錯
        WebView.setWebContentsDebuggingEnabled(outputDebugInfo);
        // 設置可已縮小或放大內容，來顯示原始大小內容
        wvAD.getSettings().setUseWideViewPort(true);
        wvAD.getSettings().setLoadWithOverviewMode(true);
        // shouldOverrideUrlLoading always returns true, so the WebView never leaves the creative;
        // a link the creative follows becomes an external click handled below.
        wvAD.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 判斷廣告的 type 為 HTML 時，點擊則打開廣告
                if (resultData.item.bannerType == 4) {
                    // With clickMarco "0" the fixed bannerUrl is opened whatever link was hit;
                    // otherwise the link the creative navigated to is opened. Both paths release
                    // the portrait lock that show sets, and close the dialog only when
                    // interstitial_ad is "1".
                    if (resultData.item.clickMarco.equals("0")) {
                        onClickAd(resultData.item.bannerUrl);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (resultData.item.interstitial_ad.equals("1"))
                            customDialog.dismiss();

                    } else {
                        onClickAd(url);
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (resultData.item.interstitial_ad.equals("1"))
                            customDialog.dismiss();
                    }
                }
                return true;
            }
        });

        // 如果是HTML則套用 HTML 廣告元件
        if (resultData.item.bannerType == 4) {
            // The markup is a body fragment. It is wrapped with a device-width viewport and zero
            // margins so it fills the 320x480 box. loadDataWithBaseURL takes it as it is, so a '%'
            // or '#' in the markup stays.
            wvAD.loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />"
                    + "  <style> body{ padding: 0; margin: 0; } " + " </style></head><body>"
                    + resultData.item.bannerImage + "</body></html>", "text/html; charset=utf-8", "UTF-8", null);

        }
        // Id 1 is given to every main ad view (HTML, GIF and image), so the layout methods can
        // align the icon and close button to it with RelativeLayout rules.
        wvAD.setId(1);


        return wvAD;

    }

    /**
     * 建立左方 LINK 的廣告元件
     *
     * @param bm 影片的左方URL圖片
     * @return View
     */
    private View buildLeftImageView(Bitmap bm) {
        // Left link image drawn under the video. A tap opens leftUrl only when bannerUrlType is
        // "2" and leftUrl is not the literal text "null"; it closes the dialog only for
        // interstitial ads.
        final ImageView ivAD = new ImageView(getContext());

        ivAD.setImageBitmap(bm);
        // Ids 2 and 3 keep the two link images apart from the main view, which uses id 1.
        ivAD.setId(2);
        ivAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (resultData.item.bannerUrlType != null) {
                    if (resultData.item.bannerUrlType.equals("2")) {
                        if (!resultData.item.leftUrl.equals("null")) {
                            onClickAd(resultData.item.leftUrl);
                            if (resultData.item.interstitial_ad.equals("1"))
                                customDialog.dismiss();
                        }
                    }
                }
            }
        });
        // FIT_XY stretches the bitmap to whatever box the layout gives it, ignoring the bitmap's
        // own aspect ratio.
        ivAD.setScaleType(ImageView.ScaleType.FIT_XY);
        return ivAD;
    }

    /**
     * 建立右方 LINK 的廣告元件
     *
     * @param bm 影片的右方URL圖片
     * @return View
     */
    private View buildRightImageView(Bitmap bm) {
        // Mirrors buildLeftImageView for the right link, using rightUrl under the same "2" and
        // not-"null" checks.
        final ImageView ivAD = new ImageView(getContext());

        ivAD.setImageBitmap(bm);
        ivAD.setId(3);
        ivAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (resultData.item.bannerUrlType != null) {
                    if (resultData.item.bannerUrlType.equals("2")) {

                        if (!resultData.item.rightUrl.equals("null")) {
                            onClickAd(resultData.item.rightUrl);
                            if (resultData.item.interstitial_ad.equals("1"))
                                customDialog.dismiss();
                        }
                    }
                }
            }
        });

        ivAD.setScaleType(ImageView.ScaleType.FIT_XY);

        return ivAD;
    }

    /**
     * 建立 GIF 的廣告元件
     *
     * @param adGifbannerImage GIF 圖片的URL
     * @return View
     */
    private View buildTypeGifView(String adGifbannerImage) {
        // Builds an animated GIF view. The bytes are fetched again by GifDataDownloader and
        // animation starts only when they arrive, so the view stays blank until the download ends.
        // The frame callback hands each frame back unchanged.
        final GifImageView gifView = new GifImageView(getContext());

        gifView.setOnFrameAvailable(new GifImageView.OnFrameAvailable() {
            @Override
            public Bitmap onFrameAvailable(Bitmap bitmap) {
                return bitmap;
            }
        });

        gifView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
            @Override
            public void onAnimationStop() {
            }
        });
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(byte[] bytes) {
                // onPostExecute runs on the UI thread, which is why the bytes can be set and the
                // animation started here.
                gifView.setBytes(bytes);
                gifView.startAnimation();

            }
        }.execute(adGifbannerImage);
        gifView.setId(1);
        gifView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same click rule as the static image: only bannerUrlType "2" with a bannerUrl
                // other than "null" opens the ad.
                if (resultData.item.bannerUrlType != null) {
                    if (resultData.item.bannerUrlType.equals("2")) {
                        if (!resultData.item.bannerUrl.equals("null")) {
                            onClickAd(resultData.item.bannerUrl);
                            if (resultData.item.interstitial_ad.equals("1"))
                                customDialog.dismiss();
                        }
                    }
                }
            }
        });

        gifView.setScaleType(ImageView.ScaleType.FIT_XY);

        return gifView;

    }

    /**
     * Static banner image for types 5 and 6, built from the preloaded bitmap at index 0. A tap
     * follows the same rule as the GIF view: bannerUrlType "2", a bannerUrl other than "null", and
     * dialog dismissal only when interstitial_ad is "1".
     */
    private View buildTypeImageView(final Bitmap adBitmap) {
        final ImageView adImageView = new ImageView(getContext());

        adImageView.setImageBitmap(adBitmap);
        adImageView.setId(1);
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (resultData.item.bannerUrlType != null) {
                    if (resultData.item.bannerUrlType.equals("2")) {
                        if (!resultData.item.bannerUrl.equals("null")) {
                            onClickAd(resultData.item.bannerUrl);
                            if (resultData.item.interstitial_ad.equals("1"))
                                customDialog.dismiss();
                        }
                    }
                }
            }
        });
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        return adImageView;

    }

    /**
     * Throws NoInitException until init has been called. show calls this without declaring the
     * exception, so NoInitException is unchecked and reaches the caller of show.
     */
    private void check_init() throws NoInitException {

        if (!isInit) {
            throw new NoInitException();

        }

    }
    /**
     * Builds the DMP query and sends it as an impression when track_type is 1, or as a click for
     * any other value. The parameters go in this order: DMP_TYPE, p, adid, gl, os, the appID
     * value, sdk, brand, release, network type and the strTcn value.
     */
    private void velvozoDMP_URL(int track_type) {
        // track_type 1 Impression Report //track_type 2 Click Report
        String trackurl = "";
        // DMP 參數

        DeviceInfo EX = new DeviceInfo();
        // 參數的整數放置URL
        String p = String.format("&p=%s", resultData.item.p.replace(":", ","));
        String adid = String.format("&adid=%s", Andid);
        // lat and lng each lose their first four characters before being joined with a comma; a
        // value shorter than four characters makes substring throw, and no report is sent.
        String gl = String.format("&gl=%s", EX.getConnectionPara(getContext()).lat.substring(4) + ","
                + EX.getConnectionPara(getContext()).lng.substring(4));
        String os = String.format("&os=%s", "Android");
        // appID and strTcn are appended after "&" without a key of their own, so they are used
        // exactly as getConnectionPara returns them.
        String appid = String.format("&%s", EX.getConnectionPara(getContext()).appID);
        String sdk = String.format("&sdk=%s", "2.0.6");
        String brand = String.format("&brand=%s", Build.BRAND);
        String r = String.format("&release=%s", Build.VERSION.RELEASE);
        String nt = String.format("&nt=%s", EX.getNetWork(getContext()));
        String tcn = String.format("&%s", EX.getConnectionPara(getContext()).strTcn);


        // Eleven %s slots take the fixed DMP_TYPE pair followed by the ten pieces above, in that
        // order.
        String DMP_parameter = String.format("%s%s%s%s%s%s%s%s%s%s%s", "&DMP_TYPE=APP", p, adid, gl, os, appid, sdk, brand,
                r, nt, tcn);

        if (track_type == 1) {
            // impression
            trackurl = "https://cft.adserver.example/dmp/sdk?track_type=imp" + DMP_parameter;
            onTrackurl(trackurl);
        } else {

            // click
            trackurl = "https://cft.adserver.example/dmp/sdk?track_type=click" + DMP_parameter;

            onTrackurl(trackurl);
        }

    }

    /**
     * Loads an image off the UI thread with loadImage and sets it on the given view back on the UI
     * thread. An empty URL or a failed load gives null, and the view then keeps whatever image it
     * had.
     */
    private void downloadAndDisplayImage(final String url, final ImageView imageView) {
        AsyncTask<String, Void, Bitmap> downloadTask;
        downloadTask = new AsyncTask<String, Void, Bitmap>() {

            protected void onPreExecute() {
            }

            ;

            @Override
            protected Bitmap doInBackground(String... params) {

                Bitmap image = null;
                // An empty URL skips the network request and returns null.
                if (url.length() != 0 && url.length() >= 1) {
                    image = loadImage(url);
                }

                return image;
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                if (image != null) {
                    imageView.setImageBitmap(image);
                }
            }
        };
        // The URL is taken from the enclosing parameter, so execute is called without arguments.
        downloadTask.execute();
    }

    /**
     * 產生Request所需要的參數
     *
     * @param context
     * @return
     */
    private String getConnParameter(Context context) {

        // Builds the query suffix for the ad request: "&" followed by sixteen values joined by
        // "&". Only adid gets its key here, and it becomes adid=0 when no ID has been set. The
        // other fifteen values come from their own getConnectionPara calls and are inserted as
        // returned.
        DeviceInfo EX = new DeviceInfo();

        String adid = (Andid == null) ? String.format("adid=%s", "0") : String.format("adid=%s", Andid);
        String lat = String.format("%s", EX.getConnectionPara(context).lat);
        // 地理位置
        String lng = String.format("%s", EX.getConnectionPara(context).lng);
        String anID = String.format("%s", EX.getConnectionPara(context).anID);
        // 連線類型
        String net = String.format("%s", EX.getConnectionPara(context).net);
        // 監控碼
        String tcn = String.format("%s", EX.getConnectionPara(context).strTcn);
        // app id
        String appid = String.format("%s", EX.getConnectionPara(context).appID);
        // os id
        String osid = String.format("%s", EX.getConnectionPara(context).osID);
        // 裝置ID
        String deviceid = String.format("%s", EX.getConnectionPara(context).deviceID);
        String ipsid = String.format("%s", EX.getConnectionPara(context).ipsID);
        // 作業系統版本號
        String version = String.format("%s", EX.getConnectionPara(context).versionNum);
        // 裝置品牌
        String brand = String.format("%s", EX.getConnectionPara(context).deviceBrand);
        // 螢幕的寬
        String width = String.format("%s", EX.getConnectionPara(context).screenWidth);
        // 螢幕的高
        String height = String.format("%s", EX.getConnectionPara(context).screenHigh);
        String screencatch = String.format("%s", EX.getConnectionPara(context).dip);
        String osver = String.format("%s", EX.getConnectionPara(context).osVer);

        // The order of arguments fixes the order of parameters in the request URL.
        String cp = String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adid, lat, lng, anID, net,
                appid, osid, deviceid, ipsid, version, brand, width, height, screencatch, tcn, osver);

        return cp;
    }

    /**
     * Builds the small network icon placed at the bottom right of the ad. When iconDisplay is "1"
     * it shows the built-in logo if icon is empty, or else downloads icon. Otherwise the view
     * stays empty, but it is still returned and laid out and it still takes taps.
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO adItem, View target) {
        final ImageView adIcon = new ImageView(getContext());

        if (adItem.iconDisplay.equals("1")) {

            if (adItem.icon.equals("")) {
                loadBitmapFromSrc(adIcon, AdImage.mfLogo());
            } else {

                downloadAndDisplayImage(adItem.icon, adIcon);

            }
        }

        adIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // A tap opens a fixed web page in an external viewer; NEW_TASK lets
                    // startActivity work from a context that is not an activity.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(it);

                } catch (ActivityNotFoundException e) {
                    // A failed launch is reported instead of thrown. The stack trace is printed
                    // into a string and sent with the zone and advertising ID, and an empty ID is
                    // first replaced by "0".
                    AdManage EX = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";


                    CharArrayWriter charWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String err = charWriter.toString();
                    EX.sendException(String.valueOf(Zone), Andid, err, "ActivityNotFoundException");
                } catch (Exception e) {
                    AdManage EX = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";


                    CharArrayWriter charWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String err = charWriter.toString();
                    EX.sendException(String.valueOf(Zone), Andid, err, "Exception");
                }

            }

        });

        return adIcon;
    }

    /**
     * Stores each non-empty third-party click URL of the response, in response order; null input
     * adds nothing.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem resultThirdData) {

        if (resultThirdData != null) {

            for (int index = 0; index < resultThirdData.getClick().size(); index++) {

                String thirdPartyURL = "";
                if (((String) resultThirdData.getClick().get(index)).length() != 0
                        && ((String) resultThirdData.getClick().get(index)).length() >= 1) {
                    thirdPartyURL = (String) resultThirdData.getClick().get(index);
                    // setThirdPartyTrackUrl clears the list for each ad. Every stored URL fires on
                    // each click.
                    clickTrackUrlArray.add(thirdPartyURL);
                }
            }
        }
    }

    /**
     * Fires each non-empty third-party impression URL at once through onTrackurl. A URL that
     * contains a particular measurement host is kept only when the text before that host equals
     * one of two exact prefixes, and it then gets the nielsenParameter suffix. Any other prefix
     * empties the URL, so nothing is sent for it. URLs without that host go out unchanged.
     */
    private void getThirdPartyImp(WebServiceDO.thirdPartyItem resultThirdData) {

        if (resultThirdData != null) {

            for (int index = 0; index < resultThirdData.getImp().size(); index++) {

                String thirdPartyURL = "";
                if (((String) resultThirdData.getImp().get(index)).length() != 0
                        && ((String) resultThirdData.getImp().get(index)).length() >= 1) {
                    thirdPartyURL = (String) resultThirdData.getImp().get(index);

                    // i is where the host text begins, so substring(0, i) is the scheme and
                    // subdomain in front of it.
                    int i = thirdPartyURL.indexOf(".imrworldwide.com");
                    if (i != -1) {
                        if ((thirdPartyURL.substring(0, i).equals("https://secure-cert"))) {

                            thirdPartyURL += nielsenParameter();

                        } else if ((thirdPartyURL.substring(0, i).equals("https://secure-gl"))) {
                            thirdPartyURL += nielsenParameter();
                        } else {
                            thirdPartyURL = "";
                        }

                    }
                    if (thirdPartyURL.length() != 0 && thirdPartyURL.length() >= 1) {
                        onTrackurl(thirdPartyURL);
                    }
                }
            }

        }
    }

    /**
     * 取得影片回報外部點擊網址
     *
     * @param s0     DMP URL
     * @param adid   app id
     * @param second 影片长度
     * @return
     */
    private String getVideoFullAdVtrack(String s0, String adid, String second) {

        // Keeps the first 35 characters of s0 and appends id=adid-Zone, the duration and an empty
        // track value; an s0 shorter than 35 characters makes substring throw. For example adid
        // "abc", Zone 12 and second "15" append "id=abc-12&duration=15&track=".
        String adDmpVDoVtrackUrl = "";
        String dmp = s0.substring(0, 35);
        adDmpVDoVtrackUrl = dmp + "id=" + adid + "-" + Zone + "&duration=" + second + "&track=";

        return adDmpVDoVtrackUrl;
    }

    // 取得廣告
    private void getWebAd() {
        // Clears the views of any earlier ad, then resolves the advertising ID in the background.
        // requestAd runs only from onPostExecute, so the ad request always carries either the
        // fetched ID or "0".
        removeAllViews();

        AsyncTask<Void, Void, String> getIDTask = new AsyncTask<Void, Void, String>() {

            // Get User's Andid in Background
            @Override
            protected String doInBackground(Void... params) {
                // Sent as the ID whenever the advertising ID cannot be read.
                String Id = "0";
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play Service is not available, entering
                    // fallback path...
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Google Play Service is not available, entering
                    // fallback path...
                    e.printStackTrace();
                } catch (IOException e) {
                    // Encountered an unrecoverable error connecting to
                    // Google Play services,
                    // such services may be available in the future
                    e.printStackTrace();
                }
                // If the lookup threw, adInfo is still null, so getId throws NullPointerException,
                // which is caught and leaves Id at "0". A null ID from the service is also turned
                // into "0" below.
                try {
                    Id = adInfo.getId();
                } catch (NullPointerException e) {
                    // No advertising id info available
                    e.printStackTrace();
                }
                if (Id == null) {
                    Id = "0";
                }

                return Id;
            }

            @Override
            protected void onPostExecute(String msgID) {
                Message msg = Message.obtain();
                msg.obj = msgID;
                msg.what = 0;
                // Andid has to be set before requestAd, which reads it for the request URL and
                // every tracking URL.
                Andid = msgID;
                requestAd();
            }
        };
        getIDTask.execute();
    }

    private void loadBitmapFromSrc(ImageView imageView, Bitmap image) {
        imageView.setImageBitmap(image);

    }

    /**
     * HttpUrlConnection 抓取圖片廣告
     *
     * @param imageUrl 圖片位置
     * @return {@link Bitmap}
     */
    private static Bitmap loadImage(String imageUrl) {
        // Downloads and decodes a bitmap on the calling thread, so it must run off the UI thread.
        // An empty URL or any failure returns null after printing the trace. The stream is closed
        // by try-with-resources, and the connection is disconnected even if decoding throws.
        Bitmap bitmap = null;
        try {
            URL imgUrl = null;
            HttpURLConnection httpURLConn = null;

            if (imageUrl.length() != 0 && imageUrl.length() >= 1) {
                imgUrl = new URL(imageUrl);
                httpURLConn = (HttpURLConnection) imgUrl.openConnection();
                httpURLConn.setDoInput(true);
                httpURLConn.connect();
                try (InputStream is = httpURLConn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    httpURLConn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Builds the suffix for the measured impression URLs. It carries the OS group, a device group
     * of TAB when AdManage.isTabletDevice is true and PHN otherwise, the device ID, the platform,
     * the app version, the OS release, uoo, and r as Unix seconds. The device ID is Andid with
     * uoo=0 whenever Andid is set, and ANDROID_ID with uoo=1 only when Andid is null.
     */
    private String nielsenParameter() {

        String devgrp_str = "";

        if (AdManage.isTabletDevice(getContext()) == true) {
            devgrp_str = "&c8=devgrp,TAB";
        } else {
            devgrp_str = "&c8=devgrp,PHN";
        }
        String c9_devid = "";
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String uoo = "";
        if (Andid == null) {
            c9_devid = "&c9=devid," + android_id;
            uoo = "&uoo=1";
        } else {
            c9_devid = "&c9=devid," + Andid;
            uoo = "&uoo=0";
        }


        String osgrp_str = "&c7=osgrp,ANDROID";
        String apv_str = "&c12=apv,2.0.6";
        String osver_str = "&c14=osver," + String.format("%s", Build.VERSION.RELEASE);
        // Integer division truncates milliseconds to seconds: 12345678 ms gives "&r=12345".
        String unix_time = "&r=" + Long.valueOf(System.currentTimeMillis() / 1000L).toString();

        String plt_str = "&c10=plt,MBL";

        // The order of arguments is the order the parameters appear in the appended text.
        String cp = String.format("%s%s%s%s%s%s%s%s", osgrp_str, devgrp_str, c9_devid, plt_str, apv_str, osver_str,
                uoo, unix_time);

        return cp;
    }

    /**
     * Opens the URL in an external viewer and then sends the click reports in order: the type 3
     * feedback, the DMP click and each stored third-party click URL, then onClickToFullAd. If the
     * launch throws, no report and no callback runs; the error goes through AdManage.sendException
     * instead.
     */
    private void onClickAd(String adUrl) {
        try {

            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);

            // 外部點擊Track_type 3
            setFeebackTrack(3, "");

            // DMP
            velvozoDMP_URL(2);

            // 3rd party click report
            setThirdPatryClickTrackUrl();
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onClickToFullAd();
            }
        } catch (ActivityNotFoundException e) {
            AdManage EX = new AdManage();
            if (String.valueOf(Zone).length() < 1)
                Zone = 0;

            if (Andid.length() < 1)
                Andid = "0";


            CharArrayWriter charWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            String err = charWriter.toString();
            EX.sendException(String.valueOf(Zone), Andid, err, "ActivityNotFoundException");
        } catch (Exception e) {
            AdManage EX = new AdManage();
            if (String.valueOf(Zone).length() < 1)
                Zone = 0;

            if (Andid.length() < 1)
                Andid = "0";


            CharArrayWriter charWriter = new CharArrayWriter();
            PrintWriter printWriter = new PrintWriter(charWriter);
            e.printStackTrace(printWriter);
            printWriter.close();
            String err = charWriter.toString();
            EX.sendException(String.valueOf(Zone), Andid, err, "Exception");

        }
    }

    /**
     * Track Report
     *
     * @param url
     */
    private void onTrackurl(String url) {
        // Sends one tracking URL through a new AdManage.feebackURL task tagged with the
        // advertising ID and zone; empty URLs are dropped. A new task is made for each call
        // because an AsyncTask instance can be executed only once.
        AdManage.feebackURL getfeebackURL = new AdManage.feebackURL();
        getfeebackURL.setAdid(Andid);
        getfeebackURL.setZoneId(String.valueOf(Zone));

        if (url.length() != 0 && url.length() >= 1) {
            getfeebackURL.execute(url);
        }

    }

    /**
     * 透過URL參數取得廣告資料
     */
    private void requestAd() {
        // Requests the ad JSON for the current Zone and Andid and hands the outcome to setAd or to
        // the failure callback.
        String getUrl = "";

        // 產生request連線類別
        AdManage.webserviceConnect getResponseJSONObj = new AdManage.webserviceConnect(getContext());
        // A transport error sends an error report (type 5) with the URL the helper supplies, then
        // fails the load. The JSON texts "error" and "error1" fail it without a report. Anything
        // else is parsed and passed to setAd.
        getResponseJSONObj.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getOnRequestErrorURL(String errorURL) {
                setFeebackTrack(5, errorURL);

                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }

            @Override
            public void getJsonObj(String jsonData) {

                if (jsonData.equals("error") || jsonData.equals("error1")) {
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onFailToFullAd();
                    }
                } else {
                    // This local shadows the field; setAd is what stores the parsed ad in the
                    // field.
                    WebServiceDO.ResultDO resultData = AdManage.parserAd(jsonData);
                    setAd(resultData);
                }
            }
        });

        getResponseJSONObj.setZoneId(String.valueOf(Zone));
        getResponseJSONObj.setAdid(String.valueOf(Andid));
        String cp = getConnParameter(getContext());


        // The zone goes in as z, followed by the device parameters from getConnParameter, which
        // already start with "&".
        getUrl = "https://ad.adserver.example/adserver/app.json?z=" + String.valueOf(Zone) + cp;


        if (getUrl.length() != 0 && getUrl.length() >= 1) {
            getResponseJSONObj.execute(getUrl);
        } else {

            String errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onFailToFullAd();
            }
        }
    }

    /**
     * Sends the active-view report (type 4) one second after show. The no-argument Handler binds
     * to the calling thread's looper, so show must run on a thread that has one, normally the UI
     * thread.
     */
    private void setActiveViewLog() {

        new Handler().postDelayed(new Runnable() {

            public void run() {

                setFeebackTrack(4, "");

            }
        }, 1000);
    }

    /**
     * Stores the parsed ad and decides whether it is ready to show. A null ad sends an error
     * report and fails, and result "0" fails. Type 4 succeeds at once because its markup is in the
     * response. Type 5 images are preloaded before success. Type 6 downloads the banner, left and
     * right images. Any other type fails.
     */
    private void setAd(WebServiceDO.ResultDO ad) {

        // 如果產生廣告資料則進行，廣告的配置
        if (ad != null) {
            resultData = ad;

            if (outputDebugInfo == true) {
                // When debug output is on, the raw JSON held by the connection helper is logged.
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }
            if (resultData.result.equals("0")) {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            } else {
                // 依廣告類型處理
                switch (resultData.item.bannerType) {
                    case 4:
                        // 廣告為 HTML
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onSuccessToFullAd();
                        }

                        break;
                    case 5:
                        // 廣告為圖片或動畫
                        if (resultData.item.mediaType.equals("Image")) {
                            // The ".gif" test is a case-insensitive substring match, so ".GIF" and
                            // addresses with query text after the extension also count. A GIF
                            // address is only checked for HTTP 200 here, while other images are
                            // downloaded into bitmapList.
                            if (resultData.item.bannerImage.toLowerCase().contains(".gif")) {
                                adGifImageUrl = resultData.item.bannerImage;
                                mMyTask = new httpStatusCode().execute(adGifImageUrl);
                            } else {
                                mMyTask = new DownloadTask().execute(resultData.item.bannerImage);

                            }
                        } else if (mAdInterstitialListener != null) {
                            // Only images are shown for this type, so any other media fails.
                            mAdInterstitialListener.onFailToFullAd();
                        }
                        break;
                    case 6:

                        // Both branches download the same three images. The GIF branch also saves
                        // the address, and show then draws the banner from that address and takes
                        // only indices 1 and 2 from bitmapList.
                        if (resultData.item.bannerImage.toLowerCase().contains(".gif")) {
                            adGifImageUrl = resultData.item.bannerImage;
                            String url = resultData.item.bannerImage;
                            String left_url = resultData.item.leftImage;
                            String right_url = resultData.item.rightImage;
                            mMyTask = new DownloadTask().execute(url, left_url, right_url);
                        } else {
                            String url = resultData.item.bannerImage;
                            String left_url = resultData.item.leftImage;
                            String right_url = resultData.item.rightImage;
                            mMyTask = new DownloadTask().execute(url, left_url, right_url);
                        }

                        break;
                    default:
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onFailToFullAd();
                        }
                        break;
                }
            }
        } else {


            String errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, errorURL);

            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onFailToFullAd();
            }

        }

    }

    /**
     * Builds the URL for one feedback report and sends it through onTrackurl. Type 1 appends d=2
     * to the ad's impression URL. Types 2 and 3 build the DMP view and click URLs, with gl fixed
     * at "0,0". Type 4 builds the active-view URL with p as it is. Type 5 appends the zone, the
     * ID, appID, sdk and osVer to the given error URL. Any other type sends url unchanged.
     */
    private void setFeebackTrack(int track_type, String url) {
        // track_type =1 Impression Report
        // track_type =2 2nd Impression Report
        // track_type =3 Click Report
        // track_type =4 ActiveView LOG Report
        // track_type =5 Error Report
        DeviceInfo EX = new DeviceInfo();
        // androidId holds Build.VERSION.RELEASE and fills {4}, the release parameter; machine
        // fills {3}, the brand.
        String androidId = Build.VERSION.RELEASE;
        String machine = Build.BRAND;

        if (track_type == 1) {
            url = url + "&d=2";
        } else if (track_type == 2) {
            // MessageFormat fills {0} to {6} in order; every argument is a String, so no number
            // formatting is applied, and p gets its colons turned into commas first.
            url = MessageFormat.format("https://dmp.dmp-partner.example/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    resultData.item.p.replace(":", ","), Andid, "0,0", machine, androidId,
                    EX.getNetWork(getContext()), EX.getConnectionPara(getContext()).strTcn);
        } else if (track_type == 3) {
            url = MessageFormat.format("https://dmp.dmp-partner.example/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
                    resultData.item.p.replace(":", ","), Andid, "0,0", machine, androidId,
                    EX.getNetWork(getContext()), EX.getConnectionPara(getContext()).strTcn);
        } else if (track_type == 4) {
            url = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", resultData.item.p);
        } else if (track_type == 5) {
            String sdk = "sdk=2.0.6";
            // Zone is joined as a plain int, so zone 12 gives "&z=12"; appID and osVer are added
            // after "&" as returned.
            url = url + "&z=" + Zone + "&anid=" + Andid + "&"
                    + EX.getConnectionPara(getContext()).appID + "&" + sdk + "&" + EX.getConnectionPara(getContext()).osVer;

        }

        onTrackurl(url);
    }

    /**
     * 設定全螢幕廣告畫面
     *
     * @param webAdView WebView 內容 , interstitial 全屏版本廣告
     * @see {@link #buildFullWebViewAd()}
     */
    private void setFullBannerAd(View webAdView) {

        // Lays out an HTML (type 4) or image/GIF (type 5) ad, then fires the impression reports.
        // The ad goes inline in this layout when interstitial_ad is "0", and otherwise into a new
        // translucent dialog over a dimmed backdrop with a close button. Any other type does
        // nothing here.
        if (resultData.item.bannerType == 4) {

            DisplayMetrics metrics1 = new DisplayMetrics();
            WindowManager wm1 = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm1.getDefaultDisplay().getMetrics(metrics1);
            // HTML ads use a fixed 320x480 dp box converted to pixels: at density 2.0 that is
            // 640x960 px.
            int width = (int) (320 * metrics1.density);
            int height = (int) (480 * metrics1.density);

            if (resultData.item.interstitial_ad.equals("0")) {

                LayoutParams layoutParams = new LayoutParams(width, height);

                addView(webAdView, layoutParams);

                View adIcon = getFactoryIcon(resultData.item, webAdView);

                if (adIcon != null) {
                    // The icon side is 6% of the box width, so 640 px gives a 38 px square in the
                    // bottom-right corner of the ad.
                    LayoutParams layoutParams_icon = new LayoutParams((int) (width * 0.06), (int) (width * 0.06));
                    layoutParams_icon.addRule(ALIGN_RIGHT, webAdView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, webAdView.getId());
                    addView(adIcon, layoutParams_icon);
                }
                // 覆蓋整個廣告的點擊區域
                if (resultData.item.clickMarco.equals("1")) {
                    View adclick = new View(getContext());
                    adclick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (resultData.item.bannerUrlType != null) {
                                if (resultData.item.bannerUrlType.equals("2")) {
                                    onClickAd(resultData.item.bannerUrl);
                                }
                            }

                        }

                    });
                    // Sharing the ad's LayoutParams gives the overlay the same size and position
                    // as the ad.
                    layoutParams.setMargins(0, 0, 0, 0);
                    addView(adclick, layoutParams);

                }

            } else {
                LayoutParams layoutParams = new LayoutParams(width, height);
                // -1 is RelativeLayout.TRUE, which centres the ad inside the dialog layout.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                final RelativeLayout rlDialog = new RelativeLayout(getContext());
                // A partly transparent black backdrop fills the dialog around the centred ad.
                rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                rlDialog.addView(webAdView, layoutParams);

                View adIcon = getFactoryIcon(resultData.item, webAdView);
                if (adIcon != null) {
                    int w = (int) (width * 0.06);
                    LayoutParams layoutParams_icon = new LayoutParams(w, w);
                    layoutParams_icon.addRule(ALIGN_RIGHT, webAdView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, webAdView.getId());
                    rlDialog.addView(adIcon, layoutParams_icon);
                }
                // 覆蓋整個廣告的點擊區域
                if (resultData.item.clickMarco.equals("1")) {
                    View adclick = new View(getContext());
                    adclick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (resultData.item.bannerUrlType != null) {
                                if (resultData.item.bannerUrlType.equals("2")) {
                                    onClickAd(resultData.item.bannerUrl);
                                }
                            }
                            // The overlay closes the dialog after any tap and detaches the layout
                            // from its parent, whether or not a URL was opened.
                            customDialog.dismiss();
                            ViewGroup parent = (ViewGroup) rlDialog.getParent();
                            parent.removeView(rlDialog);
                        }

                    });
                    // In the dialog the shared LayoutParams include the centring rule, so the
                    // overlay lands exactly over the ad.
                    layoutParams.setMargins(0, 0, 0, 0);
                    rlDialog.addView(adclick, layoutParams);
                }
                // Close button: a square 12% of the width aligned to the ad's top-left, 76 px for
                // a 640 px box. It is added after the overlay, so it lies above it and gets its
                // own taps.
                LayoutParams param_clickImage = new LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                param_clickImage.addRule(ALIGN_LEFT, webAdView.getId());
                param_clickImage.addRule(ALIGN_TOP, webAdView.getId());
                final ImageView ivAD = new ImageView(getContext());
                loadBitmapFromSrc(ivAD, AdImage.dialogClose());
                rlDialog.addView(ivAD, param_clickImage);
                ivAD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Releases the portrait lock that show set, then reports the close and
                        // removes the dialog.
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onCloseFullAd();
                        }
                        customDialog.dismiss();
                        ViewGroup parent = (ViewGroup) rlDialog.getParent();
                        parent.removeView(rlDialog);

                    }
                });


                // Translucent no-title theme, blur behind, centred content and an empty
                // ColorDrawable as the window background, so only rlDialog's own backdrop shows.
                customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                Window window = customDialog.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable());

                customDialog.setContentView(rlDialog);
                customDialog.show();

            }

            // 1 IMP PIXEL
            setFeebackTrack(1, resultData.item.impTarck);
            // 2 IMP PIXEL for DMP
            setFeebackTrack(2, "");

            // DMP
            velvozoDMP_URL(1);

            // 3rd party impression report
            setThirdPartyTrackUrl();

        } else if (resultData.item.bannerType == 5) {

            // 圖片廣告
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Image ads take 80% of the shorter screen side and keep a 320:480 shape. Portrait
            // 1080x1920 gives width 864 and height 864*480/320 = 1296. Landscape 1920x1080 gives
            // height 864 and width 864*320/480 = 576. A square screen matches neither branch and
            // leaves both at 0.
            int width = 0;
            int height = 0;
            // 判斷是橫式或直式的顯示配置
            if (metrics.widthPixels > metrics.heightPixels) {
                int s_height = (int) (metrics.heightPixels * 0.8);
                width = s_height * 320 / 480;
                height = (int) (metrics.heightPixels * 0.8);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                width = (int) (metrics.widthPixels * 0.8);
                height = ((int) (metrics.widthPixels * 0.8)) * 480 / 320;
            }

            // Inline image ads get neither a close button nor a click overlay; taps go to the
            // image view's own listener.
            if (resultData.item.interstitial_ad.equals("0")) {

                LayoutParams layoutParams = new LayoutParams(width, height);

                addView(webAdView, layoutParams);

                View adIcon = getFactoryIcon(resultData.item, webAdView);
                if (adIcon != null) {
                    int w = (int) (width * 0.06);
                    LayoutParams layoutParams_icon = new LayoutParams(w, w);
                    layoutParams_icon.addRule(ALIGN_RIGHT, webAdView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, webAdView.getId());
                    addView(adIcon, layoutParams_icon);
                }


            } else {

                // The dialog branch follows the HTML one, but has no click overlay, because image
                // and GIF views handle their own taps.
                LayoutParams layoutParams = new LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                final RelativeLayout rlDialog = new RelativeLayout(getContext());
                rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                rlDialog.addView(webAdView, layoutParams);

                View adIcon = getFactoryIcon(resultData.item, webAdView);
                if (adIcon != null) {
                    int w = (int) (width * 0.06);
                    LayoutParams layoutParams_icon = new LayoutParams(w, w);
                    layoutParams_icon.addRule(ALIGN_RIGHT, webAdView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, webAdView.getId());
                    rlDialog.addView(adIcon, layoutParams_icon);
                }


                LayoutParams param_clickImage = new LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                param_clickImage.addRule(ALIGN_LEFT, webAdView.getId());
                param_clickImage.addRule(ALIGN_TOP, webAdView.getId());
                final ImageView ivAD = new ImageView(getContext());

                loadBitmapFromSrc(ivAD, AdImage.dialogClose());

                rlDialog.addView(ivAD, param_clickImage);

                customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                Window window = customDialog.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable());

                // This close button leaves the orientation alone, since show does not lock it for
                // image ads.
                ivAD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onCloseFullAd();
                        }

                        customDialog.dismiss();
                        ViewGroup parent = (ViewGroup) rlDialog.getParent();
                        parent.removeView(rlDialog);

                    }
                });

                customDialog.setContentView(rlDialog);
                customDialog.show();

            }

            // The impression reports for the shown ad, in order: the ad's impression URL with d=2,
            // the DMP view report, the DMP impression, and the third-party fetch, which also
            // replaces the stored click URLs.
            setFeebackTrack(1, resultData.item.impTarck);
            // 2 IMP PIXEL for DMP
            setFeebackTrack(2, "");

            // DMP
            velvozoDMP_URL(1);

            // 3rd party impression report
            setThirdPartyTrackUrl();

        }
    }

    /**
     * Lays out a video ad (type 6). The banner fills the 2:3 box. A VideoView 40% of its height
     * starts at once about three sevenths down, with a mute button on its top-left. The left and
     * right link images sit under the video. Inline (interstitial_ad "0") positions are measured
     * from this view's top-left; otherwise everything goes into a dialog and positions come from
     * the screen size.
     */
    private void setFullVideoAd(View bannerView, View leftView, View rightView) {


        if (resultData.item.bannerType == 6) {

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int width = 0;
            int height = 0;
            // 判斷是橫式或直式的顯示配置
            if (metrics.widthPixels > metrics.heightPixels) {
                // Sizing matches image ads: 864x1296 px on a 1080x1920 portrait screen, 576x864 in
                // landscape, and 0x0 on a square screen.
                int s_height = (int) (metrics.heightPixels * 0.8);
                width = s_height * 320 / 480;
                height = (int) (0.8 * metrics.heightPixels);
            } else if (metrics.widthPixels < metrics.heightPixels) {
                width = (int) (metrics.widthPixels * 0.8);
                height = ((int) (0.8 * metrics.widthPixels)) * 480 / 320;
            }

            if (resultData.item.interstitial_ad.equals("0")) {

                LayoutParams layoutParams = new LayoutParams(width, height);

                RelativeLayout rlDialog = new RelativeLayout(getContext());
                // Inline, the banner sits in a red-backed container that is added at the box size.
                rlDialog.setBackgroundColor(Color.parseColor("#ff0000"));
                rlDialog.addView(bannerView, layoutParams);
                addView(rlDialog, layoutParams);

                ivVideo = new VideoView(getContext());

                LayoutParams param_relative = new LayoutParams(width, (int) (height * 0.4));

                // The video top is 3/7 of the box height: for 1296 px that is 3888/7 = 555, with a
                // video height of (int)(0.4*1296) = 518.
                param_relative.setMargins(0, (3 * height / 7), 0, 0);
                addView(ivVideo, param_relative);

                Uri uri1 = Uri.parse(resultData.item.videoUrl);
                ivVideo.setVideoURI(uri1);
                ivVideo.start();

                // AdVideoView gets the player and the ad data. setMutButton returns the button
                // view, placed 3% of the width inside the video's top-left corner and 13% of the
                // width square, 112 px for an 864 px box.
                final AdVideoView videoViewButton = new AdVideoView(getContext());
                videoViewButton.setPlayVideoURL(ivVideo, resultData);
                LayoutParams param_btClose = new LayoutParams((int) (width * 0.13), (int) (width * 0.13));
                param_btClose.setMargins(0 + (int) (width * 0.03), (3 * height / 7) + (int) (width * 0.03), 0, 0);
                addView(videoViewButton.setMutButton(), param_btClose);

                // The icon goes into the inner container, where the banner with id 1 lives, so its
                // alignment rules resolve against the banner.
                View adIcon = getFactoryIcon(resultData.item, bannerView);
                if (adIcon != null) {
                    LayoutParams layoutParams_icon = new LayoutParams((int) (width * 0.06), (int) (width * 0.06));
                    layoutParams_icon.addRule(ALIGN_RIGHT, bannerView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, bannerView.getId());
                    rlDialog.addView(adIcon, layoutParams_icon);
                }

                if (leftView != null) {
                    // Left image: 40% wide and 12% high. Its left edge is the width minus 93% of
                    // the width, and its top is 0.42 of the height below the video top. For
                    // 864x1296 that is 345x155 at (61, 555 + 544 = 1099).
                    int c_width = (int) (0.93 * width);
                    int c_height = (int) (0.12 * height);
                    LayoutParams param_left = new LayoutParams((int) (0.4 * width), c_height);
                    param_left.setMargins(width - c_width, (3 * height / 7) + (int) (0.42 * height), 0, 0);
                    addView(leftView, param_left);
                }

                if (rightView != null) {
                    // The right image uses 47% instead, so its left edge is 864 - 406 = 458 for an
                    // 864 px box.
                    int c_width = (int) (0.47 * width);
                    int c_height = (int) (0.12 * height);
                    LayoutParams param_right = new LayoutParams((int) (0.4 * width), c_height);
                    param_right.setMargins((width - c_width), (int) (0.42 * height) + (3 * height / 7), 0, 0);
                    addView(rightView, param_right);
                }

            } else {

                LayoutParams layoutParams = new LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                final RelativeLayout rlDialog = new RelativeLayout(getContext());
                rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
                rlDialog.addView(bannerView, layoutParams);

                ivVideo = new VideoView(getContext());


                LayoutParams param_relative = new LayoutParams(width, (int) (height * 0.4));

                // Places the video 0.6 of the box height above the bottom of the centred box. For
                // a 1080x1920 screen and an 864x1296 box: 1920 - 312 - 777 = 831. The side margins
                // (1080 - 864)/2 = 108 centre it.
                int top_margin = metrics.heightPixels - ((metrics.heightPixels - height) / 2) - (int) (0.6 * height);
                int left_margin = (metrics.widthPixels - width) / 2;
                int right_margin = (metrics.widthPixels - width) / 2;

                param_relative.setMargins(left_margin, top_margin, right_margin, 0);
                rlDialog.addView(ivVideo, param_relative);

                Uri uri1 = Uri.parse(resultData.item.videoUrl);
                ivVideo.setVideoURI(uri1);
                ivVideo.start();

                final AdVideoView videoViewButton = new AdVideoView(getContext());
                videoViewButton.setPlayVideoURL(ivVideo, resultData);
                LayoutParams param_btClose = new LayoutParams((int) (width * 0.13), (int) (width * 0.13));
                // The mute button keeps the inline offset of 3% of the width, shifted by the same
                // screen margins as the video.
                param_btClose.setMargins(left_margin + (int) (width * 0.03), top_margin + (int) (width * 0.03), right_margin, 0);
                rlDialog.addView(videoViewButton.setMutButton(), param_btClose);

                // 產生 IconAd
                View adIcon = getFactoryIcon(resultData.item, bannerView);
                if (adIcon != null) {
                    LayoutParams layoutParams_icon = new LayoutParams((int) (width * 0.06), (int) (width * 0.06));
                    layoutParams_icon.addRule(ALIGN_RIGHT, bannerView.getId());
                    layoutParams_icon.addRule(ALIGN_BOTTOM, bannerView.getId());
                    rlDialog.addView(adIcon, layoutParams_icon);
                }
                if (leftView != null) {
                    LayoutParams param_left = new LayoutParams((int) (0.4 * width), (int) (0.12 * height));
                    // Link images sit 0.2 of the box height above the box bottom: 1920 - 312 - 259
                    // = 1349. The left one starts 93% of the width in from the box's right edge:
                    // 1080 - 108 - 803 = 169.
                    int view_top = metrics.heightPixels - ((metrics.heightPixels - height) / 2) - (int) (0.2 * height);
                    int c_width = metrics.widthPixels - ((metrics.widthPixels - width) / 2) - (int) (0.93 * width);
                    param_left.setMargins(c_width, view_top, 0, 0);
                    rlDialog.addView(leftView, param_left);
                }
                if (rightView != null) {
                    LayoutParams param_right = new LayoutParams((int) (0.4 * width), (int) (0.12 * height));
                    int view_top = metrics.heightPixels - ((metrics.heightPixels - height) / 2) - (int) (0.2 * height);
                    // The right link starts 46% in from the right edge: 1080 - 108 - 397 = 575.
                    int c_width = metrics.widthPixels - ((metrics.widthPixels - width) / 2) - (int) (0.46 * width);
                    param_right.setMargins(c_width, view_top, 0, 0);
                    rlDialog.addView(rightView, param_right);
                }
                LayoutParams param_clickImage = new LayoutParams((int) (width * 0.12), (int) (width * 0.12));
                param_clickImage.addRule(ALIGN_LEFT, bannerView.getId());
                param_clickImage.addRule(ALIGN_TOP, bannerView.getId());
                final ImageView ivAD = new ImageView(getContext());

                loadBitmapFromSrc(ivAD, AdImage.dialogClose());

                rlDialog.addView(ivAD, param_clickImage);

                customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                Window window = customDialog.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new ColorDrawable());
                ivAD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onCloseFullAd();
                        }
                        // Closing clears running, then dismisses the dialog after the close
                        // callback.
                        running = false;
                        customDialog.dismiss();
                    }
                });

                customDialog.setContentView(rlDialog);
                customDialog.show();

            }

            setFeebackTrack(1, resultData.item.impTarck);
            // 2 IMP PIXEL for DMP
            setFeebackTrack(2, "");

            // DMP
            velvozoDMP_URL(1);
            // 3rd party impression report
            setThirdPartyTrackUrl();


        }

    }

    /**
     * Fetches the third-party tracking list for the shown ad. Impression URLs from it fire at
     * once, and click URLs are kept for onClickAd. The fetch is asynchronous, so a click that
     * comes before the response finds no third-party click URLs.
     */
    private void setThirdPartyTrackUrl() {

        // The response handler parses the JSON three times. Impressions are fired right away;
        // click URLs are stored for later clicks, and those of an earlier ad are dropped first.
        clickTrackUrlArray.clear();
        AdManage.webserviceConnect getThirdParty = new AdManage.webserviceConnect(getContext());
        final AdManage mAdmanage = new AdManage();

        mAdmanage.setAdid(Andid);
        mAdmanage.setZoneId(String.valueOf(Zone));
        getThirdParty.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getOnRequestErrorURL(String errorURL) {
            }

            @Override
            public void getJsonObj(String jsonString) {
                if (mAdmanage.parserThirdParty(jsonString) != null) {
                    getThirdPartyImp(mAdmanage.parserThirdParty(jsonString));
                    getThirdPartyClick(mAdmanage.parserThirdParty(jsonString));
                }
            }
        });

        // The fetch runs only when thirdPartyTrack is "1" and a URL is given; otherwise the list
        // cleared above stays empty.
        if (resultData.item.thirdPartyTrack.equals("1")) {

            String url = resultData.item.thirdPartyTrackUrl;
            if (url.length() != 0 && url.length() >= 1) {
                getThirdParty.execute(url);
            }
        }

    }

    /**
     * Sends every stored third-party click URL through onTrackurl, in stored order, skipping empty
     * ones; the list is kept, so later clicks send it again.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            for (int index = 0; index < clickTrackUrlArray.size(); index++) {
                String url = clickTrackUrlArray.get(index);
                if (url.length() != 0 && url.length() >= 1) {
                    onTrackurl(url);
                }
            }
        }
    }

    /**
     * 取的全螢幕廣告,使用者需要再呼叫show(), 完成廣告顯示
     *
     * @param i 廣告編號
     */
    public void getFullScreenAd(int i) {
        // Starts loading the ad for zone i; the outcome arrives through the listener, and show may
        // be called only after onSuccessToFullAd. Clearing the views first drops any inline ad
        // from the previous load.
        removeAllViews();
        this.Zone = i;
        this.Width = LayoutParams.WRAP_CONTENT;
        this.Height = LayoutParams.WRAP_CONTENT;
        getWebAd();

    }

    /**
     * 初始化元件, 提供MainActivity存取
     *
     * @param a {@link Activity}
     */
    public void init(Activity a) {
        // Marks the view ready and keeps the activity for the orientation changes of HTML ads.
        isInit = true;
        this.mActivity = a;
    }

    /**
     * 當全螢幕廣告產生後，使用 pauseAd()
     */
    public void pauseAd() {
        // Acts only while the dialog is showing. For HTML ads it blanks the page, detaches the
        // client, pauses, stops loading and destroys the WebView before dismissing the dialog. The
        // next HTML show builds a new WebView.
        if (customDialog != null) {
            if (customDialog.isShowing()) {

                if (wvDialog != null) {
                    wvDialog.loadUrl("about:blank");
                    wvDialog.setWebViewClient(null);
                    wvDialog.onPause();
                    wvDialog.stopLoading();
                    wvDialog.destroy();
                }

                customDialog.dismiss();
            }
        }
    }

    /**
     * 設定廣告事件，注意在 show 前必須呼叫 getFullScreenAd(), 完成廣告取得。使用 show() 後才呈現廣告內容
     *
     * @param adListener {@link AdInterstitialListener}
     */
    public void setOnAdInterstitialListener(AdInterstitialListener adListener) {
        mAdInterstitialListener = adListener;
    }

    /**
     * 用來顯示全屏版廣告的方法
     */
    public void show() {


        // Builds the views for the loaded type and shows them. Type 4 locks the activity to
        // portrait after checking init. Types 5 and 6 read bitmapList, which holds bitmaps only
        // after a download that fetched every image.
        if (resultData.item.bannerType == 4) {
            // HTML
            setFullBannerAd(buildFullWebViewAd());
            setActiveViewLog();
            // The init check comes after layout and reporting, just before the activity is needed
            // for the portrait lock.
            check_init();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (resultData.item.bannerType == 5) {
            // 圖片廣告
            if (resultData.item.bannerImage.toLowerCase().contains(".gif")) {
                View advideo_type_gif = buildTypeGifView(adGifImageUrl);
                setFullBannerAd(advideo_type_gif);
            } else {

                // Index 0 is the banner from the one-image DownloadTask started in setAd.
                Bitmap adBitmap = bitmapList.get(0);
                View adImageView = buildTypeImageView(adBitmap);
                setFullBannerAd(adImageView);
            }

            setActiveViewLog();
        } else if (resultData.item.bannerType == 6) {
            // 影片廣告
            View advideo_type_gif;
            View adleftImageView;
            View adrightImageView;
            // A video ad needs bitmaps at indices 1 and 2 for the links; the banner comes from the
            // GIF address or from index 0.
            if (resultData.item.bannerImage.toLowerCase().contains(".gif")) {
                advideo_type_gif = buildTypeGifView(adGifImageUrl);
                adleftImageView = buildLeftImageView(bitmapList.get(1));
                adrightImageView = buildRightImageView(bitmapList.get(2));
                setFullVideoAd(advideo_type_gif, adleftImageView, adrightImageView);
            } else {
                Bitmap adBitmap = bitmapList.get(0);
                advideo_type_gif = buildTypeImageView(adBitmap);
                adleftImageView = buildLeftImageView(bitmapList.get(1));
                adrightImageView = buildRightImageView(bitmapList.get(2));
                setFullVideoAd(advideo_type_gif, adleftImageView, adrightImageView);
            }


        }
    }

    /**
     * Returns null for a malformed string after printing the trace.
     */
    protected URL stringToURL(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Checks that the GIF address answers before success is reported. It returns the HTTP status,
     * 0 for an empty address, or -1 when connecting throws, and that error is also sent through
     * sendException. The GIF itself is fetched later by show.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strURL) {
            HttpURLConnection httpURLConn = null;
            // -1 stays when the connection throws before a status is read.
            int responseCode = -1;

            try {
                if (strURL[0].length() != 0 && strURL[0].length() >= 1) {
                    URL imgUrl = new URL(strURL[0]);
                    httpURLConn = (HttpURLConnection) imgUrl.openConnection();
                    httpURLConn.setDoInput(true);
                    httpURLConn.connect();
                    responseCode = httpURLConn.getResponseCode();
                } else {
                    responseCode = 0;
                }
            } catch (IOException e) {
                AdManage EX = new AdManage();
                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;

                if (Andid.length() < 1)
                    Andid = "0";


                CharArrayWriter charWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String err = charWriter.toString();
                EX.sendException(String.valueOf(Zone), Andid, err, "IOException");
            } catch (Exception e) {
                AdManage EX = new AdManage();
                if (String.valueOf(Zone).length() < 1)
                    Zone = 0;

                if (Andid.length() < 1)
                    Andid = "0";


                CharArrayWriter charWriter = new CharArrayWriter();
                PrintWriter printWriter = new PrintWriter(charWriter);
                e.printStackTrace(printWriter);
                printWriter.close();
                String err = charWriter.toString();
                EX.sendException(String.valueOf(Zone), Andid, err, "Exception");
            } finally {
                if (httpURLConn != null) {

                    httpURLConn.disconnect();
                }

            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Only status 200 gives onSuccessToFullAd; any other result fails the load, and no
            // error report is sent here.
            if (result == 200) {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onSuccessToFullAd();
                }
            } else {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }
        }

        ;
    }

    /**
     * 下載圖片的 AsyncTask
     */
    private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        /**
         * Error report URL with errorType 2, set by the last image that threw; it is sent only
         * when the download fails.
         */
        String errorURL;
        /** How many images were asked for; show() reads one bitmap for each. */
        int requested;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Bitmap> doInBackground(String... strURL) {
            // Saved for onPostExecute, which compares the number of bitmaps with the number of
            // images asked for.
            requested = strURL.length;
            HttpURLConnection httpURLConn = null;
            List<Bitmap> items = new ArrayList<>();
            for (String image_url : strURL) {
                try {
                    // An empty URL ends the loop, so the images after it are not fetched and the
                    // count check fails.
                    if (image_url.length() != 0 && image_url.length() >= 1) {
                        URL imgUrl = new URL(image_url);
                        httpURLConn = (HttpURLConnection) imgUrl.openConnection();
                        httpURLConn.setDoInput(true);
                        httpURLConn.connect();
                        InputStream is = httpURLConn.getInputStream();
                        // decodeStream returns null for data it cannot decode; that null is still
                        // added and counted.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        items.add(bitmap);
                    } else {
                        break;
                    }
                } catch (IOException e) {

                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}",
                            resultData.item.p.replace(":", ","), "2");
                    AdManage EX = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";


                    CharArrayWriter charWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String err = charWriter.toString();
                    EX.sendException(String.valueOf(Zone), Andid, err, "IOException");
                } catch (Exception e) {

                    errorURL = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}",
                            resultData.item.p.replace(":", ","), "2");
                    AdManage EX = new AdManage();
                    if (String.valueOf(Zone).length() < 1)
                        Zone = 0;

                    if (Andid.length() < 1)
                        Andid = "0";


                    CharArrayWriter charWriter = new CharArrayWriter();
                    PrintWriter printWriter = new PrintWriter(charWriter);
                    e.printStackTrace(printWriter);
                    printWriter.close();
                    String err = charWriter.toString();
                    EX.sendException(String.valueOf(Zone), Andid, err, "Exception");
                } finally {
                    // Disconnects this iteration's connection; the same variable is reused for the
                    // next URL.
                    if (httpURLConn != null) {

                        httpURLConn.disconnect();
                    }

                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<Bitmap> items) {
            // Success needs every image asked for: show() reads the banner, left and right by index.
            if (items.size() != 0 && items.size() == requested) {
                // For example a video ad asks for three images; three bitmaps give success, and
                // two give failure.
                bitmapList = items;
                if (mAdInterstitialListener != null) {

                    mAdInterstitialListener.onSuccessToFullAd();
                }
            } else {
                // A failed download sends the error report built from errorURL and calls
                // onFailToFullAd.
                setFeebackTrack(5, errorURL);

                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            }
        }

        ;
    }

}
