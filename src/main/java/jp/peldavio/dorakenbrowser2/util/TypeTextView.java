/*
 * Shows a string in a TextView one character at a time. A Handler drives it by re-sending itself
 * every 70 ms, and a SoundLite can add a looping typing effect or a voice clip. Message 0 starts a
 * run and message 1 adds the next character. When a voice URL is set, message 0 hands off to an
 * AsyncTask that prepares the clip off the main thread and then resumes typing with message 1.
 * skipTypeText shows the whole text at once. finish stops everything and releases the SoundLite.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.peldavio.dorakenbrowser2.R;

public class TypeTextView {

	private int viewIndex = 0;
	/**
	 * Once this many characters are shown, the ScrollView is scrolled to the bottom.
	 */
	private int scrollIndex = 50;

	private TextView textView;
	private ScrollView scrollView;
	private String allText = "";
	private String viewText = "";
	private SoundLite sound;
	/**
	 * An empty string means no voice. Once the two-argument startTypeText sets it, later
	 * one-argument calls keep the same URL.
	 */
	private String voiceUrl = "";
	private startVoiceAsync voiceTask;

	/**
	 * Becomes true when the text is fully shown, by a skip or by typing reaching the end while
	 * sound is present.
	 */
	public boolean skipped = false;
	private boolean scroll = false;
	private boolean typeSe = false;

	public TypeTextView(TextView targetTextView, ScrollView targetScrollView, SoundLite targetSound){

		textView = targetTextView;
		scrollView = targetScrollView;
		sound = targetSound;
		if(sound != null){
			// Preloads the typing effect so that startTypeSe finds it in the cache.
			sound.loadSe(R.raw.se_typing);
		}
		if(scrollView != null){
			scroll = true;
		}
		if(sound != null){
			typeSe = true;
		}

	}

	public void initMessage(){
		viewIndex = 0;
		viewText = "";
	}

	public void finish(){
		// Removing both message codes ends the typing loop.
		typeTextHandler.removeMessages(0);
		typeTextHandler.removeMessages(1);
		if(voiceTask != null){
			voiceTask.cancel(false);
		}
		if(sound != null){
			// This also releases the caller's SoundLite, so that object cannot be used afterward.
			sound.finish();
		}
		sound = null;
		textView = null;
		scrollView = null;
	}

	public void startTypeText(String pText){
		skipped = false;
		allText = pText;
		initMessage();
		textView.setText("");
		typeTextHandler.sendEmptyMessage(0);
	}

	public void startTypeText(String pText, String pUrl){
		voiceUrl = pUrl;
		startTypeText(pText);
	}

	public void stopTypeText(){
		if(typeSe){
			sound.stopTypeSe();
		}
		if(!voiceUrl.equals("")){
			sound.stopVoice();
		}
		typeTextHandler.removeMessages(0);
		typeTextHandler.removeMessages(1);
		if(voiceTask != null){
			voiceTask.cancel(false);
		}
	}

	public void skipTypeText(){

		if(!skipped){
			skipped = true;
			if(typeSe){
				sound.stopTypeSe();
			}
			typeTextHandler.removeMessages(0);
			typeTextHandler.removeMessages(1);
			if(voiceTask != null){
				voiceTask.cancel(false);
			}
			initMessage();
			textView.setText(allText);
			if(scroll){
				// Scrolls only when the text is longer than scrollIndex (50), which matches when
				// typing would have scrolled.
				char[] b = allText.toCharArray();
				int length = b.length;
				if(length > scrollIndex){
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler typeTextHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			// With a voice URL, this message adds no character: it returns and waits for the
			// AsyncTask to send message 1. Without a voice URL, the looping effect starts and the
			// first character appears in the same dispatch.
			if(msg.what == 0){
				if(typeSe){
					if( !voiceUrl.equals("")){
						startVoice();
						return;
					}else{
						sound.startTypeSe(R.raw.se_typing, 1f);
					}
				}
			}
			char[] b = allText.toCharArray();
			int length = b.length;
			if(viewIndex < length){
				// Each dispatch appends one character and schedules the next one 70 ms later, so
				// 10 characters take about 700 ms.
				viewText += String.valueOf(b[viewIndex]);
				textView.setText(viewText);
				viewIndex++;
				typeTextHandler.sendEmptyMessageDelayed(1, 70);
				// From the 51st character on, every step posts a scroll to the bottom.
				if( scroll && (viewIndex > scrollIndex) ){
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}else{
				// At the end, the loop effect is stopped and skipped is set, but only when sound
				// exists.
				if(typeSe){
					sound.stopTypeSe();
					skipped = true;
				}
			}
		}
	};

	// 音声の再生
	private void startVoice(){
		voiceTask = new startVoiceAsync();
		voiceTask.execute();
	}


	/**
	 * doInBackground does the blocking prepare off the main thread; onPostExecute runs on the main
	 * thread.
	 */
	private class startVoiceAsync extends AsyncTask<Object, Object, Boolean>{

		@Override
		protected Boolean doInBackground(Object... params) {
			return sound.startVoice(voiceUrl);
		}

		@Override
		protected void onPostExecute(Boolean playVoice){
			// If the voice could not play, the typing effect is used instead. In both cases typing
			// then starts with message 1.
			if(playVoice == false){
				sound.startTypeSe(R.raw.se_typing, 1f);
			}
			typeTextHandler.sendEmptyMessage(1);
		}

	}

}
