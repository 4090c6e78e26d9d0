/*
 * Passes an ad click from one app to the installed app through the clipboard. writeClipboard
 * stores the package, the current time, an id and a URL template joined by "!", and
 * matchDownloadData reads that text back in the installed app. A match needs the first part to
 * equal this app's package name and the click time to be under 30 days old. The clip is then
 * overwritten, and feedBackAppTrack fills the template with the id, the Android release and the
 * device id and sends it through WebServiceConnect. Both clipboard methods do nothing below API
 * 11.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * 用來檢查廣告追蹤碼
 *
 */
@SuppressLint("NewApi")
public class AdCheck{	
	private Context mContext;
	/**
	 * 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, which is past the int range, so
	 * the product starts from the long 30L.
	 */
	final static long DAYs_MILLIS =  30L * 24 * 60 * 60 * 1000;
	/** 回傳網址只能是廣告伺服器自己的網域 */
	final static String TRACK_DOMAIN = ".adserver.example";
	
	public AdCheck(Context ctx){
		mContext = ctx;
	}	

	/**
	 * 回傳身分資料
	 * @param p
	 * @param urlt
	 */
	private void feedBackAppTrack(String p,String urlt){
		String androidsdk = android.os.Build.VERSION.RELEASE;
		String imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		
		// The template comes from the clipboard, which any app can write: a malformed one, or one
		// that is not an https address of the ad server, sends nothing.
		String url;
		try {
			url = MessageFormat.format(urlt,p,androidsdk,imei);
		} catch (IllegalArgumentException e) {
			return;
		}
		Uri track = Uri.parse(url);
		// The suffix check accepts "t.adserver.example" but not "adserver.example" alone, and not
		// "xadserver.example".
		if (!"https".equals(track.getScheme()) || track.getHost() == null || !track.getHost().endsWith(TRACK_DOMAIN)) {
			return;
		}
		// The filled template is the whole request, and the parameter list is left empty.
		WebServiceConnect wc=new WebServiceConnect(mContext, null);
		WebServiceDO.WebServiceFuncDO wsfdo;		
		wsfdo=new WebServiceDO().new WebServiceFuncDO();
		wsfdo.FuncName="apptrack";
		wsfdo.ParserType = WebServiceDO.ParserType.ParserFeeBack;
		wsfdo.WebServiceUrl= url;
		wsfdo.lstParams=new ArrayList<>();		
		wc.execute(wsfdo);
	}
	
	/**
	 * 檢查廣告追蹤碼，並比對下載的APP
	 * @return 
	 */
	@SuppressLint("NewApi")
	public boolean  matchDownloadData(){
		if(Build.VERSION.SDK_INT >= 11){		
			ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
			if (clipboard.getPrimaryClip()!=null) {
				for(int i=0;i<clipboard.getPrimaryClip().getItemCount();i++ ){
					// A clip that is not text (a URI or an intent) has no text to check.
					CharSequence clipText = clipboard.getPrimaryClip().getItemAt(i).getText();
					String codedoublemax = clipText == null ? null : clipText.toString();
					// package!click time!id!tracking URL: all four parts are read below.
					if(codedoublemax!=null && codedoublemax.indexOf("!")>0 && codedoublemax.split("!").length>3){
						String[] tempCoded = codedoublemax.split("!");
						String packagename = tempCoded[0]; 		//AppPage
						// A package mismatch returns false at once, so later clip items are never
						// examined.
						if(packagename==null || packagename.equals("") || !mContext.getApplicationInfo().packageName.equals(packagename)){
							return false;
						}
						Date dateCode;
						try {
							dateCode = new Date(Long.parseLong(tempCoded[1]));			//click time
						} catch (NumberFormatException e) {
							// A non-numeric click time skips only this item and moves to the next
							// one.
							continue;
						}
						Date installTime = new Date();
						// A click time in the future gives a negative interval, which also counts
						// as recent.
						long interval = installTime.getTime()-dateCode.getTime();				
						if(interval<DAYs_MILLIS){
							// Emptying the clip before reporting means a second call finds no "!"
							// and returns false, so an install is reported once.
							clipboard.setPrimaryClip(ClipData.newPlainText("AdClip", ""));		
							feedBackAppTrack(tempCoded[2],tempCoded[3]);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 
	 * 寫入資料至剪貼簿
	 * @param p 	app package name or page id
	 * @param s		id
	 * @param u		trackingURL
	 */
	@SuppressLint("NewApi")
	public void writeClipboard(String p,String s,String u) {
		if(Build.VERSION.SDK_INT >= 11){		
			// For example "com.a!<millis>!7!<url>". u must not contain "!", because
			// matchDownloadData reads only the fourth part as the URL.
			ClipData clip = ClipData.newPlainText("AdClip",  p+"!"+ String.valueOf(new Date().getTime())+"!"+s+"!"+u);
			ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clip);
		}
	}	
}
