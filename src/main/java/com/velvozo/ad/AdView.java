/*
 * Shows one ad inside this RelativeLayout. getAd stores the zone and dp size, and getWebAd reads
 * the advertising ID off the main thread. requestAd then queries the ad server with device
 * parameters, and setAd parses the reply and, by bannerType, starts a status check or image
 * download whose result reaches the listener as OnAdViewLoadSuccess or OnAdViewLoadFail. After
 * success, show builds the view for the type, and setBannerAd adds it with a corner icon and fires
 * impression, active-view, DMP and third-party tracking. Taps go through onClickAd, which opens
 * the link and sends click tracking. The fields rdo, Andid, Zone, bitmapList and adGifImageUrl
 * carry state between these asynchronous steps, and an optional Handler loop repeats requestAd.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 產生廣告畫面的class
 * <p>
 *
 * @see AdView#AdView(Context, AttributeSet)
 * @see AdView#getAd(int, AdSize)
 * @see AdView#getAd(int, AdSize, boolean)
 * @see AdView#setOnAdViewLoaded(AdViewListener)
 */
@SuppressLint("NewApi")
public class AdView extends RelativeLayout {

	/** switch debug info for reading */
	public boolean outputDebugInfo = DEVELOPER_MODE;
	/** debug mode */
	public static final boolean DEVELOPER_MODE = false;
	/** Log use tag */
	private static final String TAG = "AdNetworkAd";
	/** Line app package name */
	private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
	/** Line app class name */
	private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	/** googel map app url */
	private final String GOOGLE_MAP_URL = "geo:0,0?q=";
	/** Ad Width */
	private int Width = LayoutParams.WRAP_CONTENT;
	/** Ad Height */
	private int Height = LayoutParams.WRAP_CONTENT;

	/** refresh ad time, default is 0(not use) */
	private int RefreshAdTime = 0;
	/** set parent width */
	private int ParentWidth = 0;
	/** refresh use handler */
	private Handler refreshAdHandler = new Handler();
	/** click trace array list */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();
	/** ad json result */
	private WebServiceDO.ResultDO rdo;
	/** banner image type ,store byte data */
	private List<Bitmap> bitmapList;
	/** image button for action */
	private ImageButton imageButton;
	/** runnable for refreshing ad */
	private Runnable refreshAdRunnable;
	/** Ad Gif image url */
	private String adGifImageUrl;
	/** Ad id */
	private String Andid;
	/** zone id */
	private int Zone;
	/** part of RQ */
	private int firstNum = 0, midNum = 0, thirdNum = 0;
	/** start num */
	private int startNum = 0;
	/** part to active view */
	private int activeViewNum = 0;

	/** listener use in outside activity */
	private AdViewListener mAdViewListener;

	/** mute use */
	AudioManager mAlramMAnager;
	/** mute use */
	int currentVolume;
	/** mute use */
	boolean running = false;
	/** ad width */
	private int ad_W;
	/** ad Height */
	private int ad_H;
	/** use video obj */
	private AdVideoView adVideoView;
	/**
	 * Holds the latest download or status-check task started by setAd or setVideo2Image; a newer
	 * task overwrites it.
	 */
	private AsyncTask mMyTask;
	private boolean isUseMute = true;

	/**
	 * {@link AdView#AdView(Context, AttributeSet)}
	 */
	public AdView(Context context) {
		super(context);
	}

	/**
	 * {@link AdView#AdView(Context, AttributeSet)}
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	/**
	 * <p>
	 * 建構子
	 * </p>
	 *
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * <p>
	 * 產生gif廣告的view
	 * </p>
	 *
	 * @param str
	 * @return View
	 */
	private View buildTypeGifView(String str) {

		// The view is returned before any bytes arrive: GifDataDownloader fetches the GIF off the
		// main thread, and its onPostExecute runs on the UI thread to hand the bytes to the view
		// and start the animation.
		final GifImageView gifImageView = new GifImageView(getContext());

		// Each decoded frame is passed through unchanged.
		gifImageView.setOnFrameAvailable(new GifImageView.OnFrameAvailable() {

			@Override
			public Bitmap onFrameAvailable(Bitmap bitmap) {
				return bitmap;
			}
		});

		gifImageView.setOnAnimationStop(new GifImageView.OnAnimationStop() {

			@Override
			public void onAnimationStop() {

			}
		});

		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(str);

		// Id 1 lets setBannerAd align the corner icon to this view with ALIGN_RIGHT and
		// ALIGN_BOTTOM. Every builder in this class uses the same id.
		gifImageView.setId(1);
		gifImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap opens bannerUrl only when bannerUrlType is exactly "2". A null or any
				// other value makes the tap do nothing.
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.bannerUrl);
				}
			}
		});

		// FIT_XY stretches the image to the pixel size given by setBannerAd without keeping its
		// aspect ratio.
		gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return gifImageView;
	}

	/**
	 * <p>
	 * 產生一般banner廣告的view
	 * </p>
	 *
	 * @param bmp
	 */
	private View buildTypeImageView(Bitmap bmp) {

		// bmp is bitmapList.get(0), the first bitmap stored by DownloadTask.onPostExecute.
		final ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bmp);
		iv.setId(1);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.bannerUrl);
				}
			}
		});

		iv.setScaleType(ImageView.ScaleType.FIT_XY);

		return iv;
	}

	/**
	 * <p>
	 * 產生html/iframe廣告的view
	 * </p>
	 *
	 * @param Item
	 * @return View
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private View buildTypeWebView(final WebServiceDO.ItemDO Item) {
		// A transparent background and no scrollbars let the page sit flush inside the ad box.
		// JavaScript and DOM storage are on for the ad markup.
		final WebView wv = new WebView(getContext());
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);

		// 顯示縮放controler
		wv.getSettings().setDisplayZoomControls(false);

		// 開發模式時可debug
		WebView.setWebContentsDebuggingEnabled(DEVELOPER_MODE);

		// Wide viewport plus overview mode scales the page so its full width fits the view.
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		// Every navigation is intercepted and true is returned, so the WebView itself never loads
		// a new page. For type 3 a clickMarco of "0" opens the URL the page tried to load, and any
		// other value opens bannerUrl. For type 7 navigations are swallowed here, and taps are
		// handled by the overlay that setBannerAd adds.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (Item.bannerType == 3) {

					// CLICKU 為0時 點到廣告可開啟
					if (AdView.this.rdo.item.clickMarco.equals("0")) {
						onClickAd(url);
					} else {
						onClickAd(Item.bannerUrl);
					}
				}

				return true;
			}
		});
		// For type 3, bannerImage is the HTML itself. For type 7 it is a URL placed in an iframe
		// of ad_W by ad_H CSS pixels, so a 320 by 100 ad gives width="320" height="100".
		if (Item.bannerType != 7) {
			// loadDataWithBaseURL takes the markup as it is, so a '%' or '#' in it stays.
			wv.loadDataWithBaseURL(null, Item.bannerImage, "text/html; charset=utf-8", "UTF-8", null);

		} else {

			// A null base URL is passed, so relative links inside the markup have no page to
			// resolve against.
			wv.loadDataWithBaseURL(null,
					"<html><head>"
							+ "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /> "
							+ " <style> body{ padding: 0; margin: 0; } </style>"
							+ "</head><body>"
							+ MessageFormat
									.format("<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>",
											ad_W, ad_H, Item.bannerImage)
							+ "</body></html>", "text/html; charset=utf-8",
					"UTF-8", null);

		}
		wv.setId(1);
		return wv;
	}

	/**
	 * <p>
	 * 產生圖文廣告的view
	 * </p>
	 *
	 * @param width
	 * @param height
	 * @param imageView
	 * @param titleView
	 * @param bodyView
	 * @param advertiserView
	 * @param buttonView
	 */
	private void setImageTextAd(int width, int height, View imageView,
			View titleView, View bodyView, View advertiserView, View buttonView) {
		// width and height are in pixels, the dp size times density. The white RelativeLayout is
		// added first, so it lies under everything else. The children are added to this AdView,
		// not to rl. Only the three ad_W/ad_H pairs below get a layout; any other size shows just
		// the background, the tap overlay and the icon.
		RelativeLayout.LayoutParams rlp = new LayoutParams(width, height);
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setBackgroundColor(Color.parseColor("#ffffff"));
		addView(rl, rlp);

		// For 300 by 250 at density 1, the image is 270 by 151 (270*9/16 = 151.875, truncated), 7
		// from the top and 15 from each side. i = 158 leaves 92 pixels below it: the title gets 18
		// (92*0.2) and the body 50 (92*0.55), with the body starting at i2 = 176.
		if (ad_W == 300 && ad_H == 250) {

			LayoutParams image_rlp = new LayoutParams((int) (width * 0.9),
					(int) (width * 0.9 * 9 / 16));
			int image_mt = (int) (height * 0.03);
			int image_ml = (width - (int) (width * 0.9)) / 2;
			int image_mr = (width - (int) (width * 0.9)) / 2;
			image_rlp.setMargins(image_ml, image_mt, image_mr, 0);
			addView(imageView, image_rlp);

			int i = image_mt + (int) (width * 0.9 * 9 / 16);

			LayoutParams title_rlp = new LayoutParams((int) (width * 0.9),
					(int) ((height - i) * 0.2));
			title_rlp.setMargins(image_ml, i, image_mr, 0);
			addView(titleView, title_rlp);

			int i2 = i + (int) ((height - i) * 0.2);

			LayoutParams body_rlp = new LayoutParams((int) (width * 0.9),
					(int) ((height - i) * 0.55));
			body_rlp.setMargins(image_ml, i2, image_mr, 0);
			addView(bodyView, body_rlp);

			// The advertiser label is a quarter of the image width and starts at height minus 6%
			// of width, the same row as the corner icon. At 300 by 250 that is y = 250 - 18 = 232.
			LayoutParams person_rlp = new LayoutParams(
					(int) (width * 0.9 * 0.25), (int) ((height - i) * 0.15));
			person_rlp.setMargins(image_ml, height - (int) (width * 0.06), 0, 0);
			addView(advertiserView, person_rlp);

			// The button is 94 wide (270*0.35) and 34 high (92*0.37), at x = 15 + 148 = 163 and y
			// = 250 - 18 - 12 = 220.
			LayoutParams buy_rlp = new LayoutParams(
					(int) (width * 0.9 * 0.35), (int) ((height - i) * 0.37));
			buy_rlp.setMargins(image_ml + (int) (width * 0.9 * 0.55),
					height - (int) (width * 0.06) - (int) (width * 0.04), 0, 0);
			addView(buttonView, buy_rlp);

		} else if (ad_W == 300 && ad_H == 100) {

			// For 300 by 100 the image is 80% of the height with a 16:9 shape, so at density 1 it
			// is 142 by 80, 10 from the top and 9 from the left. bodyView and buttonView are not
			// added in this layout or in the 320 by 100 one.
			LayoutParams image_rlp = new LayoutParams(
					(int) (height * 0.8 * 16 / 9), (int) (height * 0.8));
			int image_mt = (height - (int) (height * 0.8)) / 2;
			int image_ml = (int) (width * 0.03);

			image_rlp.setMargins(image_ml, image_mt, 0, 0);
			addView(imageView, image_rlp);

			// i is the image width, so the title starts just right of it. At 300 by 100 the title
			// is 300 - 142 - 9 = 149 wide, at x = 151.
			int i = (int) (height * 0.8 * 16 / 9);

			LayoutParams title_rlp = new LayoutParams(
					(int) (width - i - image_ml), (int) (height * 0.5));
			title_rlp.setMargins(image_ml + i, image_mt, 0, 0);
			addView(titleView, title_rlp);

			LayoutParams person_rlp = new LayoutParams(
					(int) (i * 0.4), (int) (height * 0.15));
			// The advertiser label sits 5% of the image width past the title's left edge, at y =
			// 80% of height. At 300 by 100 that is x = 7 + 9 + 142 = 158, y = 80.
			person_rlp.setMargins((int) (i * 0.05) + image_ml + i, (int) (height*0.8), 0, 0);
			addView(advertiserView, person_rlp);

		} else if (ad_W == 320 && ad_H == 100) {

			// For 320 by 100 the image is 85% of the height, 151 by 85 at density 1, with mt = 7
			// and ml = 9 (320*0.03 = 9.6, truncated). i2 equals mt and serves as the bottom
			// margin.
			LayoutParams image_rlp = new LayoutParams(
					(int) (height * 0.85 * 16 / 9), (int) (height * 0.85));
			int image_mt = (height - (int) (height * 0.85)) / 2;
			int image_ml = (int) (width * 0.03);
			int i2 = (height - (int) (height * 0.85)) / 2;

			image_rlp.setMargins(image_ml, image_mt, 0, i2);
			addView(imageView, image_rlp);

			int i = (int) (height * 0.85 * 16 / 9);

			LayoutParams title_rlp = new LayoutParams(
					(int) (width - i - image_ml), (int) (height * 0.5));
			title_rlp.setMargins(image_ml + i, image_mt, 0, 0);
			addView(titleView, title_rlp);

			LayoutParams person_rlp = new LayoutParams(
					(int) (i * 0.6), (int) (height * 0.15));
			// The label's top is the image height minus i2, 85 - 7 = 78 at density 1.
			person_rlp.setMargins((int) (i * 0.05) + image_ml + i, (int) (height * 0.85) - i2, 0, 0);
			addView(advertiserView, person_rlp);

		}
		// This transparent view covers the whole ad and is added after the content, so it is drawn
		// on top and takes taps anywhere in the area, including over the children added before it.
		RelativeLayout.LayoutParams pv_rlp2 = new LayoutParams(width, height);

		View view = new View(getContext());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.bannerUrl);
				}
			}
		});
		pv_rlp2.setMargins(0, 0, 0, 0);
		addView(view, pv_rlp2);

		// The icon is a square 6% of the width, at the bottom-right corner, added last so it lies
		// above the overlay. At 300 by 250 and density 1 it is 18 by 18 at (282, 232).
		RelativeLayout.LayoutParams pv_rlp3 = new LayoutParams(
				(int) (width * 0.06), (int) (width * 0.06));

		View view2 = getFactoryIcon(rdo.item, rl);
		pv_rlp3.setMargins(width - (int) (width * 0.06), height
				- (int) (width * 0.06), 0, 0);
		addView(view2, pv_rlp3);

	}

	/**
	 * <p>
	 * 產生影片廣告的view
	 * </p>
	 *
	 * @param width
	 * @param height
	 * @param imageView
	 * @param videoView
	 */
	private void setVideo2Ad(int width, int height, View imageView,
			VideoView videoView) {
		// The video takes the top 68% and the poster image the rest. At height 250, videoHeight is
		// 170 and the image is 80 high, starting at y = 170.
		RelativeLayout.LayoutParams rlp = new LayoutParams(width, height);
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setBackgroundColor(Color.parseColor("#ffffff"));
		addView(rl, rlp);

		int videoHeight = (int) (height * (0.68));

		RelativeLayout.LayoutParams pv_rlp = new LayoutParams(width,
				videoHeight);
		pv_rlp.setMargins(0, 0, 0, 0);
		addView(videoView, pv_rlp);

		// Playback of v_videoUrl starts as soon as the layout is built, not when the view becomes
		// visible.
		videoView.setVideoURI(Uri.parse(rdo.item.v_videoUrl));
		videoView.start();

		// adVideoView receives the VideoView and the ad result, and its setMutButton supplies the
		// mute control added below.
		adVideoView = new AdVideoView(getContext());

		adVideoView.setPlayVideoURL(videoView, rdo);

		RelativeLayout.LayoutParams pv_rlp2 = new LayoutParams(width,
				videoHeight);

		// The tap overlay covers only the video area. The image below gets its own click listener.
		View view = new View(getContext());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.bannerUrl);
				}
			}
		});
		pv_rlp2.setMargins(0, 0, 0, 0);
		addView(view, pv_rlp2);

		// The mute control is 100 by 100 raw pixels, not scaled by density.
		FrameLayout.LayoutParams pv_rlp3 = new FrameLayout.LayoutParams(100,
				100);
		pv_rlp3.gravity = Gravity.LEFT;
		adVideoView.setMutButton().setLayoutParams(pv_rlp3);
		addView(adVideoView.setMutButton(), pv_rlp3);

		RelativeLayout.LayoutParams pv_rlp4 = new LayoutParams(width, height
				- videoHeight);
		pv_rlp4.setMargins(0, videoHeight, 0, 0);
		addView(imageView, pv_rlp4);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.bannerUrl);
				}
			}
		});

		// The corner icon is placed as in setImageTextAd, 6% of width at the bottom-right, on top
		// of the image.
		RelativeLayout.LayoutParams pv_rlp5 = new LayoutParams(
				(int) (width * 0.06), (int) (width * 0.06));

		View view2 = getFactoryIcon(rdo.item, rl);
		pv_rlp5.setMargins(width - (int) (width * 0.06), height
				- (int) (width * 0.06), 0, 0);
		addView(view2, pv_rlp5);

	}

	/**
	 * <p>
	 * 送出DMP追蹤(1: impression, 其他: click)
	 * <p>
	 *
	 * @param request
	 */
	private void velvozoDMP_URL(int request) {

		// Builds one DMP tracking URL. A request of 1 sends the impression form (called from
		// setBannerAd), and any other value sends the click form (called with 2 from onClickAd).
		// rdo must be set, since rdo.item.p is read.
		final String adid = "&adid=";
		String str_adid = "";

		DeviceInfo deviceInfo = new DeviceInfo();

		// Colons in p become commas, so "a:b" is sent as "p=a,b".
		final String infoValue = "&p=" + rdo.item.p.replace(":", ",");

		str_adid = adid + Andid;

		String lat = deviceInfo.getConnectionPara(getContext()).lat;
		String lng = deviceInfo.getConnectionPara(getContext()).lng;

		// substring(4) drops the first four characters of each value, so a 9-character lat keeps
		// its last 5. If either value is null or shorter than 5 characters, gl is "0,0".
		String gl = "";
		// 緯度=ff.ffffff（字串1） 經度=fff.ffffff（字串2）
		// 需擷取 方式: lat取後(len-4)長度的字串與lng取後(len-4)長度的字串合併
		if ((lat != null) && (lng != null)) {

			if ((deviceInfo.getConnectionPara(getContext()).lat.length() >= 5)
					&& (deviceInfo.getConnectionPara(getContext()).lng.length() >= 5)) {

				gl = "&gl="
						+ deviceInfo
								.getConnectionPara(getContext()).lat.substring(
										4)
						+ ","
						+ deviceInfo
								.getConnectionPara(getContext()).lng.substring(
										4);

			} else {

				gl = "&gl=" + "0,0";

			}

		} else {
			gl = "&gl=" + "0,0";
		}

		final String os = "&os=Android";
		String str_os = "";

		str_os = os;

		// appID and strTcn are appended unchanged after a bare '&', so their own text supplies the
		// key and value.
		String tcnValue = deviceInfo.getConnectionPara(getContext()).appID;
		final String id = "&";
		String str_id = "";

		str_id = id + tcnValue;

		// The SDK version string also appears in setFeebackTrack type 5 and in nielsenParameter;
		// changing one copy leaves the others as they are.
		String sdkVer = "&sdk=2.0.6";

		final String brand = "&brand=";
		String str_brand = "";

		str_brand = brand + Build.BRAND;

		final String ver = "&release=";
		String str_ver = "";

		str_ver = ver + Build.VERSION.RELEASE;

		final String nt = "&nt=";
		String str_nt = "";

		String nt_value = deviceInfo.getNetWork(getContext());

		str_nt = nt + nt_value;

		final String tcn = "&";
		String str_tcn = "";

		str_tcn = tcn + deviceInfo.getConnectionPara(getContext()).strTcn;



		final String DMP_TYPE = "&DMP_TYPE=APP";
		String str_type = "";

		str_type = DMP_TYPE;


		// The field order is fixed: type, p, adid, gl, os, app id, sdk, brand, release, network,
		// tcn. The result is appended to a base URL that already carries a '?' query.
		String format = str_type + infoValue + str_adid + gl + str_os + str_id
				+ sdkVer + str_brand + str_ver + str_nt + str_tcn;

		switch (request) {
		case 1:
			final String pin = "https://cft.adserver.example/dmp/sdk?track_type=imp";

			String imp = pin + format;

			onTrackurl(imp);
			break;

		default:
			final String pin0 = "https://cft.adserver.example/dmp/sdk?track_type=click";

			String click = pin0 + format;

			onTrackurl(click);

			break;
		}

	}

	/**
	 * <p>
	 * 下載圖片並顯示在imageView
	 * <p>
	 *
	 * @param url
	 * @param imageView
	 */
	private void downloadAndDisplayImage(final String url,
			final ImageView imageView) {

		// loadImage blocks, so it runs in doInBackground. onPostExecute runs on the UI thread and
		// sets the bitmap only when it is non-null, so a failed download leaves the view blank.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap mIcon = null;
				if ((url.length() != 0) && (url.length() >= 1)) {
					mIcon = loadImage(url);
				}
				return mIcon;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		}.execute();
	}

	/**
	 * <p>
	 * 組出拉廣告用的連線參數
	 * <p>
	 *
	 * @return String
	 */
	private String getConnParameter(Context mContext) {
		// A null Andid is sent as adid=0.
		String adid = "";
		if (Andid == null) {
			adid = String.format("adid=%s", "0");
		} else {
			adid = String.format("adid=%s", Andid);
		}

		// Sixteen values, adid and fifteen from getConnectionPara, are joined with '&' in this
		// order and inserted as is. A null value would appear as the text "null", since
		// String.format prints null that way.
		DeviceInfo deviceInfo = new DeviceInfo();

		String lat = deviceInfo.getConnectionPara(mContext).lat;
		String lng = deviceInfo.getConnectionPara(mContext).lng;

		String anID = deviceInfo.getConnectionPara(mContext).anID;

		String net = deviceInfo.getConnectionPara(mContext).net;
		String appID = deviceInfo.getConnectionPara(mContext).appID;
		String osID = deviceInfo.getConnectionPara(mContext).osID;
		String deviceID = deviceInfo.getConnectionPara(mContext).deviceID;

		String ipsID = deviceInfo.getConnectionPara(mContext).ipsID;
		String versionNum = deviceInfo.getConnectionPara(mContext).versionNum;
		String deviceBrand = deviceInfo.getConnectionPara(mContext).deviceBrand;

		String screenW = deviceInfo.getConnectionPara(mContext).screenWidth;
		String screenH = deviceInfo.getConnectionPara(mContext).screenHigh;
		String dip = deviceInfo.getConnectionPara(mContext).dip;

		String strTcn = deviceInfo.getConnectionPara(mContext).strTcn;

		String osVer = deviceInfo.getConnectionPara(mContext).osVer;

		String format = String.format(
				"&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adid, lat,
				lng, anID, net, appID, osID, deviceID, ipsID, versionNum,
				deviceBrand, screenW, screenH, dip, strTcn, osVer);

		return format;
	}

	/**
	 * <p>
	 * 產生廠商icon的view
	 * <p>
	 *
	 * @param item
	 * @param parent
	 * @return
	 */
	private View getFactoryIcon(WebServiceDO.ItemDO item, View parent) {

		// The icon image is set only when iconDisplay is "1". An empty icon URL uses the bundled
		// AdImage.mfLogo() bitmap; otherwise the URL is downloaded. With any other iconDisplay
		// value the returned ImageView has no image but is still added and still clickable.
		final ImageView imageView = new ImageView(getContext());

		if (item.iconDisplay.equals("1")) {

			if (item.icon.equals("")) {
				loadBitmapFromSrc(imageView, AdImage.mfLogo());
			} else {
				downloadAndDisplayImage(item.icon, imageView);
			}
		}

		// A tap opens a fixed web address in a new task. Failures are not rethrown: the stack
		// trace is written into a string and reported through AdManage.sendException with the
		// zone, the ad ID and an exception label.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.adnetwork.example"));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(i);

				} catch (ActivityNotFoundException e) {

					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter caw = new CharArrayWriter();
					PrintWriter pw = new PrintWriter(caw);
					e.printStackTrace(pw);
					pw.close();
					String stackTrace = caw.toString();

					adManage.sendException(String.valueOf(Zone), Andid,
							stackTrace, "ActivityNotFoundException");

				} catch (Exception e) {
					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter caw = new CharArrayWriter();
					PrintWriter pw = new PrintWriter(caw);
					e.printStackTrace(pw);
					pw.close();
					String stackTrace = caw.toString();
					adManage.sendException(String.valueOf(Zone),
							Andid, stackTrace, "Exception");

				}

			}
		});

		return imageView;
	}

	/**
	 * <p>
	 * 從raw資源載入圖片
	 * <p>
	 *
	 */
	private void loadActionBitmapFromSrc(ImageView imageView, int resId) {

		// Decoding runs on the calling thread. If the stream cannot be decoded, decodeStream
		// returns null and the image is cleared.
		Bitmap map = BitmapFactory.decodeStream(this.getResources()
				.openRawResource(resId));

		imageView.setImageBitmap(map);
	}

	/**
	 * <p>
	 * 將圖片設定到imageView
	 * <p>
	 *
	 */
	private void loadBitmapFromSrc(ImageView imageView, Bitmap bmp) {

		imageView.setImageBitmap(bmp);
	}

	/**
	 * <p>
	 * 下載icon圖片
	 * <p>
	 *
	 * @param url
	 * @return Bitmap
	 */
	private static Bitmap loadImage(String url) {

		// The network read blocks, so callers run it off the main thread, as
		// downloadAndDisplayImage does. Any exception yields null, and finally disconnects
		// whenever a connection was opened.
		HttpURLConnection urlConn = null;

		try {
			Bitmap mIcon = null;
			if ((url.length() != 0) && (url.length() >= 1)) {
				urlConn = (HttpURLConnection) (new URL(url)).openConnection();
				urlConn.setDoInput(true);
				urlConn.connect();
				mIcon = BitmapFactory.decodeStream(urlConn.getInputStream());
			}

			return mIcon;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

	}

	/**
	 * <p>
	 * 將nielsen parameter加到第三方的url後面給client送
	 * <p>
	 *
	 * @return String
	 */
	private String nielsenParameter() {
		// Builds the suffix that getThirdPartyImp appends to matching impression URLs: OS group,
		// TAB or PHN from AdManage.isTabletDevice, device id, platform, app version, OS release,
		// the uoo flag and r in Unix seconds. For example, 1234567890123 ms gives r=1234567890.
		String str_d = "";

		String d_layer = "&c8=devgrp,PHN";
		Boolean isTabletDevice = AdManage.isTabletDevice(getContext());
		if (isTabletDevice) {
			d_layer = "&c8=devgrp,TAB";
		} else {
			d_layer = "&c8=devgrp,PHN";
		}

		str_d = d_layer;

		String s_madid = "";
		String default_id = Settings.Secure.getString(getContext()
				.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		s_madid = "&c9=devid," + default_id;

		// With no advertising ID, c9 carries ANDROID_ID and uoo=1. Otherwise c9 carries Andid and
		// uoo=0.
		String d_o_layer = "&uoo=1";
		if (Andid == null) {
			d_o_layer = "&uoo=1";
		} else {
			s_madid = "&c9=devid," + Andid;
			d_o_layer = "&uoo=0";
		}

		return String.format("%s%s%s%s%s%s%s%s",

				"&c7=osgrp,ANDROID", str_d, s_madid, "&c10=plt,MBL",
				"&c12=apv,2.0.6",
				"&c14=osver," + Build.VERSION.RELEASE, d_o_layer,
				"&r=" + Long.valueOf(System.currentTimeMillis() / 1000L).toString());
	}

	/**
	 * <p>
	 * 開啟廣告連結
	 * <p>
	 *
	 * @param str
	 */
	private void onClickAd(String str) {
		// The VIEW intent is browsable, and component and selector are cleared so only the URL
		// decides which app opens it. NEW_TASK allows starting from a non-activity context. The
		// click trackers run only after startActivity returns, so a failed launch sends only the
		// exception report.
		try {

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			i.setSelector(null);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);

			// Order of click work: DMP click receiver (type 3), DMP click URL, each stored
			// third-party click URL, then the listener.
			setFeebackTrack(3, "");
			velvozoDMP_URL(2);
			setThirdPatryClickTrackUrl();

			if (mAdViewListener != null) {
				mAdViewListener.OnAdViewClickToAd();
			}
		} catch (ActivityNotFoundException e) {

			AdManage adManage = new AdManage();
			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}

			CharArrayWriter caw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(caw);
			e.printStackTrace(pw);
			pw.close();
			String stackTrace = caw.toString();

			adManage.sendException(String.valueOf(Zone), Andid,
					stackTrace, "ActivityNotFoundException");

		} catch (Exception e) {
			AdManage adManage = new AdManage();
			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}

			CharArrayWriter caw = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(caw);
			e.printStackTrace(pw);
			pw.close();
			String stackTrace = caw.toString();
			adManage.sendException(String.valueOf(Zone),
					Andid, stackTrace, "Exception");
		}

	}

	/**
	 * <p>
	 * 將url丟進去track
	 * <p>
	 *
	 * @param str
	 */
	private void onTrackurl(String str) {
		// Each URL goes to its own AdManage.feebackURL task tagged with the ad ID and zone. An
		// empty string is not sent.
		AdManage.feebackURL fb = new AdManage.feebackURL();
		fb.setAdid(Andid);
		fb.setZoneId(String.valueOf(Zone));
		if ((str.length() != 0) && (str.length() >= 1)) {
			fb.execute(str);
		}
	}

	/**
	 * <p>
	 * 下載影片廣告的圖片
	 * <p>
	 */
	private void setVideo2Image() {
		// DownloadTask stores the poster in bitmapList, and show uses bitmapList.get(0) for type
		// 11 under the video.
		mMyTask = new DownloadTask().execute(rdo.item.v_imageUrl);
	}

	/**
	 * <p>
	 * 重新拉廣告
	 * <p>
	 *
	 */
	private void refreshAD() {
		// The runnable reposts itself, so requestAd repeats every RefreshAdTime ms. It stops only
		// when the failure paths, releaseAd or a new getAd remove refreshAdRunnable. Calling this
		// again replaces the field.
		refreshAdRunnable = new Runnable() {

			@Override
			public void run() {

				requestAd();
				refreshAdHandler.postDelayed(refreshAdRunnable,
						RefreshAdTime);
			}

		};

		// The first run comes RefreshAdTime ms after scheduling, for example 120000 ms, two
		// minutes, when getAd is called with autoRefresh. Each run calls requestAd, which clears
		// the current views.
		refreshAdHandler.postDelayed(refreshAdRunnable, RefreshAdTime);
	}

	/**
	 * <p>
	 * 延遲一秒送出active view紀錄
	 * <p>
	 */
	private void setActiveViewLog() {

		// The Handler binds to the calling thread's Looper and sends active-view tracking (type 4)
		// 1000 ms after the impression. It is separate from refreshAdHandler, so releaseAd does
		// not remove this post.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			public void run() {
				setFeebackTrack(4, "");
			}
		}, 1000);

	}

	/**
	 * <p>
	 * 送出第三方的點擊追蹤(多個)
	 * <p>
	 */
	private void setThirdPatryClickTrackUrl() {
		// Sends each non-empty stored click URL through onTrackurl. The list is filled by
		// getThirdPartyClick after the third-party fetch that setThirdPartyTrackUrl starts at
		// impression time.
		if (clickTrackUrlArray != null || clickTrackUrlArray.size() > 0) {

			for (int i = 0; i < clickTrackUrlArray.size(); i++) {

				if ((clickTrackUrlArray.get(i).length() != 0)
						&& (clickTrackUrlArray.get(i).length() >= 1)) {

					onTrackurl(clickTrackUrlArray.get(i));

				}
			}

		}

	}

	/**
	 * <p>
	 * setting banner ad view
	 * <p>
	 *
	 * @param view
	 */
	private void setBannerAd(View view) {

		// A null view, from a bannerType that show does not handle, adds nothing and sends no
		// tracking. The ad's dp size is turned into pixels with the screen density, so 320 by 100
		// at density 2.0 becomes 640 by 200, with a 38-pixel icon (640*0.06 = 38.4).
		if (view != null) {

			RelativeLayout.LayoutParams pv_rlp;

			View pv_rlp3;

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			float density = metrics.density;

			Log.d("density", String.valueOf(density));

			// For types 1 and 3 the icon is aligned to the right and bottom edges of the view
			// through its id 1.
			if ((rdo.item.bannerType == 1) || (rdo.item.bannerType == 3)) {

				pv_rlp = new RelativeLayout.LayoutParams(
						(int) (ad_W * density), (int) (ad_H * density));
				addView(view, pv_rlp);

				pv_rlp3 = getFactoryIcon(rdo.item, view);

				if (pv_rlp3 != null) {
					RelativeLayout.LayoutParams pv_rlp2 = new LayoutParams(
							(int) ((ad_W * density) * 0.06),
							(int) ((density * ad_W) * 0.06));
					pv_rlp2.addRule(RelativeLayout.ALIGN_RIGHT,
							view.getId());
					pv_rlp2.addRule(RelativeLayout.ALIGN_BOTTOM,
							view.getId());
					addView(pv_rlp3, pv_rlp2);
				}

			} else if (rdo.item.bannerType == 7) {

				pv_rlp = new RelativeLayout.LayoutParams(
						(int) (ad_W * density), (int) (ad_H * density));
				addView(view, pv_rlp);

				RelativeLayout.LayoutParams pv_rlp2 = new RelativeLayout.LayoutParams(
						(int) (ad_W * density), (int) (ad_H * density));
				pv_rlp2.setMargins(0, 0, 0, 0);

				View webViewAd_clickbutton = new View(getContext());
				webViewAd_clickbutton
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								if (rdo.item.bannerUrlType != null
										&& rdo.item.bannerUrlType.equals("2")) {
									onClickAd(rdo.item.bannerUrl);
								}
							}
						});
				addView(webViewAd_clickbutton, pv_rlp2);

				pv_rlp3 = getFactoryIcon(rdo.item, view);

				if (pv_rlp3 != null) {
					RelativeLayout.LayoutParams pv_rlp4 = new LayoutParams(
							(int) ((ad_W * density) * 0.06),
							(int) ((density * ad_W) * 0.06));

					pv_rlp4.addRule(RelativeLayout.ALIGN_RIGHT,
							view.getId());
					pv_rlp4.addRule(RelativeLayout.ALIGN_BOTTOM,
							view.getId());

					addView(pv_rlp3, pv_rlp4);
				}

			} else if (rdo.item.bannerType == 9) {

				// For type 9 the title is three bold lines at 15sp, the body three lines at 12sp,
				// the advertiser text gets the prefix "贊助", and the button shows buttonText. view
				// is the image. setImageTextAd places them all.
				TextView image_title = new TextView(getContext());
				image_title.setText(rdo.item.tilte);
				image_title.setLines(3);
				image_title.setEllipsize(TextUtils.TruncateAt.END);
				image_title.setTextSize(15);
				image_title.setTextColor(Color.parseColor("#000000"));
				image_title.getPaint().setFakeBoldText(true);

				TextView image_body = new TextView(getContext());
				image_body.setText(rdo.item.body);
				image_body.setTextSize(12);
				image_body.setLines(3);
				image_body.setEllipsize(TextUtils.TruncateAt.END);
				image_body.setTextColor(Color.parseColor("#000000"));

				TextView image_advertiser = new TextView(getContext());
				image_advertiser.setText("贊助" + rdo.item.advertiser);
				image_advertiser.setTextSize(11);

				Button btn = new Button(getContext());
				btn.setText(rdo.item.buttonText);
				btn.setTextSize(12);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (rdo.item.bannerUrlType != null
								&& rdo.item.bannerUrlType.equals("2")) {
							onClickAd(rdo.item.bannerUrl);
						}
					}
				});

				setImageTextAd((int) (ad_W * density),
						(int) (ad_H * density), view, image_title, image_body,
						image_advertiser, btn);

			} else if (rdo.item.bannerType == 11) {

				// For type 11 a new VideoView is made, and view becomes the poster image placed
				// under it.
				VideoView vv = new VideoView(getContext());

				setVideo2Ad((int) (ad_W * density), (int) (ad_H * density),
						view, vv);

			}

			setBackgroundColor(Color.parseColor("#ffffffff"));
			invalidate();

			// Tracking depends on impTarck. When it is empty, no impression, active-view, DMP or
			// third-party tracking is sent at all. Otherwise the order is: impression URL with
			// &d=2, DMP view receiver, DMP impression, active view after one second, then the
			// third-party fetch.
			if (rdo.item.impTarck.equals("")) {

			} else {

				// impression、active view、第三方
				setFeebackTrack(1, rdo.item.impTarck);
				setFeebackTrack(2, "");
				velvozoDMP_URL(1);

				setActiveViewLog();

				setThirdPartyTrackUrl();

			}
		}
	}

	/**
	 * @see AdView#onTrackurl(String)
	 * @param number
	 * @param url
	 *
	 */
	private void setFeebackTrack(int number, String url) {

		// number picks the URL. 1 appends "&d=2" to the given impression URL. 2 and 3 build the
		// DMP view or click receiver URL from p, Andid, a fixed gl of "0,0", brand, release,
		// network type and tcn. 4 builds the active-view URL from the raw p. 5 appends zone, ad
		// ID, app ID, SDK version and OS version to the given error URL. Any other number sends
		// url unchanged.
		DeviceInfo deviceInfo = new DeviceInfo();
		String ver = Build.VERSION.RELEASE;
		String brand = Build.BRAND;

		// impression
		if (number == 1) {
			url += "&d=" + 2;
		} else if (number == 2) {
			url = MessageFormat
					.format("https://dmp.eland-tech.com/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","), Andid, "0,0",
							brand,
							ver, deviceInfo
									.getNetWork(getContext()),
							deviceInfo.getConnectionPara(
									getContext()).strTcn);
		} else if (number == 3) {

			url = MessageFormat
					.format("https://dmp.eland-tech.com/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","), Andid, "0,0",
							brand,
							ver, deviceInfo
									.getNetWork(getContext()),
							deviceInfo.getConnectionPara(
									getContext()).strTcn);
		} else if (number == 4) {
			// active view
			url = MessageFormat.format(
					"https://ad.adserver.example/adserver/av?p={0}&type=1",
					rdo.item.p);
		} else if (number == 5) {
			url += "&z=" + Zone + "&anid=" + Andid + "&"
					+ deviceInfo.getConnectionPara(getContext()).appID + "&sdk=2.0.6&"
					+ deviceInfo.getConnectionPara(getContext()).osVer;
		}

		onTrackurl(url);

	}

	/**
	 * <p>
	 * 記錄第三方的點擊追蹤網址(多個)
	 * <p>
	 *
	 * @param parsthirdParty
	 */
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem parsthirdParty) {

		// for click
		if ((parsthirdParty != null)
				&& (parsthirdParty.getClick().size() >= 1)) {
			// Click URLs are only stored here. setThirdPatryClickTrackUrl fires them on each
			// successful click. setThirdPartyTrackUrl clears the list for each new ad.
			if (parsthirdParty.getClick() != null) {
				// Empty entries are skipped; every other click URL is stored in arrival order.
				for (int i = 0; i < parsthirdParty.getClick().size(); i++) {
					if ((parsthirdParty.getClick().get(i).length() != 0)
							&& (parsthirdParty.getClick().get(i).length() >= 1)) {
						String clickTrackUrl = parsthirdParty.getClick().get(
								i);
						clickTrackUrlArray.add(clickTrackUrl);
					}
				}
			}
		}

	}

	/**
	 * <p>
	 * 送出第三方的曝光追蹤(多個)
	 * <p>
	 * 尼爾森特定要求
	 *
	 * @see WebServiceDO
	 * @param parsthirdParty
	 */

	private void getThirdPartyImp(WebServiceDO.thirdPartyItem parsthirdParty) {

		// for imp
		if ((parsthirdParty != null)
				&& (parsthirdParty.getImp().size() >= 1)) {
			// Each non-empty impression URL is sent. If it contains the domain searched for below,
			// the text before the domain must be exactly one of the two prefixes, and then the
			// nielsenParameter suffix is appended. Any other prefix empties imp, so that URL is
			// not sent. URLs without the domain are sent unchanged.
			if (parsthirdParty.getImp() != null) {
				for (int i = 0; i < parsthirdParty.getImp().size(); i++) {
					if ((parsthirdParty.getImp().get(i).length() != 0)
							&& (parsthirdParty.getImp().get(i).length() >= 1)) {

						String imp = parsthirdParty.getImp().get(i);

						// for key word's first (https://secure-c...)

						int lastIndexOf = imp.indexOf(".imrworldwide.com");

						if (lastIndexOf != -1) {

							if (imp.substring(0, lastIndexOf).equals(
									"https://secure-cert")) {
								imp = imp + nielsenParameter();

							} else if (imp.substring(0, lastIndexOf).equals(
									"https://secure-gl")) {
								imp = imp + nielsenParameter();
							} else {
								imp = "";
							}
						}

						if ((imp.length() != 0) && (imp.length() >= 1)) {

							onTrackurl(imp);
						}
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * 拿取第三方的參數做解析
	 * <p>
	 *
	 */
	private void setThirdPartyTrackUrl() {

		// The click URLs of an earlier ad are dropped; this ad's are stored when they arrive.
		clickTrackUrlArray.clear();
		// The fetch runs only when thirdPartyTrack is "1" and thirdPartyTrackUrl is non-empty. The
		// reply is handed to AdManage.parserThirdParty, whose result feeds both the impression
		// sends and the stored click list. The error callback does nothing, so a failed fetch
		// sends no third-party impressions and leaves the click list empty.
		AdManage.webserviceConnect mx = new AdManage.webserviceConnect(
				getContext());
		// This AdManage instance is used only to parse the reply, tagged with the ad ID and zone.
		final AdManage adManage = new AdManage();
		adManage.setAdid(Andid);
		adManage.setZoneId(String.valueOf(Zone));
		mx.setOnAdManageLoaded(new AdManageListener() {
			@Override
			public void getJsonObj(String jsonobj) {

				if (adManage.parserThirdParty(jsonobj) != null) {

					getThirdPartyImp(adManage.parserThirdParty(jsonobj));
					getThirdPartyClick(adManage.parserThirdParty(jsonobj));

				}
			}

			@Override
			public void getOnRequestErrorURL(String errorUrl) {
			}

		});
		if (rdo.item.thirdPartyTrack.equals("1")) {

			String thirdPartyTrackUrl = rdo.item.thirdPartyTrackUrl;

			if ((thirdPartyTrackUrl.length() != 0)
					&& (thirdPartyTrackUrl.length() >= 1)) {

				mx.execute(thirdPartyTrackUrl);
			}

		}
	}

	/**
	 * <p>
	 * 拉廣告set webService url
	 * <p>
	 *
	 */
	private void requestAd() {
		// The current ad is removed before the request, so on a refresh the old ad disappears
		// while the new one loads.
		removeAllViews();
		AdManage.webserviceConnect mx = new AdManage.webserviceConnect(getContext());
		mx.setOnAdManageLoaded(new AdManageListener() {
			@Override
			public void getJsonObj(String jsonobj) {

				// The replies "error" and "error1" stop the refresh loop and report failure. Any
				// other text is parsed and given to setAd.
				if (jsonobj.equals("error") || jsonobj.equals("error1")) {

					refreshAdHandler.removeCallbacks(refreshAdRunnable);
					if ((mAdViewListener != null) && (true)) {
						mAdViewListener.OnAdViewLoadFail();
					}

				} else

				{
					setAd(AdManage.parserAd(jsonobj));
				}

			}

			@Override
			public void getOnRequestErrorURL(String errorUrl) {

				// On a request error the error URL is sent with the type 5 suffix, and then
				// refresh stops and failure is reported.
				setFeebackTrack(5, errorUrl);

				refreshAdHandler.removeCallbacks(refreshAdRunnable);
				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadFail();
				}

			}

		});

		mx.setZoneId(String.valueOf(Zone));
		// String.valueOf turns a null Andid into the text "null".
		mx.setAdid(String.valueOf(Andid));

		String conParam = getConnParameter(getContext());
		// For zone 12 the URL starts "...app.json?z=12&adid=" and continues with the
		// getConnParameter fields.
		String str = "https://ad.adserver.example/adserver/app.json?z="
				+ String.valueOf(Zone) + conParam;

		if ((str.length() != 0) && (str.length() >= 1)) {
			mx.execute(str);
		} else {
			setFeebackTrack(5, MessageFormat.format(
					"https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));

			refreshAdHandler.removeCallbacks(refreshAdRunnable);
			if ((mAdViewListener != null) && (true)) {
				mAdViewListener.OnAdViewLoadFail();
			}

		}

	}

	/**
	 * <p>
	 * 設定廣告json
	 * <p>
	 *
	 * @param result
	 */
	private void setAd(WebServiceDO.ResultDO result) {

		// A reply that does not parse sends a fixed error URL (p=0, errorType=1) with the type 5
		// suffix, stops refresh and reports failure.
		if (result == null) {
			setFeebackTrack(5, MessageFormat.format(
					"https://t.adserver.example/e?p={0}&errorType={1}", "0", "1"));

			refreshAdHandler.removeCallbacks(refreshAdRunnable);
			if ((mAdViewListener != null) && (true)) {
				mAdViewListener.OnAdViewLoadFail();
			}

			return;
		}

		// rdo is stored before the result check, because show, the click handlers and the trackers
		// read it later.
		rdo = result;

		// The raw JSON is read from the static AdManage.webserviceConnect.jsonValue.
		if (outputDebugInfo) {
			Log.d(TAG, AdManage.webserviceConnect.jsonValue);
		}

		// A result of "0" reports failure but leaves the refresh loop running, so the next tick
		// tries again.
		if (rdo.result.equals("0")) {
			if ((mAdViewListener != null)) {
				mAdViewListener.OnAdViewLoadFail();
			}
		} else {

			// The bannerType decides what must be ready before success. Type 1 with a GIF URL only
			// checks the HTTP status, since GifView downloads at show time; other images are
			// downloaded first. Type 3 succeeds at once because its HTML is inline. Type 7 checks
			// the iframe URL. Type 9 follows type 1 using imagURL. Type 11 gets the AudioManager
			// and downloads the poster. Any other type stops refresh and fails.
			switch (rdo.item.bannerType) {
			case 1:
				// The test is lowercase contains, so a URL such as ".../a.GIF?x=1" takes the GIF
				// path.
				if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
					adGifImageUrl = rdo.item.bannerImage;
					mMyTask = new httpStatusCode().execute(adGifImageUrl);
				} else {
					mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
				}
				break;

			case 3:
				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadSuccess();
				}
				break;

			case 7:
				mMyTask = new httpStatusCode().execute(rdo.item.bannerImage);

				break;

			case 9:
				if (rdo.item.imagURL.toLowerCase().contains(".gif")) {
					adGifImageUrl = rdo.item.imagURL;
					mMyTask = new httpStatusCode().execute(adGifImageUrl);
				} else {
					mMyTask = new DownloadTask().execute(rdo.item.imagURL);
				}
				break;

			case 11:

				Context ctx = getContext();

				mAlramMAnager = (AudioManager) ctx.getSystemService(
						Context.AUDIO_SERVICE);

				setVideo2Image();

				break;

			default:

				refreshAdHandler.removeCallbacks(refreshAdRunnable);

				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadFail();
				}
				break;
			}

		}
	}

	/**
	 * Zero means no refresh. Any other value is stored and starts the repeating loop.
	 */
	private void setRefreshTime(int num) {
		if (num != 0) {
			RefreshAdTime = num;
			refreshAD();
		}
	}

	/**
	 * <p>
	 * 拉廣告
	 * <p>
	 *
	 * @param zid
	 * @param adSize
	 */
	public void getAd(int zid, AdSize adSize) {
		// ad_W and ad_H are dp values that setBannerAd multiplies by density. This overload leaves
		// any running refresh loop as it is.
		Zone = zid;
		ad_W = adSize.getAdWidth();
		ad_H = adSize.getAdHeight();

		getWebAd();
	}

	/**
	 * <p>
	 * 拉廣告
	 * <p>
	 *
	 * @param zid
	 * @param adSize
	 * @param autoRefresh
	 *            ,:true refresh ad
	 */
	public void getAd(int zid, AdSize adSize, boolean autoRefresh) {

		// A refresh from an earlier call is cancelled, so only this call's setting repeats.
		refreshAdHandler.removeCallbacks(refreshAdRunnable);
		if (autoRefresh) {
			// 2 * 60 * 1000 = 120000 ms, so the ad reloads every two minutes.
			RefreshAdTime = 2 * 60 * 1000;
		} else {
			RefreshAdTime = 0;
		}
		// The first load starts here. The refresh is scheduled after it, so the first reload comes
		// two minutes after this call.
		getAd(zid, adSize);
		setRefreshTime(RefreshAdTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ParentWidth = MeasureSpec.getSize(widthMeasureSpec);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * <p>
	 * 釋放廣告
	 * <p>
	 *
	 */
	public void releaseAd() {

		// Views and the pending refresh are removed. Tasks already running and the delayed
		// active-view post still complete and can call the listener or send tracking.
		removeAllViews();
		refreshAdHandler.removeCallbacks(refreshAdRunnable);
	}

	/**
	 * <p>
	 * 設定廣告載入的listener
	 * <p>
	 *
	 * @param adViewListener
	 */
	public void setOnAdViewLoaded(AdViewListener adViewListener) {
		mAdViewListener = adViewListener;
	}

	/**
	 * <p>
	 * 建立廣告view
	 * <p>
	 *
	 */
	public void show() {
		// Needs a loaded ad: rdo must be set, and for the image paths bitmapList must hold a
		// bitmap. Types 1 and 9 with a GIF URL use adGifImageUrl from setAd; the other image paths
		// and type 11 use bitmapList.get(0). Any other type leaves localView null, and setBannerAd
		// then does nothing.
		View localView = null;
		if (rdo.item.bannerType == 1) {
			if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
				localView = buildTypeGifView(adGifImageUrl);
			} else {
				localView = buildTypeImageView(bitmapList.get(0));
			}
		} else if ((rdo.item.bannerType == 3) || (rdo.item.bannerType == 7)) {
			localView = buildTypeWebView(rdo.item);
		} else if (rdo.item.bannerType == 9) {
			if (rdo.item.imagURL.toLowerCase().contains(".gif")) {

				localView = buildTypeGifView(adGifImageUrl);
			} else {

				localView = buildTypeImageView(bitmapList.get(0));
			}
		} else if (rdo.item.bannerType == 11) {
			localView = buildTypeImageView(bitmapList.get(0));
		}

		setBannerAd(localView);
	}

	/**
	 * Downloads each URL argument into a bitmap, in order. A null or empty URL stops the loop. An
	 * exception is reported and the bitmaps gathered so far are returned, and the connection is
	 * disconnected in finally after each URL.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
		/**
		 * Error tracking URL with errorType 2, set on a failed URL and sent by onPostExecute when
		 * no bitmap was gathered.
		 */
		String errorURL;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Bitmap> doInBackground(String... params) {

			HttpURLConnection urlConn = null;
			// This local list shadows the field of the same name. Only the assignment in
			// onPostExecute updates the field.
			List<Bitmap> bitmapList = new ArrayList<Bitmap>();

			for (String str : params) {

				try {
					if ((str != null) && (str.length() >= 1)) {
						urlConn = (HttpURLConnection) (new URL(str))
								.openConnection();
						urlConn.setDoInput(true);
						urlConn.connect();

						bitmapList.add(BitmapFactory.decodeStream(urlConn
								.getInputStream()));

					} else {
						errorURL = MessageFormat.format(
								"https://t.adserver.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":", ","), "2");
						break;
					}
				} catch (IOException e) {

					errorURL = MessageFormat
							.format("https://t.adserver.example/e?p={0}&errorType={1}",
									rdo.item.p.replace(":", ","), "2");

					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter caw = new CharArrayWriter();
					PrintWriter pw = new PrintWriter(caw);
					e.printStackTrace(pw);
					pw.close();
					String stackTrace = caw.toString();

					adManage.sendException(String.valueOf(Zone), Andid,
							stackTrace, "IOException");

					return bitmapList;

				} catch (Exception e) {

					errorURL = MessageFormat
							.format("https://t.adserver.example/e?p={0}&errorType={1}",
									rdo.item.p.replace(":", ","), "2");

					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter caw = new CharArrayWriter();
					PrintWriter pw = new PrintWriter(caw);
					e.printStackTrace(pw);
					pw.close();
					String stackTrace = caw.toString();
					adManage.sendException(String.valueOf(Zone),
							Andid, stackTrace, "Exception");

					return bitmapList;
				} finally {
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}
			}
			return bitmapList;
		}

		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// An empty result sends errorURL with the type 5 suffix, stops refresh and reports
			// failure. Otherwise the list becomes the field that show reads.
			if (result.size() < 1) {

				setFeebackTrack(5, errorURL);

				refreshAdHandler.removeCallbacks(refreshAdRunnable);

				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadFail();
				}

			} else {
				bitmapList = result;
				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadSuccess();
				}
			}
		}
	}

	/**
	 * Checks that an image or iframe URL answers before success is reported; the body is not read.
	 * doInBackground returns the response code, 0 for a null or empty URL, or -1 after an
	 * exception. Only 200 counts as success. Any other code, such as 404 or -1, stops refresh and
	 * reports failure.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {

			HttpURLConnection urlConn = null;
			int responseCode = -1;

			try {
				if ((params[0] != null) && (params[0].length() >= 1)) {
					urlConn = (HttpURLConnection) (new URL(params[0]))
							.openConnection();
					urlConn.setDoInput(true);
					urlConn.connect();
					responseCode = urlConn.getResponseCode();
				} else {
					return 0;
				}
			} catch (IOException e) {

				AdManage adManage = new AdManage();
				if (String.valueOf(Zone).length() < 1) {
					Zone = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}

				CharArrayWriter caw = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(caw);
				e.printStackTrace(pw);
				pw.close();
				String stackTrace = caw.toString();

				adManage.sendException(String.valueOf(Zone), Andid,
						stackTrace, "IOException");

			} catch (Exception e) {

				AdManage adManage = new AdManage();
				if (String.valueOf(Zone).length() < 1) {
					Zone = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}

				CharArrayWriter caw = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(caw);
				e.printStackTrace(pw);
				pw.close();
				String stackTrace = caw.toString();
				adManage.sendException(String.valueOf(Zone),
						Andid, stackTrace, "Exception");
			} finally {
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer integer) {

			if (integer == 200) {
				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadSuccess();
				}
			} else {

				refreshAdHandler.removeCallbacks(refreshAdRunnable);
				if ((mAdViewListener != null) && (true)) {
					mAdViewListener.OnAdViewLoadFail();
				}
			}
		}
	}

	/**
	 * <p>
	 * 取得廣告ID後拉廣告
	 * <p>
	 *
	 */
	private void getWebAd() {

		// The advertising ID is read in doInBackground because getAdvertisingIdInfo blocks and may
		// not be called on the main thread. If Play services is unavailable or errors, info stays
		// null, getId throws a NullPointerException, and the ID becomes "0". A null ID also
		// becomes "0".
		removeAllViews();

		AsyncTask<Void, Void, String> nameAsyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				AdvertisingIdClient.Info info = null;
				try {
					info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String g_id = null;
				try {
					g_id = info.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
					g_id = "0";
				}

				if (g_id == null) {
					g_id = "0";
				}

				return g_id;
			}

			@Override
			protected void onPostExecute(String name) {

				Message msg = Message.obtain();

				msg.obj = name;

				msg.what = 0;

				// Andid is set on the UI thread before requestAd, so the request and every later
				// tracking URL carry this ID.
				Andid = name;

				requestAd();

			}
		};

		nameAsyncTask.execute();

	}

}
