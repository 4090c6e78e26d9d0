package com.velvozo.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one POST per execution and returns a Message. It has what 1 with the parsed result or the
 * raw body, and what 0 when there is no response, an error status or a body that does not parse.
 */
public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {
    private String JSON_RETURN_DATA = "JSON's Data";
    /**
     * Static, so it holds the last response body from any instance.
     */
    public static String jsonValue;
    private Context context;
    private Handler handler;
    private boolean isConnect = false;

    /**
     * Leaves context and handler null and isConnect false, so doInBackground sends nothing and
     * returns an empty Message.
     */
    public WebServiceConnect() {
    }

    public WebServiceConnect(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // Connectivity is checked once here, not when the task executes.
        this.isConnect = checkNetworkStatus();
    }

    private boolean checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * If jsonText is not valid JSON, json stays null and the next line throws. doInBackground's
     * outer catch then returns what 0.
     */
    private WebServiceDO.ResultDO parserAd(String jsonText) {
        WebServiceDO wadao = new WebServiceDO();
        WebServiceDO.ResultDO rdo = wadao.new ResultDO();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rdo.result = json.optString("result");//取得result
        rdo.error_msg = json.optString("error_msg");//取得error_msg
        rdo.p = json.optString("p");//取得p

        //先取得item的JSONObject
        JSONObject itemJson = json.optJSONObject("item");//取得item
        if (itemJson == null) {
            Log.d("23345", "123");
        } else {
            //再從item取得banner相關欄位
            WebServiceDO wadao2 = new WebServiceDO();
            rdo.item = wadao2.new ItemDO();
            rdo.item.bannerUrlType = itemJson.optString("bannerUrlType");//取得bannerUrlType
            rdo.item.bannerUrl = itemJson.optString("bannerUrl");//取得bannerUrl
            rdo.item.mediaType = itemJson.optString("mediaType");//取得mediaType
            rdo.item.impTarck = itemJson.optString("impTarck");//取得impTarck
            rdo.item.icon = itemJson.optString("icon");//取得icon
            rdo.item.iconDisplay = itemJson.optString("iconDisplay");//取得iconDisplay
            rdo.item.iconUrl = itemJson.optString("iconUrl");//取得iconUrl
            rdo.item.bannerType = itemJson.optInt("bannerType");//取得bannerType
            // Type 6 carries a JSON object in bannerContent, and its topUrl replaces bannerUrl.
            // Type 8 keeps bannerContent as text, type 9 reads native fields, and any other type
            // treats it as an image address.
            if (rdo.item.bannerType== 6){
                JSONObject itJson1 = itemJson.optJSONObject("bannerContent");
                // A missing bannerContent object reads as an empty one, so its fields are "".
                if (itJson1 == null) itJson1 = new JSONObject();
                rdo.item.bannerImage=itJson1.optString("background");
                rdo.item.videoUrl=itJson1.optString("video");
                rdo.item.leftImage=itJson1.optString("lBtnImg");
                rdo.item.rightImage=itJson1.optString("rBtnImg");
                rdo.item.leftUrl=itJson1.optString("lBtnUrl");
                rdo.item.rightUrl=itJson1.optString("rBtnUrl");
                rdo.item.topUrl=itJson1.optString("topUrl");
                rdo.item.vTrack=itJson1.optString("vTrack");
                rdo.item.bannerUrl=rdo.item.topUrl;

            }else if (rdo.item.bannerType == 8) {
                rdo.item.bannerFBContent = itemJson.optString("bannerContent");//取得bannerContent文字
            } else if (rdo.item.bannerType == 9) {
                JSONObject itJson2 = itemJson.optJSONObject("bannerContent");
                if (itJson2 == null) itJson2 = new JSONObject();
                rdo.item.tilte = itJson2.optString("title");//取得title
                rdo.item.body = itJson2.optString("content");//取得content
                rdo.item.advertiser = itJson2.optString("advertiser");
                rdo.item.buttonText = itJson2.optString("button_text");
                rdo.item.imagURL = itJson2.optString("image");

            } else {
                rdo.item.bannerImage = itemJson.optString("bannerContent");//取得bannerContent圖片網址
            }
            rdo.item.hasTrack = itemJson.optString("hasTrack");//取得hasTrack
            rdo.item.trackUrl = itemJson.optString("trackUrl");//取得trackUrl
            rdo.item.hasAction = "0";
            rdo.item.p = itemJson.optString("P");//取得p
            // bannerCode is the part of P before the first colon. A P without a colon is its own
            // bannerCode.
            rdo.item.bannerCode = rdo.item.p.split(":", 2)[0];
        }//end item!=null
        return rdo;
    }


    //執行背景工作
    @Override
    protected Message doInBackground(WebServiceDO.WebServiceFuncDO... params) {
        Message msg = new Message();
        try {
            String response = null;
            //檢查網路
            if (isConnect) {
                try {
                    //webservice line
                    HttpPost post = new HttpPost(params[0].WebServiceUrl + params[0].FuncName);
                    post.setEntity(new UrlEncodedFormEntity(params[0].lstParams, HTTP.UTF_8));

                    if (handler != null) {
                        // what 1 tells the caller the request is about to start.
                        handler.sendEmptyMessage(1);
                    }
                    HttpParams httpParams = new BasicHttpParams();
                    // 10 000 ms each for the connection and for socket reads.
                    int connectionTimeoutInMs = 10 * 1000;
                    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeoutInMs);
                    int socketTimeoutInMs = 10 * 1000;
                    HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutInMs);

                    HttpClient httpclient = new DefaultHttpClient(httpParams);
                    try {
                        BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(post);
                        // Only a 200 body is used; an error page counts as no response.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 回應代碼
                            response = EntityUtils.toString(httpResponse.getEntity());
                        }
                    } finally {
                        // Each execution has its own client, so its connections are closed here.
                        httpclient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//end 檢查網路


            if (response != null) {
                Log.d("Response", response);
                jsonValue = response;
                if (params[0].ParserType == WebServiceDO.ParserType.ParserAd) {
                    msg.what = 1;
                    msg.obj = parserAd(response);
                } else if (params[0].ParserType == WebServiceDO.ParserType.ParserFeeBack) {
                    msg.what = 1;
                    msg.obj = response;
                }
            }//end response
        } catch (Exception ex) {
            Log.d("AdSdk AD", ex.getMessage());
            // A body that does not parse is reported as no response, never as a null message.
            msg = new Message();
        }
        return msg;
    }//end doInBackground


    //背景工作執行結束後
    @Override
    protected void onPostExecute(Message msg) {
        super.onPostExecute(msg);
        if (handler != null) {
            // dispatchMessage handles the message at once on this thread instead of queueing it.
            handler.dispatchMessage(msg);
        }
    }//end onPostExecute
}
