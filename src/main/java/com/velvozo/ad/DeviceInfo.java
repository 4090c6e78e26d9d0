/*
 * Collects device, network, location and carrier details for an ad request and formats each one as
 * a "key=value" text fragment. getConnectionPara is the main entry: it fills a DeviceDo step by
 * step, calling getBrandId and getTcnSt to turn the brand and operator name into short codes. Most
 * steps run in their own try block, so a failed lookup only swaps in a fallback value for that
 * field. getNetWork is a separate lookup that returns the name of a connected network type.
 */
package com.velvozo.ad;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;

public class DeviceInfo {
	/**
	 * Holder filled by getConnectionPara; the string fields get ready-made fragments such as
	 * "w=1080", while lat and lng start as a bare "0".
	 */
	public class DeviceDo {
		public String lat = String.valueOf("0");// 緯度
		public String lng = String.valueOf("0");// 經度
		public String anID;// 裝置ID
		public String osID;// 手機OS代號
		public String appID;// 廠商APP
		public String deviceID;// 硬體
		public String ipsID;// 電信
		public String net;// 網路類型
		public String versionNum;// 版本序號
		public String deviceBrand;// 手機品牌
		public String adID;// 廣告ID
		public Boolean isNetWork;// 是否有網路
		public Boolean isNetWork1;// 是否有網路
		public String screenWidth;// 螢幕寬
		public String screenHigh;// 螢幕高
		public String nt;// 網路類型
		public String dip;// 螢幕密度
		public String strTcn;// 電信商
		public String osVer;// 手機OS Version
	}

	/**
	 * Uppercases Build.BRAND and matches it exactly against a fixed list, so "samsung" becomes
	 * "SAMSUNG" and returns "3"; any brand not listed returns "0".
	 */
	public String getBrandId() {
		String brandId = Build.BRAND.toUpperCase();
		String BrandSet = "0";
		if (brandId.equals("HTC")) {
			BrandSet = "2";
		} else if (brandId.equals("SAMSUNG")) {
			BrandSet = "3";
		} else if (brandId.equals("SONY")) {
			BrandSet = "4";
		} else if (brandId.equals("ASUS")) {
			BrandSet = "5";
		} else if (brandId.equals("LG")) {
			BrandSet = "6";
		} else if (brandId.equals("HUAWEI")) {
			BrandSet = "7";
		} else if (brandId.equals("MI")) {
			BrandSet = "8";
		} else if (brandId.equals("INFOCUS")) {
			BrandSet = "9";
		} else if (brandId.equals("OPPO")) {
			BrandSet = "10";
		} else if(brandId.equals("NOKIA")){
			BrandSet = "11";
		}else if(brandId.equals("MOTOROLA")){
			BrandSet = "12";
		}else if(brandId.equals("NEXUS")){
			BrandSet = "13";
		}
		return BrandSet;
	}

	/**
	 * Each step writes one field; the location, device ID, network, carrier and OS steps fall back
	 * to "0" on failure, but the screen and density lookups are outside any try block, so their
	 * exceptions reach the caller.
	 */
	public DeviceDo getConnectionPara(Context context) {
		DeviceDo d = new DeviceDo();
		try {
			// 取得 LocationManager 的例項
			LocationManager locationManager_C = (LocationManager)
					context.getSystemService(Context.LOCATION_SERVICE);
			// 取得 Location Provider
			List locationProviders_C = locationManager_C.getAllProviders();
			// An enabled provider with a last known location sets lat and lng and stops the loop;
			// an enabled provider without one writes lat=0 and the loop continues. If no provider
			// is enabled, lat and lng keep their bare "0" defaults with no "lat=" prefix.
			for (Iterator iterator_C = locationProviders_C.iterator(); iterator_C
					.hasNext(); ) {
				String provider_C = (String) iterator_C.next();
				// 確認 Location Provider 是否有啟用
				if (locationManager_C.isProviderEnabled(provider_C)) {
					// 取得地理資訊
					Location location_C = locationManager_C.getLastKnownLocation(provider_C);
					if (location_C != null) {
						if (String.valueOf(location_C.getLatitude()) != null && String.valueOf(location_C.getLongitude()) != null) {
							d.lat = String.format("lat=%s", location_C.getLatitude());
							d.lng = String.format("lng=%s", location_C.getLongitude());
							break;
						} else {
							d.lat = String.format("lat=%s", 0);
							d.lng = String.format("lng=%s", 0);
						}
					} else {
						d.lat = String.format("lat=%s", 0);
						d.lng = String.format("lng=%s", 0);
					}
				}
			}

		} catch (Exception e) {
			// Reached, for example, when getLastKnownLocation throws SecurityException because
			// location permission is not granted.
			d.lat = String.format("lat=%s", 0);
			d.lng = String.format("lng=%s", 0);
		}

		// 取得通訊代碼
		try {
			TelephonyManager tmAD = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission getDeviceId throws SecurityException, which the catch
			// turns into anid=0.
			if (tmAD.getDeviceId() != null) {
				d.anID = String.format("anid=%s", tmAD.getDeviceId());
			} else {
				d.anID = String.format("anid=%s", 0);
			}
		} catch (Exception e) {
			d.anID = String.format("anid=%s", 0);
		}
		// 取得網路狀態
		try {
			ConnectivityManager connManager_N = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getNetworkInfo can return null when the device lacks that network type; the
			// resulting NullPointerException is caught, giving n=3 and leaving isNetWork null.
			NetworkInfo.State NETWORK3 = connManager_N.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
			NetworkInfo.State NETWORK1 = connManager_N.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();

			// Mobile is checked first, so mobile plus Wi-Fi gives n=3. Only Wi-Fi alone gives n=2,
			// and no connection also gives n=3.
			if (NETWORK3 == NetworkInfo.State.CONNECTED || NETWORK3 == NetworkInfo.State.CONNECTING) {
				d.net = String.format("n=%s", "3");
			} else if (NETWORK1 == NetworkInfo.State.CONNECTED || NETWORK1 == NetworkInfo.State.CONNECTING) {
				d.net = String.format("n=%s", "2");
			} else {
				d.net = String.format("n=%s", "3");
			}

			NetworkInfo activeNetInfo = connManager_N.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				d.isNetWork = true;
			} else {
				d.isNetWork = false;
			}
		} catch (Exception e) {
			d.net = String.format("n=%s", "3");
		}

		// 回應廠商投放APP
		if (context.getPackageName() != null) {
			d.appID = String.format("appid=%s", context.getPackageName());
		} else {
			d.appID = String.format("appid=%s", "0");
		}

		// Fixed codes sent with every request.
		d.osID = String.format("o=%s", "6");// 平台別
		d.deviceID = String.format("d=%s", "2");// 硬體
		// 電信商
		try {
			TelephonyManager t = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getSimOperator gives the SIM's numeric operator code, which is sent unchanged.
			String simOperatorName = t.getSimOperator();
			if (simOperatorName != null) {
				d.ipsID = String.format("i=%s", simOperatorName);
			} else {
				d.ipsID = String.format("i=%s", "");
			}
		} catch (Exception e) {
			d.ipsID = String.format("i=%s", "");
		}

		d.versionNum = String.format("v=%s", "2.0.6");// 版本號

		// 品牌
		String str_brand = getBrandId();
		if (str_brand != null) {
			d.deviceBrand = String.format("dn=%s", str_brand);
		} else {
			d.deviceBrand = String.format("dn=%s", 0);
		}

		// 螢幕寬 螢幕高
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		if (String.valueOf(dm.widthPixels) != null) {
			d.screenWidth = String.format("w=%s", dm.widthPixels);// 畫面寬
		} else {
			d.screenWidth = String.format("w=%s", 0);
		}

		if (String.valueOf(dm.heightPixels) != null) {
			d.screenHigh = String.format("h=%s", dm.heightPixels);// 畫面高
		} else {
			d.screenHigh = String.format("h=%s", 0);
		}

		// densityDpi is an int, so 480 becomes dip=480.
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		String str_dip = String.valueOf(display.densityDpi);
		if (str_dip != null) {
			d.dip = String.format("dip=%s", str_dip);
		} else {
			d.dip = String.format("dip=%s", 0);
		}

		try {
			TelephonyManager Twm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			String TStr = getTcnSt(Twm);
			if (TStr != null) {
				// %S uppercases the text; the codes from getTcnSt are already uppercase, so "CHT"
				// is sent as tcn=CHT.
				d.strTcn = String.format("tcn=%S", TStr);
			} else {
				d.strTcn = String.format("tcn=%s", 0);
			}
		} catch (Exception e) {
			d.strTcn = String.format("tcn=%s", 0);
		}

		try {
			// For example, RELEASE "9" gives osVer=9.
			String os = Build.VERSION.RELEASE;
			if (os != null) {
				d.osVer = String.format("osVer=%s", os);
			} else {
				d.osVer = String.format("osVer=%s", 0);
			}
		} catch (Exception e) {
			d.osVer = String.format("osVer=%s", 0);
		}

		return d;

	}

	/**
	 * Matches the network operator display name exactly; two different names both map to "TCC",
	 * and any unmatched name, including an empty one, returns "0".
	 */
	public String getTcnSt(TelephonyManager Twm) {
		String s = "0";
		String operatorName = Twm.getNetworkOperatorName();
		if (operatorName.equals("遠傳電信")) {
			s = "FET";
		} else if (operatorName.equals("TW Mobile")) {
			s = "TCC";
		} else if (operatorName.equals("中華電信")) {
			s = "CHT";
		} else if (operatorName.equals("亞太電信")) {
			s = "APBW";
		} else if (operatorName.equals("威寶電信")) {
			s = "VIBO";
		} else if (operatorName.equals("台灣大哥大")) {
			s = "TCC";
		}
		return s;
	}
	
	/**
	 * Because the loop overwrites netWorkName, the last CONNECTED network in the list wins; with
	 * none connected it returns "". Any exception, such as a null NetworkInfo for a network,
	 * returns "wifi" instead.
	 */
	public String getNetWork(Context context) {
		String netWorkName = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// API 21 and above lists networks with getAllNetworks; older versions use
			// getAllNetworkInfo and skip a null ConnectivityManager or array.
			if (Build.VERSION.SDK_INT >= 21) {//android 5.0
				Network[] networks = cm.getAllNetworks();
				for (Network network : networks) {
					NetworkInfo networkInfo = cm.getNetworkInfo(network);
					if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						netWorkName = networkInfo.getTypeName();//wifi或手機網路
					}
				}
			} else {
				if (cm != null) {
					NetworkInfo[] networks = cm.getAllNetworkInfo();
					if (networks != null) {
						for (NetworkInfo networkInfo : networks) {
							if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
								netWorkName = networkInfo.getTypeName();
							}
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			netWorkName = "wifi";
		}
		return netWorkName;
	}

}
