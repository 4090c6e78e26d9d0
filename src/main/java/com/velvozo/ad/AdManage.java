/*
 * Fetches ad JSON over HTTP on background threads, parses ad and third-party tracking JSON into
 * WebServiceDO objects, pings tracking URLs, and uploads exception stack traces as plain-text
 * POSTs. webserviceConnect is the request path. Its doInBackground returns the body or a marker
 * string, and its onPostExecute hands the result to an AdManageListener through getJsonObj or an
 * error URL through getOnRequestErrorURL. parserAd and parserThirdParty turn JSON strings into
 * WebServiceDO objects. Every failure branch renders the stack trace to a string and posts it
 * through sendException, labelled with a zoneId and adID that default to "0" until their setters
 * are called. isTabletDevice is independent and combines screen size class with display density.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 廣告取得伺服器 Ad Request
 */
public class AdManage { 

    // 偵測此裝置是否為Tablet
    public static boolean isTabletDevice(Context context) {
        // Verifies if the Generalized Size of the device is at least LARGE.
        boolean deviceLargeEnough = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Filled from the default display below, so densityDpi reflects the physical screen rather
        // than the resource configuration.
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(metrics);

        // Boolean returns true if the density corresponds to a tablet.
        boolean isTabletDensityCount = false;
        // A density outside this list, such as DENSITY_LOW, makes the method return false even
        // when the screen layout is LARGE or bigger.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || 
                metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || 
                metrics.densityDpi == DisplayMetrics.DENSITY_TV || 
                metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || 
                metrics.densityDpi == DisplayMetrics.DENSITY_280 || 
                metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH || 
                metrics.densityDpi == DisplayMetrics.DENSITY_400 || 
                metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH || 
                metrics.densityDpi == DisplayMetrics.DENSITY_560 || 
                metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {

            isTabletDensityCount = true;
        }
        // Return true if it is a tablet.
        return deviceLargeEnough && isTabletDensityCount;
    }

    /**
     * Returns null when resultJson does not parse as a JSON object; the JSONException is only
     * printed. Otherwise it returns a ResultDO, and item is assigned only when an "item" object is
     * present.
     */
    public static WebServiceDO.ResultDO parserAd(String resultJson)  {
        // ResultDO and ItemDO are inner classes, so each needs an enclosing WebServiceDO instance,
        // created here only for that purpose.
        WebServiceDO.ResultDO mResultDO = (new WebServiceDO()).new ResultDO();
        JSONObject json = null ;	


        try {
            json = new JSONObject(resultJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (json != null) {
            // optString yields "" for a missing key, so absent fields become empty strings rather
            // than null.
            mResultDO.result = json.optString("result");
            mResultDO.error_msg = json.optString("error_msg");
            mResultDO.p = json.optString("p");
            JSONObject json2 = json.optJSONObject("item");
            if(json2 ==null){
                return mResultDO;
            }
            mResultDO.item = (new WebServiceDO()).new ItemDO();
            mResultDO.item.bannerUrlType = json2.optString("bannerUrlType");
            mResultDO.item.bannerUrl = json2.optString("bannerUrl");
            mResultDO.item.mediaType = json2.optString("mediaType");
            mResultDO.item.impTarck = json2.optString("impTarck");
            mResultDO.item.icon = json2.optString("icon");
            mResultDO.item.iconDisplay = json2.optString("iconDisplay");
            mResultDO.item.iconUrl = json2.optString("iconUrl");

            // optInt gives 0 when the key is missing or not numeric. No branch below matches 0, so
            // such an item takes the final else and bannerContent is read as a plain string.
            mResultDO.item.bannerType = json2.optInt("bannerType");
            // Types 4, 5 and 6 take interstitial_ad from a nested "zone" object. Type 6 also
            // enters the next block.
            if (mResultDO.item.bannerType == 4 || mResultDO.item.bannerType ==5 || mResultDO.item.bannerType ==6) {
                JSONObject json3 = json2.optJSONObject("zone");
                // Without a zone object interstitial_ad is "", as for a missing key.
                mResultDO.item.interstitial_ad = json3 == null ? "" : json3.optString("interstitial_ad");
            }
            // For type 6, bannerUrl read above is replaced by topUrl, so an empty topUrl leaves
            // bannerUrl as "".
            if (mResultDO.item.bannerType == 6) {
                JSONObject json3 = json2.optJSONObject("bannerContent");
                // A missing bannerContent object reads as an empty one, so its fields are "".
                if (json3 == null) json3 = new JSONObject();
                mResultDO.item.bannerImage = json3.optString("background"); 
                mResultDO.item.videoUrl = json3.optString("video"); 
                mResultDO.item.leftImage= json3.optString("lBtnImg"); 
                mResultDO.item.rightImage = json3.optString("rBtnImg"); 
                mResultDO.item.leftUrl = json3.optString("lBtnUrl"); 
                mResultDO.item.rightUrl = json3.optString("rBtnUrl"); 
                mResultDO.item.topUrl = json3.optString("topUrl"); 
                mResultDO.item.vTrack = json3.optString("vTrack"); 
                mResultDO.item.bannerUrl = mResultDO.item.topUrl;
            }
            else if (mResultDO.item.bannerType == 8) {
                // Type 8 keeps bannerContent as a string. If the value is an object, optString
                // returns its JSON text.
                mResultDO.item.bannerFBContent = json2.optString("bannerContent");
            }
            else if (mResultDO.item.bannerType == 9) {
                JSONObject json3 = json2.optJSONObject("bannerContent");
                // A missing bannerContent object reads as an empty one, so its fields are "".
                if (json3 == null) json3 = new JSONObject();
                mResultDO.item.tilte = json3.optString("title");
                mResultDO.item.body = json3.optString("content");
                mResultDO.item.advertiser = json3.optString("advertiser");
                mResultDO.item.buttonText = json3.optString("button_text");
                mResultDO.item.imagURL = json3.optString("image");
            }
            else if (mResultDO.item.bannerType == 11) {
                JSONObject json3 = json2.optJSONObject("bannerContent");
                // A missing bannerContent object reads as an empty one, so its fields are "".
                if (json3 == null) json3 = new JSONObject();
                mResultDO.item.v_videoUrl = json3.optString("video");
                mResultDO.item.v_imageUrl = json3.optString("image");
            }
            else {
                // Every bannerType not matched above, including the 0 from a missing key, stores
                // bannerContent as the banner image string.
                mResultDO.item.bannerImage = json2.optString("bannerContent");
            }

            // These tracking fields are read for every bannerType, after the type-specific branch.
            mResultDO.item.hasTrack = json2.optString("hasTrack");
            mResultDO.item.trackUrl = json2.optString("trackUrl");

            mResultDO.item.thirdPartyTrack = json2.optString("thirdPartyTrack");
            mResultDO.item.thirdPartyTrackUrl = json2.optString("thirdPartyTrackUrl");
            //MacroCheck
            mResultDO.item.clickMarco = json2.optString("clickMarco");

            // Set to "0" whatever the JSON contains.
            mResultDO.item.hasAction = "0";
            // JSON keys are case-sensitive, so this upper-case "P" inside item is separate from
            // the top-level "p" read into mResultDO.p.
            mResultDO.item.p = (json2.optString("P")) ;
            // bannerCode is the part of P before the first ':', e.g. "123:abc" gives "123". A P
            // without a ':' (or a missing P, "") is its own bannerCode.
            mResultDO.item.bannerCode = mResultDO.item.p.split(":", 2)[0] ;

            return mResultDO;
        }

        return null;
    } 

    //解析第三方追蹤的資料
    public WebServiceDO.thirdPartyItem parserThirdParty(String resultJson)  {
        // Both "imp" and "click" must be arrays. getJSONArray throws when either is missing or of
        // another type, and the catch below reports it.
        JSONObject json = null;
        WebServiceDO.thirdPartyItem mThirdPartyItem = (new WebServiceDO()).new thirdPartyItem();
        try{
            json = new JSONObject(resultJson);
            if(json!=null){

                ArrayList<String> impList;
                // The imp list is set before click is parsed, so a missing "click" still leaves
                // imp populated on the returned item.
                JSONArray impArr = json.getJSONArray("imp");
                impList = new ArrayList<String>();
                for(int i=0;i<impArr.length();i++)
                    impList.add(impArr.getString(i));
                mThirdPartyItem.setImp(impList);

                ArrayList<String> clickList;
                JSONArray clickArr = json.getJSONArray("click");	
                clickList = new ArrayList<String>();
                for(int i=0;i<clickArr.length();i++)
                    clickList.add(clickArr.getString(i).concat(""));
                mThirdPartyItem.setClick(clickList);
            }
            else{
                mThirdPartyItem = null;
            }

        }
        catch (JSONException e2) {

            // The stack trace is printed into an in-memory writer to get it as a String. Closing
            // the PrintWriter flushes it first.
            final Writer result = new CharArrayWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e2.printStackTrace(printWriter);
            printWriter.close();

            String exception = result.toString();
            // Uses this instance's zoneId and adID, so call setZoneId and setAdid before parsing
            // to label the report; otherwise both are "0".
            sendException(this.zoneId, this.adID,exception,"JSONException");

        }
        // After a JSONException the item is still returned, holding whichever lists were set
        // before the failure.
        return mThirdPartyItem;
    }




    /**
     * Defaults used to label exception reports until the setters replace them.
     */
    private String zoneId = "0";
    private String adID = "0";

    public void setZoneId(String id) {
        this.zoneId = id;
    }
    public void setAdid(String adid) {
        this.adID = adid;
    }

    /**
     * Returns at once. The upload runs on AsyncTask's background thread, its response code is
     * discarded, and its own failures are swallowed.
     */
    public void sendException(String zoneId,String adid,String ex, String exceptionName){
        AsyncTask<String, Void, Integer> mTask = new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            protected void onPostExecute(int statusCode) {

            }

            @Override
            protected Integer doInBackground(String... arg0) {
                HttpURLConnection conn = null;
                try{
                    // Add a date
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date now = new Date();
                    String strDate = sdf.format(now);
                    SimpleDateFormat sdfM = new SimpleDateFormat("yyyy-MM");
                    String strMonth = sdfM.format(now);
                    // "%2F", the URL-encoded slash, is passed as an argument because a % inside
                    // the format string would start a format specifier. The filename comes out as
                    // yyyy-MM%2Fyyyy-MM-dd%2F<zoneId>%2F<exceptionName>%2F<adid>%2F<seconds>-<uuid>,
                    // and the random UUID keeps two reports in the same second apart.
                    String defaultAuth = String.format("https://sdk-exceptions.example/sdk_exception?bucket=sdk-exception&filename=%s%s%s%s%s%s%s%s%s%s%s"
                            , strMonth,"%2F",strDate,"%2F",zoneId,"%2F",exceptionName,"%2F",adid,"%2F",System.currentTimeMillis()/1000L+"-"+UUID.randomUUID());
                    URL urlToRequest = new URL(defaultAuth);
                    conn = (HttpURLConnection) urlToRequest.openConnection();
                    conn.setRequestProperty( "Content-Type", "text/plain; charset=UTF-8" );
                    conn.setRequestMethod("POST");
                    // Output must be enabled before getOutputStream, and the request body is the
                    // raw stack-trace text.
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    DataOutputStream wr = new DataOutputStream(os);
                    // The report is declared UTF-8, so its characters are written as UTF-8 bytes.
                    wr.write(ex.getBytes("UTF-8"));
                    // Reading the response code makes the connection send the request and wait for
                    // the reply.
                    return conn.getResponseCode();

                } catch (Exception e) {
                    // Any failure yields null, and nothing is retried or reported, so a failed
                    // upload never triggers another upload.
                    return null;
                }finally {
                    if (conn != null) {
                        // Runs after the return value is computed, on both the success and the
                        // failure path.
                        conn.disconnect();
                    }
                }
            }
        };
        // Started with no parameters. The overridden doInBackground reads zoneId, adid, ex and
        // exceptionName from the enclosing method's arguments, which it captures.
        mTask.execute();

    }



    /**
     * Opens the URL given as the first execute argument, using the default request method, and
     * returns the response status code without reading the body. The result is 0 when the URL is
     * null or empty, or when an exception occurs.
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {
        private String zoneId = "0";
        private String adID = "0";

        public void setZoneId(String id) {
            this.zoneId = id;
        }
        public void setAdid(String adid) {
            this.adID = adid;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            if (statusCode == 200 || (statusCode >= 400 && statusCode < 500) || statusCode < 500) {
                return;
            }
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // Stays 0 unless a response code is actually read.
            Integer result = 0;
            HttpURLConnection urlConnection = null;
            try {
                // An execute call with no arguments throws ArrayIndexOutOfBoundsException here. It
                // is caught by the generic Exception catch and reported as "Exception".
                if (arg0[0] != null && arg0[0].length() >= 1) {
                    URL url = new URL(arg0[0]);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoInput(true);
                    // Sends the platform's default HTTP agent string from the http.agent system
                    // property.
                    urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                    urlConnection.connect();
                    result = urlConnection.getResponseCode();
                }
            } catch (IOException e) {
                // Empty ids become "0" so the report filename has no empty segment. An empty
                // zoneId would otherwise produce "...%2F%2FIOException...".
                if (zoneId.length() < 1) zoneId = "0";
                if (adID.length() < 1) adID = "0";
                final Writer result2 = new CharArrayWriter();
                final PrintWriter printWriter = new PrintWriter(result2);
                e.printStackTrace(printWriter);
                printWriter.close();

                String exception = result2.toString();
                // IOExceptions are labelled "IOException". Every other exception reaches the next
                // catch and is labelled "Exception".
                setSendException(zoneId, adID,exception,"IOException");

            } catch (Exception e2) {

                if (zoneId.length() < 1) zoneId = "0";
                if (adID.length() < 1) adID = "0";
                final Writer result2 = new CharArrayWriter();
                final PrintWriter printWriter = new PrintWriter(result2);
                e2.printStackTrace(printWriter);
                printWriter.close();

                String exception = result2.toString();
                setSendException(zoneId, adID,exception,"Exception");
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * sendException is an instance method, so a throwaway AdManage is created. The ids passed
         * in are used, not that instance's "0" defaults.
         */
        public void setSendException(String zoneId,String adid,String ex, String exceptionName){
            AdManage m = new AdManage();
            m.sendException(zoneId,adid,ex,exceptionName);
        }
    }





    /**
     * Fetches the first execute argument with 3000 ms connect and read timeouts. Results reach the
     * listener in two places: 4xx, 5xx and exception reports are sent from doInBackground on the
     * worker thread, and onPostExecute delivers the returned string on the main thread.
     */
    public static class webserviceConnect extends AsyncTask<String, Void, String> {
        private String zoneId = "0";
        private String adID = "0";
        public Context context;
        /**
         * Static, so it is shared by every instance and holds the result of whichever request
         * completed last.
         */
        public static String jsonValue;

        public webserviceConnect(Context context) {
            this.context = context;
        }

        private AsyncTask mMyTask = null;
        AdManageListener mAdManageListener;

        /**
         * Optional. Every callback is null-checked, so without a listener the results are silently
         * dropped.
         */
        public void setOnAdManageLoaded(AdManageListener adManageListener) {
            this.mAdManageListener = adManageListener;
        }


        public void setZoneId(String id) {
            this.zoneId = id;
        }
        public void setAdid(String adid) {
            this.adID = adid;
        }

        @Override
        protected void onPostExecute(String json) {
            // Stored before any checks, so it also keeps "" or marker results.
            jsonValue = json;
            // A non-200 reply returns "" from doInBackground, so a 4xx or 5xx reaches this branch
            // too. The listener then gets this errorType 1 URL after the 4 or 5 URL already sent
            // from doInBackground.
            if (json.equals("") || json == null) {
                int errorType = 1; // 1、Ad-Got Error
                // The error type is passed as a String so MessageFormat inserts it as-is, without
                // applying locale number formatting. The p parameter is fixed at "0".
                String errorTypeUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + errorType);
                if (mAdManageListener != null) mAdManageListener.getOnRequestErrorURL(errorTypeUrl);
            } else {
                // "end" comes only from the IOException catch, which has already reported through
                // getOnRequestErrorURL, so it is not forwarded. The "error" and "error1" markers
                // from the other catches are not equal to "end", so they reach getJsonObj.
                if (!json.equals("end"))
                {
                    if (mAdManageListener != null) mAdManageListener.getJsonObj(json);
                }
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null; 
            // Stays -1 unless a status code was read, and is sent as statusCode in exception URLs.
            int statusCode_str = -1;
            // Progress marker reported as lineNum: 0 before the URL is parsed, 1 after, 2 after
            // openConnection, 3 after the timeouts are set, 4 after connect, and 5 after the
            // status is read. A connect timeout, for example, reports lineNum=3 with
            // statusCode=-1.
            int lineNum = 0;

            try { 
                if (arg0[0] != null && arg0[0].length() >= 1)
                {   

                    // A malformed URL throws MalformedURLException, an IOException, so it takes
                    // the IO catch with lineNum 0 and the task returns "end".
                    URL url = new URL(arg0[0]);
                    lineNum = 1;
                    urlConnection = (HttpURLConnection) url.openConnection();
                    lineNum = 2;
                    urlConnection.setDoInput(true);

                    //請求Dsp時,time out設定3sec後沒回應就結束
                    urlConnection.setConnectTimeout(3000); 
                    // The read timeout applies to each read call, not to the whole download, so a
                    // slow multi-line reply can take longer than 3 seconds in total.
                    urlConnection.setReadTimeout(3000);
                    lineNum = 3;
                    urlConnection.connect();
                    lineNum = 4;

                    int statusCode = urlConnection.getResponseCode();
                    statusCode_str = statusCode;

                    lineNum = 5;
                    // Only 200 reads the body. Other 2xx and 3xx codes match no branch and leave
                    // sb empty, so the task returns "".
                    if (statusCode == 200) {
                        InputStream receiveStream = urlConnection.getInputStream();  
                        InputStreamReader streamReader = new InputStreamReader(receiveStream);  
                        BufferedReader load = new BufferedReader(streamReader);  
                        String lines = "";  
                        while ((lines = load.readLine()) != null) {  
                            // readLine strips line terminators, so the lines are joined without
                            // newlines. JSON spread over several lines still parses.
                            sb.append(lines);  
                        }
                    } 
                    else if (statusCode >= 400 && statusCode < 500) {
                        //httpStatusCode == 4XX	 
                        DeviceInfo mDeviceInfo;
                        mDeviceInfo = new DeviceInfo();

                        //Connect to DSP error.
                        int errorType = 4; // 4、HTTP 4xx Error
                        String errorTypeUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + errorType);
                        // A 404 reply, for example, produces errorType=4&statusCode=404.
                        String statusCode_url = errorTypeUrl + "&statusCode=" + statusCode;
                        // Called on the background thread, unlike the callbacks made from
                        // onPostExecute.
                        if (mAdManageListener != null) mAdManageListener.getOnRequestErrorURL(statusCode_url);
                    } else if (statusCode >= 500) {
                        //httpStatusCode == 5XX
                        DeviceInfo mDeviceInfo;
                        mDeviceInfo = new DeviceInfo();

                        int errorType = 5; // 5、HTTP 5xx Error
                        String errorTypeUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + errorType);
                        String statusCode_url = errorTypeUrl + "&statusCode=" + statusCode;
                        if (mAdManageListener != null) mAdManageListener.getOnRequestErrorURL(statusCode_url);
                    }

                }

            } 

            //當ssl連線發生問題時出現
            catch(SSLHandshakeException t) {


                // Every catch replaces sb with a marker: "error" if nothing was read yet, or
                // "error1" if part of the body had been read, which is discarded. The marker is
                // sent as the catch parameter.
                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    t.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    // The stack trace is uploaded before the listener is told, and both happen on
                    // the worker thread.
                    setSendException(zoneId, adID,exception,"SSLHandshake");



                    // Every caught exception uses errorType 6. The exception parameter tells the
                    // cases apart.
                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=SSLHandshake";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            //http client非預期的 error
            catch ( IllegalStateException e) {

                // IllegalStateException and SecurityException extend RuntimeException, so Java
                // requires their catches to come before the RuntimeException catch.
                try {

                    e.printStackTrace();
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }
                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    e.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"IllegalState");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=IllegalState";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            catch (SocketTimeoutException ste) {

                // SocketTimeoutException, ProtocolException, HttpRetryException and
                // SSLHandshakeException are all IOExceptions, so their catches must precede the
                // IOException catch. A connect or read exceeding 3000 ms lands here.
                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    ste.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"SocketTimeout");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=SocketTimeout";

                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            //請求DSP但發生安全性相關的問題	

            catch (SecurityException se) {

                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    se.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"Security");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=Security";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }

            }
            //當Cleint回傳不支持此HTTP協定		
            catch (ProtocolException pre) {



                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }
                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    pre.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"Protocol");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=Protocol";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }
            }
            //在當HTTP Post方法，但資料無法重複發送之時，會拋出此例外。如來源為InputStream才可能出現這個例外
            catch (HttpRetryException hre) {



                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    hre.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"HttpRetry");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=HttpRetry";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }



            }
            //Cleint Runtime Exceptionerror
            catch(RuntimeException  re) {


                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    re.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"Runtime");

                    // Catches any RuntimeException not matched by the more specific catches above.
                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=Runtime";

                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }


            }


            //發送Http requests 但發生Error
            catch(IOException e) {

                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    e.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"IO");

                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    // Only this path, labelled "IO", returns "end" below. The other catches fall
                    // through and return their marker string.
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=IO";


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }
                // The outer finally still runs on this return, so the connection is disconnected
                // again.
                return "end";

            }
            //Other Unknown Exceptions error
            catch(Exception ex) {

                try {
                    if (sb.length() == 0) {
                        sb.append("error");
                    } else {
                        sb.setLength(0);
                        sb.append("error1");
                    }
                    // Here the error URL is built before the ids are normalised. The ids are not
                    // part of that URL, so the order does not affect it.
                    String url = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "" + 6);
                    url = url + "&statusCode=" + statusCode_str + "&catch=" + sb.toString() + "&lineNum=" + lineNum + "&exception=Exception";

                    if (zoneId.length() < 1) zoneId = "0";
                    if (adID.length() < 1) adID = "0";
                    final Writer result = new CharArrayWriter();
                    final PrintWriter printWriter = new PrintWriter(result);
                    ex.printStackTrace(printWriter);
                    printWriter.close();

                    String exception = result.toString();
                    setSendException(zoneId, adID,exception,"Exception");


                    if (mAdManageListener != null){
                        mAdManageListener.getOnRequestErrorURL(url);
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }


            } finally {
                // Runs on every exit, including the early "end" return.
                if (urlConnection != null)
                    urlConnection.disconnect(); 
            }        
            // The body on a 200 reply, "" for other statuses or an empty URL, or the catch marker
            // after any exception except an IOException handled by the IO catch.
            return sb.toString();
        }

        /**
         * Same helper as in feebackURL: a throwaway AdManage supplies the instance method, and the
         * ids passed in label the report.
         */
        public void setSendException(String zoneId,String adid,String ex, String exceptionName){
            AdManage m = new AdManage();
            m.sendException(zoneId,adid,ex,exceptionName);
        }

    }


}
