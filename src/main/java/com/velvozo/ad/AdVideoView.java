/*
 * Plays a video ad in a given VideoView and reports viewing progress to tracking URLs.
 * setPlayVideoURL mutes the music stream and reads the zone and request id from the ad's "p"
 * string. When the video is prepared it starts a thread that every 500 ms passes whole seconds of
 * position and duration to sendTrack, and on completion it sends the final report and restarts
 * playback. sendTrack reports each milestone and the active view once each, guarded by counters,
 * through onTrackurl and AdManage.feebackURL. setMutButton returns a button whose icon follows
 * volume changes and toggles device-wide mute.
 */
package com.velvozo.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.velvozo.ad.Listener.AdVideoViewListener;
import com.velvozo.ad.Listener.VolumeCOListener;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.UUID;

public class AdVideoView {
	private Context adContext;
	/**
	 * Holds what the next click does: true means mute. Mute sets it false and unMute sets it true.
	 */
	private boolean isUseMute = true;
	private AudioManager mAlramMAnager;
	private AdVideoViewListener mAdVideoViewListener;
	private ImageButton imageButton;  
	private ImageButton replayButton;  
	/**
	 * Set only by the volume observer callback. It stays 0 until the first callback, so the first
	 * icon shows mute.
	 */
	int currentVolume;
	/**
	 * Set true on prepare and false on completion; the polling thread stops when it reads false.
	 */
	boolean running = false ;
	/**
	 * Each milestone counter sends its report only when it first reaches 1. None is ever reset, so
	 * a replay sends nothing again.
	 */
	private int startNum =0;
	private int firstNum =0;
	private int midNum =0;
	private int thirdNum =0;
	private int fiveNum =0;	
	/**
	 * Counts polls that land on second 2; only the first sends the active-view report.
	 */
	private int activeViewNum = 0;
	private String feebackVideoUrl;
	private String adInfo;
	private String zoneId;
	
	public AdVideoView(Context context) {
		adContext = context;
		mAlramMAnager = (AudioManager) adContext.getSystemService(Context.AUDIO_SERVICE);   
		imageButton = new ImageButton(adContext);
		replayButton = new ImageButton(adContext);
		
	}
	
	/**
	 * API 23 and up mutes with ADJUST_MUTE, while older releases use setStreamMute. Both act on
	 * the whole music stream, not just this player.
	 */
	private void Mute() {
		if (Build.VERSION.SDK_INT >= 23) {			
			mAlramMAnager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);  
			isUseMute = false;
		} else {
			mAlramMAnager.setStreamMute (AudioManager.STREAM_MUSIC, true);
			isUseMute = false;
		}
	}
	
	private void feebackVideo(String url,int timetype) {
		// Appends the milestone number 1 to 5 to a URL ending in "&track=", e.g. "...&track=3" for
		// 50%.
		onTrackurl(url+String.valueOf(timetype));
	}

	
/**
 * 完整追蹤碼	
 * @param url
 * @param adId 
 * @param adLength
 * @param zoneId
 * @return
 */
private String getVideoVTrack(String url,
							  String adId, 
							  String adLength,String zoneId){
	
	// url "base?", adId "r1", zoneId "z9" and adLength "30" give
	// "base?id=r1-z9&duration=30&track=".
	String vtrack="";
	
	vtrack=url+
		   "id="+adId+"-"+
		   zoneId+
		   "&duration="+adLength+
		   "&track=";
	
	return vtrack;
}
	
	
	private void onTrackurl(String url){
		AdManage.feebackURL mfeebackURL=new AdManage.feebackURL();
   		// Each report carries a fresh random id plus the zone id, which setPlayVideoURL sets
   		// before playback starts.
   		mfeebackURL.setAdid(UUID.randomUUID().toString());
   		mfeebackURL.setZoneId(String.valueOf(zoneId));
        // This reduces to a non-empty check, so an empty URL sends nothing.
        if(url.length() != 0 && url.length() >= 1){
        	mfeebackURL.execute(url);
        }
	}
	private void sendTrack(int Duration,int currentPos,String feedbackUrl){    
        // The percentage comes from whole seconds. With a duration of 30 and a position of 8,
        // 26.67 truncates to 26, which falls in the 25–50 band. A video under one second gives a
        // duration of 0, and 0f/0 is NaN, which casts to 0 and counts as the start.
        Float timepercent_f = ((float)currentPos/Duration)*100f;
        int timepercent = (int)(float)timepercent_f;
        // Polling twice a second can hit second 2 twice, so the counter keeps the report to one.
        if(currentPos==2){
        	activeViewNum = activeViewNum + 1;
        	if(activeViewNum == 1){
        		String activeviewUrl = MessageFormat.format("https://ad.doublemax.net/adserver/av?p={0}&type=1", adInfo);
        		onTrackurl(activeviewUrl);
        	}        	
        }
        // Percentages 1 to 24 match no band, so nothing is sent between the start and 25%.
        if(timepercent==(int)0){
        	startNum=startNum+1;
        	if(startNum == 1){
        		feebackVideo(feedbackUrl,1);
        	}
        	
        } else if (timepercent >= 25 && timepercent < 50) {
        	firstNum=firstNum+1;
        	if(firstNum==1){
        		feebackVideo(feedbackUrl,2);
        	}
        	
        } else if (timepercent >= 50 && timepercent < 75) {
        	midNum=midNum+1;
        	if(midNum==1){
        		feebackVideo(feedbackUrl,3);
        	}
        	
        } else if (timepercent >= 75 && timepercent < 100) {
        	thirdNum=thirdNum+1;
        	if(thirdNum==1){
        		feebackVideo(feedbackUrl,4);
        	}
        } else if (timepercent ==100) {
        	fiveNum=fiveNum+1;
        	if(fiveNum==1){
        		feebackVideo(feedbackUrl,5);
        	}
        }
	}
	
	/**
	 * Callers pass the current isUseMute, so each call flips the stream and the icon to the other
	 * state.
	 */
	private void setMute(Boolean isMute_Push) {
		if(isMute_Push){
			Mute();
			Bitmap bmp = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
			imageButton.setImageBitmap(bmp);
		}else{
			unMute();
			Bitmap bmp = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
			imageButton.setImageBitmap(bmp);
		}
	}
	
	private void unMute() {
		if (Build.VERSION.SDK_INT >= 23) {
			mAlramMAnager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			isUseMute = true;
		} else {
			mAlramMAnager.setStreamMute (AudioManager.STREAM_MUSIC, false);
			isUseMute = true;
		}
	}
	
	public void setAdVideoViewListener(final AdVideoViewListener mAdVideoViewListener) {
		   this.mAdVideoViewListener = mAdVideoViewListener;
	}
	
	public ImageButton setMutButton(){
		Bitmap bmp = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
		imageButton.setImageBitmap(bmp);
		// The observer's listener is set statically, and it swaps the icon whenever the reported
		// volume changes between zero and nonzero.
		VolumeContentObserver.setVastListener(new VolumeCOListener() {			
			@Override
			public void getVolume(int volume) {
				currentVolume = volume;
				if(currentVolume != 0){
					Bitmap bmp = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
					imageButton.setImageBitmap(bmp);
				}else{
				
					Bitmap bmp = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
					imageButton.setImageBitmap(bmp);
				}
			}
		});
		// The first icon follows the last volume the observer reported.
		if(currentVolume != 0){
			Bitmap bmp = Bitmap.createScaledBitmap(AdImage.Unmute(), 80, 80, true);
			imageButton.setImageBitmap(bmp);
		}else{		
			Bitmap bmp = Bitmap.createScaledBitmap(AdImage.mute(), 80, 80, true);
			imageButton.setImageBitmap(bmp);
		}
		imageButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				setMute(isUseMute);
			}
		});
		
		return imageButton;
	}

	public void setPlayVideoURL(final VideoView adVideoView, WebServiceDO.ResultDO mResultDO){
		setMute(isUseMute);
		adInfo = mResultDO.item.p;
		// Index 0 is the zone id and index 3 is the request id. Fewer than four ":"-separated
		// parts throws ArrayIndexOutOfBoundsException.
		String[] adInfoSS = adInfo.split(":");
		final String requestID = adInfoSS[3];
		final String currentZoneId = zoneId = adInfoSS[0];
		// The mute above is device-wide, so the stream is unmuted again when the ad's video
		// leaves the screen, unless the button already did so.
		adVideoView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (!isUseMute) {
					unMute();
				}
			}
		});
		
		adVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {    
               
			@Override    
			public void onPrepared(MediaPlayer mp) {    
				running = true;
				// The duration in milliseconds is read once, when the video is prepared.
				final int Duration = adVideoView.getDuration() ;				
				new Thread(new Runnable() {

				public void run() {  
					// The body runs at least once, then repeats until running is cleared or the
					// position reaches the duration.
					do {			
						int currentPos = adVideoView.getCurrentPosition(); 
						// Whole seconds, e.g. 30500 ms gives 30.
						int setturl = Duration/1000;
						String setFurl = null;
						
						setFurl=getVideoVTrack("https://ad.doublemax.net/adserver/v?", requestID, String.valueOf(Duration/1000), currentZoneId);
						sendTrack(setturl,currentPos/1000,setFurl);
                        
						try {
							Thread.sleep(500);
							} catch (InterruptedException e) {
								AdManage mExceptionLog=new AdManage();
								final CharArrayWriter result = new CharArrayWriter();
				                final PrintWriter printWriter = new PrintWriter(result);
				                e.printStackTrace(printWriter);
				                printWriter.close();
				                String message = result.toString();
				                // An interrupted sleep is reported with its stack trace text, and
				                // polling then continues.
				                mExceptionLog.sendException(currentZoneId, "", message, "InterruptedException");
							}
					} while (running && adVideoView.getCurrentPosition()<Duration) ; 						
				} 									
		}).start();
			} 
		}); 

		adVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
			@Override  
			public void onCompletion(MediaPlayer mp) {  
				// The polling thread ends here, and stops short of the last position, so the
				// 100% report goes out here (once, like the others) before the replay.
				running = false;
				// Passing the duration as the position gives 100%, so milestone 5 is sent here.
				// fiveNum keeps it to one.
				int seconds = mp.getDuration() / 1000;
				sendTrack(seconds, seconds, getVideoVTrack("https://ad.doublemax.net/adserver/v?", requestID, String.valueOf(seconds), currentZoneId));
				// The replay restarts from the beginning, but running stays false and the counters
				// stay set, so it sends no reports.
				mp.start();
            } 
		}); 
	}
	
	public ImageButton setReplayButton(){
		// The replay icon is scaled to 80x80 pixels, like the mute icons.
		Bitmap bmp = Bitmap.createScaledBitmap(AdImage.replay(), 80, 80, true);
		replayButton.setImageBitmap(bmp);
		
		replayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		return replayButton;
	}
}
