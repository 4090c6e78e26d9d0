/*
 * Downloads the whole body at an address into a byte array. It returns null on a bad address, an
 * I/O error or running out of memory.
 */
package com.velvozo.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class ByteArrayHttpClient {
	
	private static final String TAG = "ByteArrayHttpClient";

	public static byte[] get(String address) {
		byte[]data = null;
		InputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			// The address is URL-decoded first, so "%2F" becomes "/" and "+" becomes a space.
			URL url = new URL(URLDecoder.decode(address, "UTF-8"));
			input = url.openStream();
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			
			int length;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while((length = input.read(buffer)) != -1){
				output.write(buffer, 0, length);
			}			
			// data is assigned only after a complete read, so a failure partway returns null
			// rather than partial bytes.
			data = output.toByteArray();			
		} catch (MalformedURLException e) {			
		} catch(OutOfMemoryError e){			
		} catch(UnsupportedEncodingException e){			
		} catch (IOException e) {			
		} finally{
			// Only the input needs closing, since the byte array stream holds no outside resource.
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {					
				}
			}
		}		
		return data; 
	}

}
