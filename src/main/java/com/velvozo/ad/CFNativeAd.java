/*
 * Loads one native ad for a zone, exposes its text fields to the app and sends tracking requests
 * around its display and clicks. setAdID stores the zone and starts a background advertising-ID
 * lookup, and its result then drives requestAd. The server JSON passes through setAd, setNativeAD
 * and checkNativeWithData, and the last of these either fires the impression trackers and calls
 * onNativeAdResult or reports failure. The fields zone, Andid, rdo and the copied ad strings are
 * shared state that every later tracker reads, so they must be filled before any tracking or click
 * path runs. Clicks on views passed to registerViewForInteraction open the click URL and send the
 * click trackers.
 */
package com.velvozo.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdNativeListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.koushikdutta.ion.Ion;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CFNativeAd {
    private static final String TAG = "CFNativeAd";
    private AdNativeListener mAdNativeListener;
    /**
     * Last parsed server result, stored by setAd before branching; setThirdPartyTrackUrl, tracker
     * type 4 and velvozoDMP_URL read rdo.item, so they only work after a successful parse.
     */
    private WebServiceDO.ResultDO rdo;
    private String adTitle;
    private String adContent;
    private String adButtonText;
    private String adCoverImage;
    private String advertiser;
    /**
     * adImpTarck is sent as tracker type 3, adClickTarck is the link opened on click, and
     * adPlacementParam is embedded in the DMP and errorType 2 URLs.
     */
    private String adImpTarck;
    private String adClickTarck;
    private String adPlacementParam;
    private String zone;
    /**
     * Filled from the third-party response and resent on every click by
     * setThirdPatryClickTrackUrl.
     */
    private ArrayList<String> clickTrackUrlArray = new ArrayList<>();
    public Context context;
    public boolean outputDebugInfo;
    /**
     * Advertising ID, null until getWebAd finishes and never null after it, since a failed lookup
     * yields "0"; getConnParameter and nielsenParameter branch on null.
     */
    String Andid;


    public CFNativeAd(Context context) {
        this.context = context;
        // Setting the public outputDebugInfo to true makes setAd log the raw JSON.
        outputDebugInfo = false;

    }

    /**
     * Starts the whole asynchronous chain; set the listener first, because each callback notifies
     * whatever listener is set when it fires.
     */
    public void setAdID(String zoneID) {
        this.zone = zoneID;
        getWebAd();
    }

    private void requestAd() {
        AdManage.webserviceConnect AdAsyncTask = new AdManage.webserviceConnect(context);

        AdAsyncTask.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(String obj) {
                // The task passes "error" or "error1" instead of JSON; both send an errorType 1
                // tracker, and setFeebackTrack type 5 appends the zone and ID.
                if (obj.equals("error") || obj.equals("error1")) {
                    String ErrorURL = MessageFormat.format("https://t.ads.example/e?p={0}&errorType={1}", "0", "1");
                    setFeebackTrack(5, ErrorURL);
                    if (mAdNativeListener != null) {
                        mAdNativeListener.onNativeAdOnFailed();
                    }
                } else {
                    // parserAd may return null, which setAd turns into an errorType 1 report.
                    setAd(AdManage.parserAd(obj));
                }

            }

            @Override
            public void getOnRequestErrorURL(String url) {
                // The task supplies a ready error URL here; routing it through type 5 gives it the
                // same zone, ID and app suffix as other errors.
                setFeebackTrack(5, url);
                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }

            }
        });
        AdAsyncTask.setZoneId(String.valueOf(zone));
        AdAsyncTask.setAdid(String.valueOf(Andid));
        String strParameter = getConnParameter(context);
        // Example: zone "123" gives app.json?z=123 followed by the fifteen "&"-joined values from
        // getConnParameter.
        String strUrl = "https://ad.ads.example/adserver/app.json?z=" + zone + strParameter;

        if (strUrl.length() == 0 || strUrl.length() < 1) {
            ;
        } else {
            AdAsyncTask.execute(strUrl);
        }

    }

    private void getWebAd() {

        // getAdvertisingIdInfo blocks, so the lookup runs in doInBackground and the request only
        // starts in onPostExecute.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = "";
                // If the lookup threw, adInfo is still null, and the resulting
                // NullPointerException is caught and mapped to "0".
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    id = "0";
                }

                if (id == null) {
                    id = "0";
                }

                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                Message msg = Message.obtain();
                msg.obj = id;
                msg.what = 0;
                // Andid is set before requestAd because getConnParameter and the task setters read
                // it.
                Andid = id;
                requestAd();

            }
        }.execute();

    }

    private void setAd(WebServiceDO.ResultDO rdo) {
        if (rdo != null) {
            this.rdo = rdo;
            if (outputDebugInfo == true)
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);

            // A result of "0" reports failure but, unlike the null branch, sends no error tracker.
            if (this.rdo.result.equals("0")) {


                if (mAdNativeListener != null) {
                    mAdNativeListener.onNativeAdOnFailed();
                }

            } else {
                int bannerType = this.rdo.item.bannerType;
                // Only bannerType 9 is treated as a native ad; any other type reports failure
                // without a tracker.
                switch (bannerType) {
                    case 9:
                        setNativeAD(this.rdo.item);
                        break;
                    default:
                        if (mAdNativeListener != null) {
                            mAdNativeListener.onNativeAdOnFailed();
                        }
                        break;
                }

            }
        } else {
            String ErrorURL = MessageFormat.format("https://t.ads.example/e?p={0}&errorType={1}", "0", "1");
            setFeebackTrack(5, ErrorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        }


    }

    /**
     * Returns the advertiser name if loaded.  Returns null if not.
     *
     * @return the advertiser name
     */
    public String getAdvertiser() {
        return advertiser;

    }

    /**
     * Returns the headline, if loaded.  Returns null if not.
     *
     * @return the headline
     */
    public String getAdTitle() {
        return adTitle;
    }

    /**
     * Returns the body, if loaded.  Returns null if not.
     *
     * @return the body text
     */
    public String getAdContent() {
        return adContent;
    }

    /**
     * Returns the cover image, if loaded.  Returns null if not.
     *
     * @return the cover image URL
     */
    public String getAdCoverImage() {
        return adCoverImage;
    }

    public String getAdButtonText() {
        return adButtonText;
    }

    /**
     * Copies the item's fields into this object as they stand, then validates them.
     */
    private void setNativeAD(WebServiceDO.ItemDO mItemDO) {
        adTitle = mItemDO.tilte;
        adContent = mItemDO.body;
        advertiser = mItemDO.advertiser;
        adButtonText = mItemDO.buttonText;
        adCoverImage = mItemDO.imagURL;
        adImpTarck = mItemDO.impTarck;
        adClickTarck = mItemDO.bannerUrl;
        adPlacementParam = mItemDO.p;
        checkNativeWithData();
    }

    private void checkNativeWithData() {
        // All seven ad fields must differ from the empty string for the ad to count as loaded;
        // adPlacementParam is not checked.
        if (!"".equals(adTitle) &&
                !"".equals(adContent) &&
                !"".equals(advertiser) &&
                !"".equals(adButtonText) &&
                !"".equals(adCoverImage) &&
                !"".equals(adImpTarck) &&
                !"".equals(adClickTarck)) {
            // On success the DMP view tracker, the ad's impression URL, the own imp tracker, the
            // delayed viewability tracker and the third-party request all start before the
            // listener receives the ad.
            setFeebackTrack(1, "");
            setFeebackTrack(3, "");
            velvozoDMP_URL(1);
            setActiveViewLog();
            setThirdPartyTrackUrl();
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdResult(this);
            }
        } else {
            // A load with incomplete fields is reported as errorType 2 together with the real
            // placement value, not "0".
            String ErrorURL = MessageFormat.format("https://t.ads.example/e?p={0}&errorType={1}", adPlacementParam, "2");
            setFeebackTrack(5, ErrorURL);
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdOnFailed();
            }
        }


    }

    private void setThirdPartyTrackUrl() {
        // The click URLs of an earlier ad are dropped; this ad's are stored when they arrive.
        clickTrackUrlArray.clear();
        AdManage.webserviceConnect reportAsyncTask = new AdManage.webserviceConnect(context);
        final AdManage manage = new AdManage();
        manage.setAdid(Andid);
        manage.setZoneId(String.valueOf(zone));

        reportAsyncTask.setOnAdManageLoaded(new AdManageListener() {

            @Override
            public void getJsonObj(String url) {
                // A non-null parse sends the impression URLs at once and stores the click URLs for
                // later clicks.
                if (manage.parserThirdParty(url) != null) {
                    getThirdPartyImp(manage.parserThirdParty(url));
                    getThirdPartyClick(manage.parserThirdParty(url));
                }
            }

            @Override
            public void getOnRequestErrorURL(String url) {

            }
        });
        // The request is made only when thirdPartyTrack is "1" and the URL is non-empty.
        if (rdo.item.thirdPartyTrack.equals("1")) {
            String strUrl = rdo.item.thirdPartyTrackUrl;
            if (strUrl.length() == 0 || strUrl.length() < 1) {
            } else {
                reportAsyncTask.execute(strUrl);
            }
        }
    }

    private void getThirdPartyImp(WebServiceDO.thirdPartyItem thirdPartyItem) {
        if (thirdPartyItem != null) {
            for (int i = 0; i < thirdPartyItem.getImp().size(); i++) {

                if (thirdPartyItem.getImp().get(i).length() == 0 || thirdPartyItem.getImp().get(i).length() < 1) {
                    continue;
                } else {
                    String trackURL = thirdPartyItem.getImp().get(i);
                    // URLs containing this host are checked by their text before it; either of the
                    // two accepted prefixes gets the nielsenParameter string appended, and any
                    // other prefix nulls the URL so onTrackurl skips it. URLs without the host are
                    // sent unchanged.
                    int urlIndex = trackURL.indexOf(".imrworldwide.com");
                    if (urlIndex != -1) {
                        String prefixURL = trackURL.substring(0, urlIndex);
                        if (prefixURL.equals("https://secure-cert")) {
                            trackURL += nielsenParameter();
                        } else if (prefixURL.equals("https://secure-gl")) {
                            String nParameter = nielsenParameter();
                            trackURL += nParameter;
                        } else {
                            trackURL = null;
                        }
                    }
                    onTrackurl(trackURL);
                }
            }
        }
    }

    /**
     * Only stores non-empty click URLs; nothing is sent until a click happens.
     */
    private void getThirdPartyClick(WebServiceDO.thirdPartyItem thirdPartyItem) {
        if (thirdPartyItem != null) {
            for (int i = 0; i < thirdPartyItem.getClick().size(); i++) {

                if (thirdPartyItem.getClick().get(i).length() == 0 || thirdPartyItem.getClick().get(i).length() < 1) {
                    continue;
                } else {
                    String trackURL = thirdPartyItem.getClick().get(i);
                    clickTrackUrlArray.add(trackURL);

                }
            }
        }
    }


    public void setOnNativeListener(AdNativeListener variable) {
        this.mAdNativeListener = variable;
    }


    /**
     * Only adid is formatted here; every other piece is inserted as it comes from DeviceInfo, so
     * each must already carry its own key.
     */
    private String getConnParameter(Context context) {
        String adid;
        if (Andid == null) {
            // Before the ID lookup finishes, the request carries adid=0.
            adid = String.format("adid=%s", "0");
        } else {
            adid = String.format("adid=%s", Andid);
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        String gl = deviceInfo.getConnectionPara(context).lat;
        String nl = deviceInfo.getConnectionPara(context).lng;

        String strAndid = deviceInfo.getConnectionPara(context).anID;
        String strTcn = deviceInfo.getConnectionPara(context).strTcn;
        String strNet = deviceInfo.getConnectionPara(context).net;
        String strApp = deviceInfo.getConnectionPara(context).appID;


        String strOsID = deviceInfo.getConnectionPara(context).osID;

        String strUidmD5 = deviceInfo.getConnectionPara(context).deviceID;

        String strIPsID = deviceInfo.getConnectionPara(context).ipsID;

        String strVer = deviceInfo.getConnectionPara(context).versionNum;


        String strDevis = deviceInfo.getConnectionPara(context).deviceBrand;

        String strWidth = deviceInfo.getConnectionPara(context).screenWidth;

        String strHigh = deviceInfo.getConnectionPara(context).screenHigh;


        String strDip = deviceInfo.getConnectionPara(context).dip;


        // Fifteen values in fixed order: adid, lat, lng, the Android ID, network, app, OS, device
        // hash, ISP, version, brand, width, height, dip and tcn.
        String strParameter = String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adid, gl, nl, strAndid, strNet, strApp, strOsID, strUidmD5, strIPsID, strVer, strDevis, strWidth, strHigh, strDip, strTcn);

        return strParameter;
    }

    /**
     * Maps a tracker type to a URL and sends it: 1 DMP view, 2 DMP click, 3 the ad's impression
     * URL, 4 viewability, 5 error with suffix; any other type sends ErrorUrl unchanged.
     */
    private void setFeebackTrack(int trackType, String ErrorUrl) {
        String FeebackTrackUrl = ErrorUrl;
        DeviceInfo deviceInfo = new DeviceInfo();
        String androidOsVersion = Build.VERSION.RELEASE;
        String androidOsBrand = Build.BRAND;
        if (trackType == 1) {
            // Colons in the placement value become commas, so "a:b:c" is sent as "a,b,c"; gl is
            // always "0,0" here.
            FeebackTrackUrl = MessageFormat.format("https://dmp.tracker.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", adPlacementParam.replace(":", ","), Andid, "0,0", androidOsBrand, androidOsVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn);
        } else if (trackType == 2) {
            FeebackTrackUrl = MessageFormat.format("https://dmp.tracker.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", adPlacementParam.replace(":", ","), Andid, "0,0", androidOsBrand, androidOsVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn);
        } else if (trackType == 3) {
            FeebackTrackUrl = adImpTarck;
        } else if (trackType == 4) {
            // Uses rdo.item.p, so it requires a parsed item; it is only reached through
            // setActiveViewLog.
            FeebackTrackUrl = MessageFormat.format("https://ad.ads.example/adserver/av?p={0}&type=1", rdo.item.p);
        } else if (trackType == 5) {
            String strAppID = deviceInfo.getConnectionPara(context).appID;
            String strdat = deviceInfo.getConnectionPara(context).osVer;
            // Example: "...e?p=0&errorType=1" becomes
            // "...&errorType=1&z=<zone>&anid=<Andid>&<appID>&sdk=2.0.6&<osVer>".
            String Url = ErrorUrl + "&z=" + zone + "&anid=" + Andid + "&" + strAppID + "&sdk=2.0.6&" + strdat;
            ErrorUrl = Url;
            FeebackTrackUrl = ErrorUrl;
        }
        onTrackurl(FeebackTrackUrl);
    }

    /**
     * The list is not cleared after sending, so every click resends all stored third-party click
     * URLs.
     */
    private void setThirdPatryClickTrackUrl() {
        if (clickTrackUrlArray != null) {
            for (int i = 0; i < clickTrackUrlArray.size(); i++) {
                if (clickTrackUrlArray.get(i).length() == 0 || clickTrackUrlArray.get(i).length() < 1) {
                    continue;
                } else {
                    onTrackurl(clickTrackUrlArray.get(i));
                }

            }
        }
    }

    private void onTrackurl(String Url) {
        // Each tracker gets its own feebackURL task tagged with the current Andid and zone.
        AdManage.feebackURL feebackURL = new AdManage.feebackURL();
        feebackURL.setAdid(Andid);
        feebackURL.setZoneId(String.valueOf(zone));

        // a null URL marks a tracker that must not be sent
        if (Url == null || Url.length() == 0 || Url.length() < 1) {
        } else {
            feebackURL.execute(Url);
        }
    }

    /**
     * Builds a query suffix in a fixed order; example for a tablet:
     * "&c7=osgrp,ANDROID&c8=devgrp,TAB&c9=devid,<id>&c10=plt,MBL&c12=apv,2.0.6&c14=osver,<release>&uoo=0&r=<seconds>".
     */
    private String nielsenParameter() {
        String devgrp;
        boolean istablet = AdManage.isTabletDevice(context);
        if (istablet == true) {
            devgrp = "&c8=devgrp,TAB";
        } else {
            devgrp = "&c8=devgrp,PHN";
        }
        String osgrp = "&c7=osgrp,ANDROID";

        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String devid, uoo;
        // With no advertising ID the system ANDROID_ID is used as devid and uoo becomes 1;
        // otherwise the advertising ID is used and uoo is 0.
        if (Andid == null) {
            devid = "&c9=devid," + ANDROID_ID;
            uoo = "&uoo=1";
        } else {
            devid = "&c9=devid," + Andid;
            uoo = "&uoo=0";
        }

        String plt = "&c10=plt,MBL";

        String apv = "&c12=apv,2.0.6";

        String osver = "&c14=osver," + Build.VERSION.RELEASE;

        // r is the current Unix time in whole seconds.
        String r = "&r=" + (System.currentTimeMillis() / 1000L + "");

        String rnielsenParameter = String.format("%s%s%s%s%s%s%s%s", osgrp, devgrp, devid, plt, apv, osver, uoo, r);
        return rnielsenParameter;
    }

    /**
     * Sends the own DMP tracker: type 1 as an impression, any other value as a click.
     */
    private void velvozoDMP_URL(int type) {
        String strParameter;
        DeviceInfo deviceInfo = new DeviceInfo();
        String DMP_TYPE = "&DMP_TYPE=APP";
        String info = "&p=" + rdo.item.p.replace(":", ",");
        String appid = "&adid=" + Andid;
        // The first four characters of the lat and lng strings are cut off, leaving just the
        // values joined by a comma.
        String gl = "&gl=" + deviceInfo.getConnectionPara(context).lat.substring(4) + "," + deviceInfo.getConnectionPara(context).lng.substring(4);
        String os = "&os=Android";
        String appName = "&" + deviceInfo.getConnectionPara(context).appID;
        String sdk = "&sdk=2.0.6";
        String brand = "&brand=" + Build.BRAND;
        String release = "&release=" + Build.VERSION.RELEASE;
        String nt = "&nt=" + deviceInfo.getNetWork(context);
        String tcn = "&" + deviceInfo.getConnectionPara(context).strTcn;

        String dmpParameter = DMP_TYPE + info + appid + gl + os + appName + sdk + brand + release + nt + tcn;

        if (type == 1) {
            strParameter = "https://cft.ads.example/dmp/sdk?track_type=imp" + dmpParameter;
        } else {
            strParameter = "https://cft.ads.example/dmp/sdk?track_type=click" + dmpParameter;
        }
        onTrackurl(strParameter);

    }

    /**
     * Click trackers and onNativeAdClick fire only if startActivity returns normally, so a failed
     * launch records no click.
     */
    private void onClickAd(String clickUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            setFeebackTrack(2, "");
            velvozoDMP_URL(2);
            setThirdPatryClickTrackUrl();
            if (mAdNativeListener != null) {
                mAdNativeListener.onNativeAdClick();
            }

        } catch (ActivityNotFoundException e) {
            // On failure the stack trace is sent through sendException with an empty zone or ID
            // replaced by "0"; the listener is not told.
            AdManage m = new AdManage();
            if (zone.length() < 1) {
                zone = "0";
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(charArrayWriter);
            e.printStackTrace(writer);
            writer.close();
            String stuff = charArrayWriter.toString();
            m.sendException(zone, Andid, stuff, "ActivityNotFoundException");
        } catch (Exception e) {
            AdManage m = new AdManage();
            if (zone.length() < 1) {
                zone = "0";
            }
            if (Andid.length() < 1) {
                Andid = "0";
            }
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            PrintWriter writer = new PrintWriter(charArrayWriter);
            e.printStackTrace(writer);
            writer.close();
            String stuff = charArrayWriter.toString();
            m.sendException(zone, Andid, stuff, "Exception");
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, which that thread must have; the type 4
     * viewability tracker goes out one second after the ad is accepted.
     */
    private void setActiveViewLog() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setFeebackTrack(4, "");

            }
        }, 1000);

    }


    /**
     * Each view gets its own listener that reads adClickTarck when clicked, so registering the
     * views before the ad loads still opens the loaded URL.
     */
    public void registerViewForInteraction(List<View> viewList) {
        for (int i = 0; i < viewList.size(); i++) {
            viewList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAd(adClickTarck);

                }
            });

        }

    }

    public void downloadAndDisplayImage(String nativeAd_coverImage, ImageView imageView) {
        // A URL containing ".gif" anywhere, in any letter case, is loaded by Ion so the animation
        // is kept; every other URL is decoded as a single bitmap.
        if (nativeAd_coverImage.toLowerCase().contains(".gif")) {
            Ion.with(imageView).load(nativeAd_coverImage);
        } else {
            downloadImage(nativeAd_coverImage, imageView);

        }
    }

    /**
     * Blocking download; returns null for an empty URL, an IOException or data BitmapFactory
     * cannot decode, so it must run off the main thread.
     */
    private static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            if (src.length() == 0 || src.length() < 1) {
            } else {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // The stream is closed before the connection is disconnected, even when decoding
                // throws.
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The download runs in the background and the view is set on the main thread; a null bitmap
     * leaves the view's current image in place.
     */
    public void downloadImage(final String coverImage, final ImageView imageView) {
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... args) {
                Bitmap bitmap = null;
                if (coverImage.length() == 0 || coverImage.length() < 1) {
                } else {
                    bitmap = getBitmapFromURL(coverImage);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        task.execute();
    }


}
