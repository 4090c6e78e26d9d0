/*
 * Plays a pre-roll video ad inside this layout and reports its impression and click to a feedback
 * endpoint. setAdTagUrl fetches a VAST document on a background task, and its body goes both to
 * getP, which collects Impression texts and sets P, and to requestAds, which hands the same text
 * to the IMA AdsLoader built in setupAdsLoader. mSdkFactory and mAdsLoader are set only in
 * setupAdsLoader, so setAdPlay or setupAdsLoader has to run before that fetch completes. onAdEvent
 * then drives the ad: LOADED may mute the music stream, sends the impression and starts the
 * manager, STARTED shows a mute toggle, and CONTENT_RESUME_REQUESTED restores sound and tells the
 * listener to start the content. The toggle's icon follows the stream volume through the
 * VolumeContentObserver registered in init.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velvozo.ad.Listener.PreRollViewLinstener;
import com.velvozo.ad.Listener.VolumeCOListener;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PreRollAdView extends RelativeLayout
        implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    private static final String TAG = "CFPreRoll";
    private static String LOGTAG = "ImaExample";
    private AdsLoader mAdsLoader;
    private PreRollViewLinstener mPreRollListener;

    private ImaSdkFactory mSdkFactory;
    private AdsManager mAdsManager;
    private String adTagUrl;
    /**
     * True while an ad counts as showing; onVisibilityChanged resumes the manager only when this
     * is false.
     */
    private boolean mIsAdDisplayed = true;
    /**
     * Advertising ID written by getAndid's background task, or "0" when none could be read;
     * feebackEland sends it as appid.
     */
    private String strAndid;
    private String adUrlResponse;
    /**
     * Stays null until getP's task finishes with a long enough Impression text.
     */
    private String P;

    boolean tagStart = false;
    String xml_tag = "";

    boolean inTargetImpression = false;
    /**
     * Gains the Impression texts of every getP call in document order and is never cleared by
     * getP, so P always comes from the first one collected.
     */
    private List impList;

    private AsyncTask xmlTask;

    AudioManager mAlramMAnager;
    /**
     * Last music-stream volume reported by VolumeContentObserver; 0 selects the mute icon.
     */
    int currentVolume;
    /**
     * Starts false; Mute sets it false and unMute true, and setMute toggles on it rather than on
     * the stream's actual state.
     */
    boolean isOpenVolume;
    /**
     * Set true in init; while true, LOADED mutes the stream and STARTED shows the toggle.
     */
    boolean isUseMute;
    private ImageButton imageBtn;
    Bitmap sMuteBitmap;
    Bitmap sUnMuteBitmap;

    public PreRollAdView(Context context) {
        super(context);
        init(context);
    }


    public PreRollAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * API 23 and later use ADJUST_MUTE on the music stream; older levels use setStreamMute.
     */
    private void Mute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlramMAnager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            isOpenVolume = false;
        } else {
            mAlramMAnager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isOpenVolume = false;
        }
    }


    /**
     * feedbackType 1 reports an impression and any other value a click. P, set by getP, is sent
     * with its colons turned into commas, or empty while getP has not set it.
     */
    private void feebackEland(int feedbackType) {
        String strAPILevel = Build.VERSION.RELEASE;
        String strManufacturer = Build.BRAND;
        String connectionPara;
        String networkType;

        DeviceInfo di = new DeviceInfo();
        networkType = di.getNetWork(this.getContext());
        connectionPara = di.getConnectionPara(this.getContext()).strTcn;

        // An ID that getAndid has not yet delivered is sent as "0".
        if (strAndid == null) {
            strAndid = "0";
        }
        String info = P == null ? "" : P.replace(":", ",");

        WebServiceConnect waf = new WebServiceConnect(this.getContext(), null);
        WebServiceDO wadao = new WebServiceDO();
        WebServiceDO.WebServiceFuncDO wfdo = wadao.new WebServiceFuncDO();
        wfdo.FuncName = "";
        wfdo.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        if (feedbackType == 1) {//impression
            wfdo.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", info, strAndid, "0,0", strManufacturer, strAPILevel, networkType, connectionPara);
        } else {//click
            wfdo.WebServiceUrl = MessageFormat.format("https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", info, strAndid, "0,0", strManufacturer, strAPILevel, networkType, connectionPara);
        }
        Log.d("AAA", wfdo.WebServiceUrl);
        // With an empty parameter list the POST body is empty, so every value travels in the query
        // string.
        wfdo.lstParams = new ArrayList<>();
        Log.d("NNN", wfdo.lstParams.toString());
        // The connection has no handler, so the reply is not passed back to this view.
        waf.execute(wfdo);

    }

    /**
     * 隱藏手機狀態
     */
    private void hideStatusBar(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            //android 4.1隱藏標題方法
            activity.getSupportActionBar().hide();
        }
    }

    private void muteButton() {
        // Sizes are in pixels: a 100 by 100 box holding the 80 by 80 icons.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        lp.gravity = Gravity.LEFT;
        imageBtn.setLayoutParams(lp);
        sMuteBitmap = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
        sUnMuteBitmap = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
        imageBtn.setBackgroundColor(Color.TRANSPARENT);

        // The observer keeps a single static listener, so this replaces any earlier one and only
        // this view's button follows later volume changes.
        VolumeContentObserver.setVastListener(new VolumeCOListener() {
            @Override
            public void getVolume(int volume) {
                currentVolume = volume;
                if (currentVolume != 0) {
                    imageBtn.setImageBitmap(sUnMuteBitmap);
                } else {
                    imageBtn.setImageBitmap(sMuteBitmap);
                }
            }
        });

        // Before any volume report currentVolume is still 0, so the first icon shown is the muted
        // one.
        if (currentVolume != 0) {
            imageBtn.setImageBitmap(sUnMuteBitmap);
        } else {
            imageBtn.setImageBitmap(sMuteBitmap);
        }
        imageBtn.bringToFront();
        // Each ad of a pod starts again, and the button may only have one parent.
        removeView(imageBtn);
        addView(imageBtn, lp);
        imageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMute();
            }
        });


    }


    /**
     * The VAST text itself is the ads response, so the SDK does not fetch a tag URL; the result
     * arrives through the AdsLoadedListener from setupAdsLoader or through onAdError.
     */
    private void requestAds(String adsResponse) {
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(this);
        AdsRequest request = mSdkFactory.createAdsRequest();

        request.setAdsResponse(adsResponse);
        request.setAdDisplayContainer(adDisplayContainer);
        mAdsLoader.requestAds(request);
    }


    /**
     * The icon is set to match the state just entered, e.g. isOpenVolume true leads to Mute and
     * the mute icon.
     */
    private void setMute() {
        if (isOpenVolume) {
            Mute();
            imageBtn.setImageBitmap(sMuteBitmap);
        } else {
            unMute();
            imageBtn.setImageBitmap(sUnMuteBitmap);
        }
    }


    /**
     * 顯示手機狀態
     */
    private void showStatusBar(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            //android 4.1顯示標題方法
            activity.getSupportActionBar().show();
        }
    }

    private void unMute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlramMAnager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            isOpenVolume = true;
        } else {
            mAlramMAnager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isOpenVolume = true;
        }
    }

    public void fullScreen(AppCompatActivity activity) {
        int orientation = getResources().getConfiguration().orientation;
        // Landscape and portrait both hide the bars; any other orientation value leaves them as
        // they are.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //橫向全螢幕
            hideStatusBar(activity);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //直向全螢幕
            hideStatusBar(activity);
        }
    }

    /**
     * Starts the ID lookup in the background and returns strAndid as it stands now; the new value
     * reaches strAndid only when onPostExecute runs on the main thread.
     */
    public String getAndid() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String advertId = null;
                try {
                    // When the lookup threw, idInfo is still null, and the NullPointerException
                    // caught here leads to the "0" fallback below.
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    advertId = null;
                    e.printStackTrace();
                }
                if (advertId == null) {
                    advertId = "0";
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String s) {
                strAndid = s;
                Log.d("strAndid", strAndid);
            }
        }.execute();
        return strAndid;
    }

    /**
     * Parses the given VAST text off the main thread, adding each Impression text to impList, then
     * sets P on the main thread.
     */
    public void getP(final String setXMLString) {
        //執行帶入的XML字串
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    //建立XMLPullParser
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    //使用工具類別讓預設的xml字串可以使用
                    xpp.setInput(new StringReader(setXMLString));

                    //利用迴圈取出XML資料
                    int eventType = xpp.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            Log.d("getEventType returned", "Start document");

                        } else if (eventType == XmlPullParser.START_TAG) {
                            Log.d("getEventType returned", "Start tag, named:" + xpp.getName());
                            tagStart = true;
                            //將XML標籤存起來
                            xml_tag = xpp.getName();

                        } else if (eventType == XmlPullParser.END_TAG) {
                            Log.d("getEventType returned", "End tag, named:" + xpp.getName());
                            tagStart = false;
                            //當結束標籤為Ad的標籤時把true改為false
                            if (inTargetImpression && xpp.getName().equals("Ad")) {
                                inTargetImpression = false;
                            }

                        } else if (eventType == XmlPullParser.TEXT) {
                            Log.d("getEventType returned", "Text, the content:" + xpp.getText());
                            //只取Impression標籤內的字串
                            if (xml_tag.equals("Impression")) {
                                inTargetImpression = true;
                                impList.add(xpp.getText().trim());
                                Log.d(TAG, xpp.getText());
                            }
                        }

                        //跳至下個事件
                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Parse errors are only logged; texts collected before the error stay in impList
                // and onPostExecute still runs.
                return 1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                //從第一個Impression網址第38個字元之後取出P值; without such an address P stays unset.
                if (impList.isEmpty() || impList.get(0).toString().length() < 38) {
                    return;
                }
                // For example, a 40-character first Impression text gives a P of its last 2
                // characters.
                P = impList.get(0).toString().substring(38);
                Log.d("CFPreRoll-->", impList.get(0).toString().substring(38).replace(":", ","));

            }
        }.execute();
    }

    /**
     * Both constructors call this. The observer is registered for every Settings.System URI with
     * descendants included, so any system setting change, volume among them, reaches its onChange.
     */
    public void init(Context context) {
        isUseMute = true;
        imageBtn = new ImageButton(context);
        mAlramMAnager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        impList = new ArrayList();
        VolumeContentObserver mVolumeObserver = new VolumeContentObserver(context, new Handler());
        context.getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mVolumeObserver);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(LOGTAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        // A failed load or play is only logged and passed to the listener; no retry happens here.
        if (mPreRollListener != null) {
            mPreRollListener.onFailedToPreRollAd();
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Log AdEvent type.
        AdEvent.AdEventType adEventType = adEvent.getType();
        Log.i(LOGTAG, "Event: " + adEventType);

        switch (adEventType) {
            // Fires after the manager from onAdsManagerLoaded has run init; muting happens before
            // start so the ad begins silent.
            case LOADED:

                if (isUseMute) {
                    Mute();
                }

                // The impression is reported on LOADED, before the ad starts; P may still be unset
                // if getP's task has not finished, and then info goes out empty.
                feebackEland(1);// impression feeback
                mAdsManager.start();
                break;
            // The toggle is added only while mute handling is on.
            case STARTED:
                if (isUseMute) {
                    muteButton();
                }
                break;
            // Nulling the manager also stops onVisibilityChanged from resuming it afterwards.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            case CLICKED:
                // Any type other than 1 is reported as a click.
                feebackEland(2);
                break;
            // The ad has ended, so a stream it muted (and the button left muted) is unmuted, mute
            // handling is turned off and the button hidden before the listener starts the content.
            case CONTENT_RESUME_REQUESTED:
                mIsAdDisplayed = false;
                if (isUseMute && !isOpenVolume) {
                    unMute();
                }
                // Turning mute handling off here keeps a later STARTED from muting or showing the
                // button again.
                isUseMute = false;
                imageBtn.setVisibility(GONE);
                Log.d(TAG, "end");
                if (mPreRollListener != null) {
                    mPreRollListener.onStartPlayVideo();
                }
                break;
            // Marks the ad as showing, so a visibility change does not call resume.
            case CONTENT_PAUSE_REQUESTED:
                Log.d(TAG, "isPlay");
                mIsAdDisplayed = true;

                break;
            case PAUSED:
                Log.d(TAG, "Paused");
                // Cleared so that the next time the view becomes visible the ad is resumed.
                mIsAdDisplayed = false;
                break;
            default:
                break;
        }
    }

    // Resume the ad when the view becomes visible again.
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            if (!mIsAdDisplayed && mAdsManager != null) {
                // The flag is set before resume so a second VISIBLE event does not resume again.
                mIsAdDisplayed = true;
                mAdsManager.resume();
            }
        }
    }

    /**
     * 取得廣告ID並建立AdsLoader
     */
    public void setAdPlay(Context context) {
        // The ID arrives in the background, so feedback sent before it lands carries "0".
        getAndid();
        setupAdsLoader(context);
    }

    public void setAdTagUrl(String adTag) {
        // adTag is appended as the z value without encoding, and the fetch starts at once.
        this.adTagUrl = "https://vast.adserver.example/adserver/vast.xml?z=" + adTag;
        xmlTask = new getPreRollXML().execute(this.adTagUrl);
    }

    public void setIsVolume(boolean isUseMg) {
        // Takes effect only if called before LOADED; CONTENT_RESUME_REQUESTED sets it false again.
        isUseMute = isUseMg;
    }

    public void setOnPreRollViewLoaded(PreRollViewLinstener listener) {
        mPreRollListener = listener;
    }

    /**
     * The loaded listener registers this view for the manager's errors and events, and the
     * manager's init leads to the LOADED event that onAdEvent answers with start.
     */
    public void setupAdsLoader(Context context) {
        mSdkFactory = ImaSdkFactory.getInstance();
        mAdsLoader = mSdkFactory.createAdsLoader(context);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(PreRollAdView.this);
                mAdsManager.addAdEventListener(PreRollAdView.this);
                mAdsManager.init();
            }
        });
    }

    /**
     * Fetches the tag with GET; a non-200 status or an IOException leaves the body empty, and that
     * empty string is still passed to getP and requestAds.
     */
    private class getPreRollXML extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            final StringBuilder msg = new StringBuilder();

            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                int result = conn.getResponseCode();

                if (result == 200) {
                    InputStream in = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them.
                    while ((line = br.readLine()) != null) {
                        msg.append(line);
                    }
                    Log.d(TAG, msg + "");
                } else {
                    Log.i(TAG, "失敗" + result);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return msg.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // getP runs as its own task, so P can still be null when the SDK's LOADED event sends
            // the impression.
            getP(s);
            requestAds(s);
        }
    }
}
