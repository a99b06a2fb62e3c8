/*
 * Plays one looping scene video from local storage in a full-width surface, with a blinking text
 * overlay, and on close returns to a main screen that loads the next URL. onCreate reads the
 * launching "url" extra, picks the video file and the next URL from it, adjusts music volume from
 * the saved BGM setting and sizes the surface; playback starts only once surfaceCreated fires. A
 * static Handler drives the blink loop through the static view and animation fields. The close
 * button, the missing-file path and the player error path all share one exit that restores volume,
 * stops the blink and releases the player.
 */
package jp.peldavio.dorakenbrowser2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.peldavio.dorakenbrowser2.util.LocalFiles;
import jp.peldavio.dorakenbrowser2.util.SoundLite;
import jp.peldavio.dorakenbrowser2.util.Util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class SceneVideoActivity extends Activity implements SurfaceHolder.Callback {
    static Context context;
    /**
     * Static so the static alphaHandler can reach it; onDestroy sets it to null, which is what
     * ends the blink loop.
     */
    static TextView textViewBlink = null;
    static AlphaAnimation alphaIn = null;
    static AlphaAnimation alphaOut = null;
    SoundLite sound;
    /**
     * Target of the close button: UI1MainActivity when the classic-UI setting is on, otherwise
     * UI2MainActivity.
     */
    Class<?> className = null;
    /**
     * Stream volume as found at start; a value of 0 means there is nothing to restore, so every
     * restore step is skipped.
     */
    int musicVolume = 0;
    /**
     * True, so the scene repeats until the user closes it.
     */
    boolean setLooping = true;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView;
    LinearLayout linearLayoutBlink = null;
    /**
     * Decoded URL handed to the next screen under the loadUrl extra.
     */
    String nextUrl = null;
    String video2;
    AudioManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = getApplicationContext();

        // 画面再開用のURLを取り出します
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // プリファレンス
        final SharedPreferences prefFrame = getSharedPreferences("frame", 0);
        // Width stored by SplashActivity.saveFrame; it defaults to 0 when nothing was stored,
        // which gives a zero-sized video surface.
        int displayWidth = prefFrame.getInt("displayWidth", 0);
        final SharedPreferences pref = getSharedPreferences("config", 0);
        final boolean bgmCheck = pref.getBoolean("bgmCheck", true);
        final boolean seCheck = pref.getBoolean("seCheck", true);
        final boolean voiceCheck = pref.getBoolean("voiceCheck", true);
        final boolean classicCheck = pref.getBoolean("classicCheck", false);

        // コンテントビュー
        setContentView(R.layout.activity_scene_video);

        // ローディングメッセージ
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        textViewBlink = (TextView)findViewById(R.id.textViewBlink);
        linearLayoutBlink = (LinearLayout)findViewById(R.id.linearLayoutBlink);

        // 次ページのURLをデコードします
        nextUrl = Util.getClipString(url, "next_url=([^&]+)");
        String videoStr = Util.getClipString(url, "video=([^&]+)");
        // An empty clip falls back to scene 1; a clip of 3 gives video_scene3.mp4, one of the
        // names SplashActivity downloads.
        if (videoStr.equals("")) videoStr = "1";
        video2 = "video_scene" + videoStr + ".mp4";
        URLCodec codec = new URLCodec();
        try {
            // If decoding fails the stack trace is printed and nextUrl keeps its still-encoded
            // form.
            nextUrl = codec.decode(nextUrl, "UTF-8");
        } catch (UnsupportedEncodingException | DecoderException e) {
            e.printStackTrace();
        }

        // 初期化
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // With BGM turned off the whole music stream is muted, not only this video; the level
        // saved in musicVolume is put back on close or destroy.
        if (!bgmCheck && musicVolume != 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        // 効果音
        sound = new SoundLite(getApplicationContext(), bgmCheck, seCheck, voiceCheck);
        sound.loadSe(R.raw.se11);
        // The classic setting defaults to false here, so without a saved value the close button
        // opens UI2MainActivity.
        className = classicCheck ? UI1MainActivity.class : UI2MainActivity.class;

        // リサイズ
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registering the callback is what starts playback later: surfaceCreated opens the file
        // once the surface exists.
        surfaceHolder.addCallback(this);
        // Keeps a 640:960 aspect at full screen width, e.g. a width of 1080 gives 1080 / 640 * 960
        // = 1620 pixels high, centred in the parent.
        int videoHeight = (int)((double)displayWidth / (double)640 * (double)960);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, videoHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);

        // テキスト点滅の準備
        // 点滅Blink用アニメーション設定
        // 次第に現れる
        alphaIn = new AlphaAnimation(0f, 1f);
        // 次第に消える
        alphaOut = new AlphaAnimation(1f, 0f);
        alphaIn.setDuration(500);
        alphaOut.setDuration(500);

        // Sends message 0 so the loop begins with a fade-in.
        startAlpha();
    }

    // 閉じるボタンをタップ
    public void onClickClose(View v) {
        // v is never read, so surfaceCreated and the error listener pass null to reuse this exit.
        // Volume is restored only if it was nonzero at start.
        if (musicVolume != 0) {
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
            }
        }
        sound.startSe(R.raw.se11, 0.3f);
        stopAlpha();
        // The player is stopped and released before leaving, so the later surface teardown finds
        // nothing left to free.
        resetMediaPlayer();
        Intent intent = new Intent(getApplicationContext(), className);
        intent.putExtra("loadUrl", nextUrl);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicVolume != 0 && am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        }
        sound.finish();
        className = null;
        sound = null;
        context = null;
        surfaceView = null;
        // Clearing the static fields ends the blink loop, because alphaHandler stops rescheduling
        // once textViewBlink is null.
        textViewBlink = null;
        linearLayoutBlink = null;
        System.runFinalization();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // フェードインフェードアウトハンドラ
    private static Handler alphaHandler = new Handler() {
        // Two-state loop: message 0 fades the text in and schedules message 1 after 1000 ms;
        // message 1 fades it out and schedules message 0 after 500 ms, a 1.5 second cycle in which
        // each animation itself runs 500 ms.
        public void handleMessage(Message msg) {
            if (textViewBlink != null) {
                Message massage = new Message();
                int interval = 500;

                switch (msg.what) {
                    case 0:
                        // フェードイン
                        massage.what = 1;
                        interval = 1000;
                        textViewBlink.startAnimation(alphaIn);
                        break;
                    case 1:
                        // フェードアウト
                        massage.what = 0;
                        interval = 500;
                        textViewBlink.startAnimation(alphaOut);
                        break;
                }
                sendMessageDelayed(massage, interval);
            }
        }
    };

    // フェード開始
    public void startAlpha() {
        alphaHandler.sendEmptyMessage(0);
    }

    // フェードストップ
    public void stopAlpha() {
        // Both codes are removed because whichever step is pending would keep the loop alive.
        alphaHandler.removeMessages(0);
        alphaHandler.removeMessages(1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {

            // A null descriptor means the scene file is not available locally, so the screen
            // leaves at once for the next URL.
            FileDescriptor fd = LocalFiles.readRaw(context, video2);
            if (fd == null) {
                onClickClose(null);
            } else {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                else {
                    // A player left from an earlier surface is reset and reused rather than
                    // recreated.
                    mediaPlayer.reset();
                }
                mediaPlayer.setDataSource(fd);
                mediaPlayer.setLooping(setLooping);
                mediaPlayer.setDisplay(holder);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            mediaPlayer.start();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Any playback error leaves the screen as if the close button were tapped.
                        onClickClose(null);
                        return false;
                    }
                });
            }

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Without a surface the player has no display, so it is released; the next surfaceCreated
        // builds a fresh one.
        resetMediaPlayer();
    }

    public void resetMediaPlayer() {
        // The field is set to null after release, so close, surface teardown and errors can each
        // call this in any order.
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never reached a started or
                // prepared state; it is caught so release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
