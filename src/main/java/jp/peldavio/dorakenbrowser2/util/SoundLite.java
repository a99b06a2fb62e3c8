/*
 * Plays sound for the app through three players: a SoundPool for short effects, one MediaPlayer
 * for looping background music and one MediaPlayer for voice clips. Each kind is switched on or
 * off for good by the constructor flags. Effects are cached in soundIds by resource ID, and an
 * effect that is not cached yet is loaded and then played once loading completes. While a voice
 * clip plays, the background music is turned down to 0.3, and it is set back to 1.0 when the clip
 * ends. finish releases all three players and must be the last call.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.SparseIntArray;

import java.io.IOException;

public class SoundLite { 
	private Context context;

	// 効果音
	private SoundPool se = new SoundPool(30,AudioManager.STREAM_MUSIC,0);
	// ＢＧＭ
	private MediaPlayer bgm = new MediaPlayer();
	// 音声
	private MediaPlayer voice = new MediaPlayer();

	/**
	 * resSe and volSe keep the resource and volume of the latest uncached startSe request, because
	 * the load-complete listener reads them later.
	 */
	private int resSe = 0;
	/**
	 * The track number now selected; startBgm(int,float) compares it with resBgmNext to decide
	 * whether to restart. Both start at 0.
	 */
	private int resBgmCurt = 0;
	private int resBgmNext = 0;

	private float volSe = 1.0f;
	private float volBgm = 1.0f;

	// タイプのストリームID
	private int streamId = 0;

	// リソースのパス
	private String path = null;

	// コンフィグ
	private boolean configBgm = true;
	private boolean configSe = true;
	private boolean configVoice = true;

	/**
	 * Maps a raw resource ID to its SoundPool sample ID; the code reads 0 from get(res, 0) as "not
	 * loaded yet".
	 */
	private SparseIntArray soundIds = new SparseIntArray();

	/**
	 * コンストラクタ
	 * @param ctx
	 */
	public SoundLite(Context ctx, boolean bgmFlag,boolean seFlag,boolean voiceFlag) {
		// Context保持
		context = ctx;
		// コンフィグ
		configBgm = bgmFlag;
		configSe = seFlag;
		configVoice = voiceFlag;

		// リソースのパス
		path = "android.resource://" + context.getPackageName() + "/" ;

		//イベント登録
		setEventListener(bgm);
		setEventListener(voice);
	}

	/**
	 * 終了処理
	 */
	public void finish(){
		// After this the object cannot be reused: soundIds becomes null, so loadSe or startSe
		// would throw NullPointerException.
		se.release();	//音声開放
		bgm.release();
		voice.release();
		context = null;
		soundIds = null;
	}

	/**
	 * 効果音の事前登録
	 * @param res 効果音用リソースのＩＤ
	 */
	public void loadSe(int res){
		// The sample ID is stored as soon as load returns, before the asynchronous load has
		// finished.
		soundIds.put(res, se.load(context,res,1));
	}

	/**
	 * 効果音を再生
	 * @param res 効果音用リソースのＩＤ
	 * @param vol ボリューム 0.0から1.0
	 */
	public void startSe(int res, float vol){
		startSe(res, vol, 1.0f);
	}

	// 効果音を再生
	public void startSe(int res, float vol, float ratio){

		// コンフィグ
		if(!configSe){
			return;
		}

		// Cached path: the effect plays at once, with no loop, priority 0 and the given playback
		// rate.
		int soundId = soundIds.get(res,0);
		if (soundId != 0) {
			se.play(soundId,vol,vol,0,0,ratio);
		} else {
			resSe = res;
			volSe = vol;	//0から1の範囲で設定
			// Uncached path: each call replaces the listener, so only the latest requested
			// resource is matched. It plays only when status is 0 and the loaded sampleId equals
			// the ID stored for resSe.
			se.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					int soundId = soundIds.get(resSe, 0);
					if (status == 0 && soundId != 0 && soundId == sampleId) {
						se.play(soundId, volSe, volSe, 0, 0, 1f);
					}
				}
			});
			soundIds.put(res,se.load(context,res, 1));
		}
	}

	/**
	 * タイプ用の効果音を再生
	 * @param res 効果音用リソースのＩＤ
	 * @param vol ボリューム 0.0から1.0
	 */
	void startTypeSe(int res, float vol){

		// コンフィグ
		if(!configSe || (se==null)){
			return;
		}

		// Loop -1 repeats until stopTypeSe stops the stream kept in streamId. A resource not
		// loaded with loadSe looks up as 0.
		streamId = se.play(soundIds.get(res),vol,vol,0,-1,1f);

	}

	// タイプ用の効果音を止める
	public void stopTypeSe(){

		// コンフィグ
		if(!configSe || (se==null)){
			return;
		}

		se.stop(streamId);
	}

	// BGMを再生
	public void startBgm(final int res, final float vol){

		// コンフィグ
		if(!configBgm){
			return;
		}

		// The no-argument startBgm reads resBgmNext and volBgm, so both must be set before it is
		// called.
		resBgmNext = res;
		volBgm = vol;

		// A new track stops the old one first. The same track restarts only if nothing is playing;
		// for example, a second startBgm(3, 1f) does nothing while track 3 plays.
		if(resBgmCurt != resBgmNext){
			resBgmCurt = resBgmNext;
			stopBgm();
			startBgm();
		}else{
			if( (bgm == null) || !bgm.isPlaying() ){
				startBgm();
			}
		}

	}

	// BGMを再生
	public void startBgm(){

		try {
			int id;
			// Track n resolves to the raw resource named "bgm" + n; for example, res 2 gives
			// "bgm2".
			id = getId( "bgm" + resBgmNext, "raw");
			// reset returns the player to the idle state, so setDataSource can be called again on
			// a reused player.
			bgm.reset();
			bgm.setDataSource(context, Uri.parse(path + id));
			bgm.setVolume(volBgm, volBgm);
			bgm.setLooping(true);
			bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					bgm.start();
				}
			});
			// prepare blocks; on success the prepared listener starts looping playback. Any
			// exception is printed and swallowed, which leaves the music silent.
			bgm.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// BGMを停止
	public void stopBgm(){
		// Pause and reset happen only while playing; a player that is paused or prepared is left
		// as it is.
		if( (bgm != null) && bgm.isPlaying() ){
			bgm.pause();
			bgm.reset();
		}
	}

	/**
	 * BGMのボリューム
	 * @param pVol 0から1.0の範囲
	 */
	public void setVolumeBgm(float pVol){
		// Only a playing track changes, and volBgm is not updated, so the next startBgm uses the
		// earlier volume.
		if( (bgm != null) && bgm.isPlaying() ){
			bgm.setVolume(pVol, pVol);
		}
	}

	// 音声を再生 実行結果のboolean
	public boolean startVoice(final String url){

		// コンフィグ
		if(!configVoice){
			return false;
		}

		boolean flag = false;

		try {

			if (voice != null) {
				if( voice.isPlaying() ){
					stopVoice();
				}
				voice.reset();
				// url is appended to a fixed prefix to form the stream source.
				voice.setDataSource("http://voice.example" + url);
			}

			// Returns true only when the data source was set and prepare succeeded. An exception
			// from setDataSource leaves the result false.
			flag = startvoice();

		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return flag;

	}

	// 音声を停止
	public void stopVoice(){
		if( (voice != null) && voice.isPlaying() ){
			voice.pause();
			voice.reset();
		}
	}

	/**
	 * Installs the prepared and completion listeners, then prepares the clip synchronously.
	 * Returns false if prepare throws.
	 */
	private boolean startvoice(){

		boolean flag = true;
		voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Ducks the background music to 0.3 while the voice plays.
				float vol = 0.3f;
				if( (bgm != null) && bgm.isPlaying() ){
					bgm.setVolume(vol,vol);
				}
				voice.start();
			}
		});
		voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Resetting lets the next startVoice set a new source. The music goes back to 1.0,
				// not to volBgm.
				voice.reset();
				float vol = 1.0f;
				if( (bgm != null) && bgm.isPlaying() ){
					bgm.setVolume(vol,vol);
				}
			}
		});
		//dataSourceをセットしてすぐにはstartできない。このためOnPreparedListenerが必要
		try {
			voice.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			flag = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			flag = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			flag = false;
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		}

		return flag;

	}

	private int getId( String name, String defType){
		int id;
		// Resources.getIdentifier returns 0 when no resource has that name and type.
		id = context.getResources().getIdentifier(name, defType, context.getPackageName() );
		return id;
	}

	private void setEventListener(MediaPlayer mediaPlayer) {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer media) {
			}
		});

		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});

		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
			}
		});

		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
	}

}
