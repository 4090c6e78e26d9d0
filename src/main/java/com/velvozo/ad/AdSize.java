/*
 * An immutable width and height pair, with the usual ad slot sizes offered as constants. The
 * constructor is package-private, so outside code picks one of the constants.
 */
package com.velvozo.ad;

/**
 * AdSize.java
 * 
 * 廣告大小
 */

public final class AdSize {

	private int adW;	//廣告寬
	private int adH;	//廣告高

	public static final AdSize MA320X50 = new AdSize(320, 50);	//320 x 50
	public static final AdSize MA320X100 = new AdSize(320, 100);//320 x 100

	public static final AdSize MA300X250 = new AdSize(300, 250);//300 x 250

	public static final AdSize MA468X60 = new AdSize(468, 60);	//468 x 60
	public static final AdSize MA728X90 = new AdSize(728, 90);	//728 x 90

	public static final AdSize MA300X100 = new AdSize(300, 100);//300 x 100

	/**
	 * 
	 * @param adW	廣告寬
	 * @param adH	廣告高
	 * 
	 * constructor
	 */
	AdSize(int adW, int adH) {
		// Values are stored as given, with no range check.
		this.adW = adW;
		this.adH = adH;
	}
	
	
	public int getAdHeight() {
		return adH;
	}

	public int getAdWidth() {
		return adW;
	}
}
