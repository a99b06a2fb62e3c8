/*
 * Plays three kinds of sound: short effects from a SoundPool keyed by resource id, looping
 * background music from an app resource through one MediaPlayer, and voice clips fetched from a
 * fixed URL prefix through another. Config flags set at construction gate each kind. resBgmCurt,
 * resBgmNext and volBgm carry the chosen track from startBgm(int, float) to startBgm(), and resSe
 * and volSe carry a pending effect to its load listener. While a voice plays, music drops to 0.3
 * volume. finish releases every player, so it must be the last call.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SoundLite2 {

	/**
	 * Static, so a new instance replaces the context for all instances, and finish clears it for
	 * all of them.
	 */
	static Context context;
	private MediaPlayer bgm = new MediaPlayer();
	private MediaPlayer voice = new MediaPlayer();
	private SoundPool se = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
	public int resSe = 0;
	public int resBgmCurt = 0;
	public int resBgmNext = 0;
	public float volSe = 1.0f;
	public float volBgm = 1.0f;
	public int streamId = 0;
	private String path = null;
	public boolean configBgm = true;
	public boolean configSe = true;
	public boolean configVoice = true;
	/**
	 * Maps a resource id to its SoundPool sample id; an entry means a load was requested, not that
	 * it has finished.
	 */
	@SuppressLint("UseSparseArrays") public HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

	/**
	 * BGMを停めて現在のBGMをクリアする
	 */
	final Runnable delayBgmStop = new Runnable() {
		@Override
		public void run() {
			stopBgm();
			// Clearing the current id makes the next startBgm(next, vol) with a nonzero id count
			// as a change and reload.
			resBgmCurt = 0;
		}
	};


	/**
	 * コンストラクタ
	 */
	public SoundLite2(Context m_context, boolean boolbgm, boolean boolse, boolean boolvoice) {
		context = m_context;
		configBgm = boolbgm;
		configSe = boolse;
		configVoice = boolvoice;

		path = "android.resource://" + context.getPackageName() + "/";
		setEventListener(bgm);
		setEventListener(voice);
	}


	/**
	 * SEをメモリにロードする
	 */
	public void loadSe(int resid) {
		soundIds.put(resid, se.load(context, resid, 1));
	}


	/**
	 * SEを再生する
	 */
	public void startSe(int resid, float vol) {
		startSe(resid, vol, 1.0f);
	}


	/**
	 * SEを再生する
	 */
	public void startSe(int resid, float vol, float rate) {

		// 設定OFFのときは再生しない
		if (!configSe) return;

		// メモリロード済みなら即時再生
		if (soundIds.containsKey(resid)) {
			se.play(soundIds.get(resid), vol, vol, 0, 0, rate);

		// メモリロードされていないならロード→ロード完了後に再生
		} else {
			resSe = resid;
			volSe = vol;
			// One listener serves the whole pool and is replaced on each unloaded request, so only
			// the latest resSe and volSe are tracked. The sample id check keeps completions of
			// other loads from playing it, and it always plays at rate 1.0.
			se.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0 && soundIds.containsKey(resSe) && soundIds.get(resSe) == sampleId) se.play(soundIds.get(resSe), volSe, volSe, 0, 0, 1.0f);
				}
			});
			soundIds.put(resid, se.load(context, resid, 1));
		}
	}


	/**
	 * タイピングSEを再生する
	 */
	@SuppressLint("NewApi")
	public void startTypeSe(int resid, float vol) {
		// 設定OFFのときは再生しない
		if (!configSe) return;
		// Loop -1 repeats until stopTypeSe. resid must already be in soundIds, because a missing
		// key unboxes null and throws NullPointerException.
		streamId = se.play(soundIds.get(resid), vol, vol, 0, -1, 1.0f);
	}


	/**
	 * タイピングSEを停める
	 */
	public void stopTypeSe() {
		// 設定OFFのときは何もしない
		if (!configSe) return;
		se.stop(streamId);
	}

	/**
	 * BGMを非同期で再生する
	 */
	public void startBgmAsync(int next, float vol) {
		// Runs startBgm on a worker thread because the prepare call in startBgm() blocks until the
		// player is ready.
		new StartBgmAsync().execute((Integer)next, (Float)vol);
	}

	class StartBgmAsync extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg) {
			startBgm((Integer)arg[0], (Float)arg[1]);
			return null;
		}
	}

	/**
	 * BGMを再生する
	 */
	public void startBgm(int next, float vol) {

		// 設定OFFのときは再生しない
		if (!configBgm) return;

		resBgmNext = next;
		volBgm = vol;

		// Example: while id 5 is playing, startBgm(7, v) sets the current id to 7, stops and
		// reloads; startBgm(5, v) while 5 is playing does nothing, not even a volume change.
		if (resBgmCurt != resBgmNext) {
			resBgmCurt = resBgmNext;
			stopBgm();
			startBgm();

		} else {
			// bgmがnullまたは停止しているとき
			if (bgm == null || !bgm.isPlaying()) {
				startBgm();
			}
		}
	}


	/**
	 * BGMを再生する
	 */
	public void startBgm() {
		try {
			// reset returns the player to idle, the only state in which setDataSource is allowed.
			bgm.reset();
			bgm.setDataSource(context, Uri.parse(path + resBgmNext));
			bgm.setVolume(volBgm, volBgm);
			bgm.setLooping(true);

			// Set before the synchronous prepare, which then fires onPrepared to start playback.
			bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					bgm.start();
				}
			});
			try {
				bgm.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * BGMを停める
	 */
	public void stopBgm() {
		if (bgm != null && bgm.isPlaying()) {
			bgm.pause();
			bgm.reset();
		}
	}


	/**
	 * 終了処理
	 */
	public void finish() {
		se.release();
		bgm.release();
		voice.release();
		context = null;
		soundIds = null;
	}


	/**
	 * BGM音量を設定する
	 */
	public void setVolumeBgm(float v) {
		// Leaves volBgm unchanged, so a later reload uses the earlier volume.
		if (bgm != null && bgm.isPlaying()) {
			bgm.setVolume(v, v);
		}
	}


	/**
	 * 音声を再生する
	 */
	public boolean startVoice(String soundfile) {

		// 設定OFFのときは再生しない
		if (!configVoice) return false;

		if (voice != null && voice.isPlaying()) {
			stopVoice();
		}
		try {
			voice.reset();
			// The argument is appended to a fixed URL prefix.
			soundfile = "http://media.example" + soundfile;
			voice.setDataSource(soundfile);
			return startvoice();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 音声を停める
	 */
	public void stopVoice() {
		if (voice != null && voice.isPlaying()) {
			voice.pause();
			voice.reset();
		}
	}


	/**
	 * 音声再生を開始する
	 */
	public boolean startvoice() {
		boolean flag = false;

		// Ducks music to 0.3 once the voice is ready; the completion listener resets the voice and
		// sets music back to 1.0, whatever volBgm was.
		voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (bgm != null && bgm.isPlaying()) {
					bgm.setVolume(0.3f, 0.3f);
				}
				voice.start();
			}
		});
		voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				voice.reset();
				if (bgm != null && bgm.isPlaying()) {
					bgm.setVolume(1.0f, 1.0f);
				}
			}
		});
		try {
			// prepare is synchronous and fetches the stream on the calling thread; true is
			// returned only if it succeeds.
			voice.prepare();
			flag = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}


	/**
	 * イベントリスナーを設定する
	 */
	public void setEventListener(MediaPlayer mp) {

		// No-op listeners; startvoice later replaces the voice player's completion listener.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
			}
		});
		mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});
	}

}
