/*
 * Plays a browser game's audio, choosing sounds from the URLs of loaded pages: a looping
 * background track, short effects, jingles and streamed voice clips. startSound reads query values
 * and path fragments to pick an effect and a BGM number, and restarts the track only when that
 * number changes or nothing is playing. Effects go through one SoundPool and are cached by
 * resource id after their first load. BGM has its own MediaPlayer, while jingles and voices share
 * a second one, so they skip or interrupt each other and lower the BGM while they sound. The Async
 * wrappers run the same methods on AsyncTask threads, and three flags switch each category on or
 * off.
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
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.peldavio.dorakenbrowser2.R;

public class Sound
{
    /**
     * Plays the track chosen by bgmRes on a loop; it is reset and given a new source on every
     * startBgm call.
     */
    private MediaPlayer bgm = new MediaPlayer();
    /**
     * Shared by jingles and voice clips; the listeners set in startEtc lower the BGM while it
     * plays and restore it afterwards.
     */
    private MediaPlayer etc = new MediaPlayer();
    /**
     * Allows up to 120 effect streams at once, played on the music stream.
     */
    private SoundPool se = new SoundPool(120, AudioManager.STREAM_MUSIC, 0);

    /**
     * Number of the track now playing, 0 for none; startSound compares it with bgmRes so the same
     * track keeps running across pages.
     */
    public int bgmNow = 0;
    /**
     * Number of the track to start; startBgm turns it into a raw resource name, e.g. 5 becomes
     * "bgm5".
     */
    public int bgmRes = 0;
    /**
     * Left and right volume for the next effect; startSound and startSe(int, float) set it just
     * before playing and put it back to 1 afterwards.
     */
    public float seVolume = 1;

    private Context context;
    /**
     * Pool id of the latest effect request; the load listener in startSe reads this field to
     * decide what to play.
     */
    private Integer soundId;
    /**
     * When 1, startVoice stops the current clip instead of giving way to it.
     */
    private int voiceStop = 0;

    /**
     * Inserted into the voice directory path when the URL contains dirIndex=1.
     */
    public int navChar = 1;
    private String path = null;

    public boolean voiceCheck = true;
    public boolean bgmCheck = true;
    public boolean seCheck = true;

    /**
     * True while an effect is loading; startSe ignores every request until the load listener plays
     * it and clears the flag.
     */
    private boolean seLock = false;

    /**
     * Maps a raw resource id to its SoundPool id, so each effect is loaded only once.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();

    /**
     * Also sets bgmNow to 0, so the next startSound call starts a track even when its number
     * matches the one that was stopped.
     */
    public final Runnable delayStop = new Runnable()
    {
        @Override
        public void run()
        {
            stopBgm();
            bgmNow = 0;
        }
    };

    public Sound(Context context, boolean voiceCheck, boolean bgmCheck, boolean seCheck, int navChar)
    {
        this.context = context;
        this.voiceCheck = voiceCheck;
        this.bgmCheck = bgmCheck;
        this.seCheck = seCheck;
        this.navChar = navChar;

        // Appending a raw resource id to this prefix gives a URI that MediaPlayer can open, as
        // startBgm and startJingle do.
        path = "android.resource://" + context.getPackageName() + "/";

        // Gives both players do-nothing listeners; startBgm and startEtc later replace some of
        // them.
        setEventListener(bgm);
        setEventListener(etc);
    }

    /**
     * If the executor rejects the task, the request is only logged and no sound plays.
     */
    public void startSoundAsync(String url)
    {
        try
        {
            new StartSoundAsync().execute(url);
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs startSound with the first argument off the calling thread; the result is unused.
     */
    private class StartSoundAsync extends AsyncTask<String, Object, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            startSound(params[0]);

            return null;
        }
    }

    public void restartBgmAsync()
    {
        try
        {
            new ReStartBgmAsync().execute();
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the current bgmRes track off the calling thread, because prepare() blocks.
     */
    private class ReStartBgmAsync extends AsyncTask<String, Object, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            startBgm();

            return null;
        }
    }

    public void startVoiceAsync(String url)
    {
        try
        {
            new StartVoiceAsync().execute(url);
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    private class StartVoiceAsync extends AsyncTask<String, Object, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            startVoice(params[0]);

            return null;
        }
    }

    public void startJingleAsync(String url)
    {
        try
        {
            new StartJingleAsync().execute(url);
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
    }

    private class StartJingleAsync extends AsyncTask<String, Object, Object>
    {
        @Override
        protected Object doInBackground(String... params)
        {
            startJingle(params[0]);

            return null;
        }
    }

    /**
     * Example: for "...seft=3&vol=50", sePlay is 3, the effect comes from Util.getSeRes(3) at
     * volume Util.getSeVol(50), and seVolume then goes back to 1. Without seft, the menu sound
     * plays unless the URL has &boot=on.
     */
    public void startSound(String url)
    {
        int sePlay = 0;
        int res = 0;
        String result = "";

        if (url.contains("seft="))
        {
            result = Util.getClipString(url, "seft=([0-9]+)");
            // If no digits follow seft=, sePlay stays 0 and 0 is passed to Util.getSeRes.
            if (!result.equals(""))
            {
                sePlay = Integer.parseInt(result);
            }

            res = Util.getSeRes(sePlay);

            if (url.contains("vol="))
            {
                result = Util.getClipString(url, "vol=([0-9]+)");

                int vol = 0;
                if (!result.equals(""))
                {
                    vol = Integer.parseInt(result);
                }

                seVolume = Util.getSeVol(vol);
            }

            startSe(res);
            seVolume = 1;
        }
        else if (!url.contains("&boot=on"))
        {
            startSe(R.raw.se_menu1);
        }

        // ページのURLから再生するBGMを決める
        if (url.contains("bgm="))
        {
            result = Util.getClipString(url, "bgm=([0-9]+)");
            if (!result.equals(""))
            {
                bgmRes = Integer.parseInt(result);
            }
            else
            {
                // bgm= with no digits falls back to track 7, the same as an unrecognised page.
                bgmRes = 7;
            }

            // An explicit bgm=0 silences the music and returns before the path checks below.
            if (bgmRes == 0)
            {
                bgmNow = 0;
                stopBgm();

                return;
            }
        }
        else if (url.contains("mobile/index.php")
                || url.contains("member/index.php")
                || url.contains("newflash/peldavio4/inn4.php")
                || url.contains("monster_battle.php?page=result")
                || url.contains("result.php")
                || url.contains("mail_game_boss.php")
                || url.contains("zukan"))
        {
            bgmRes = 1;
        }
        else if (url.contains("monster_battle.php")
                || url.contains("newflash/vs2/battle3.php")
                || url.contains("newflash/vs2/battle.php")
                || url.contains("mail_game_dan.php")
                || url.contains("mail_game_field.php")
                || url.contains("newflash/rpg4/game.php")
                || url.contains("mail_game_custom.php")
                || url.contains("flashcommand=battle"))
        {
            bgmRes = 2;
        }
        else if (url.contains("mail_game_boss.php"))
        {
            bgmRes = 3;
        }
        else if (url.contains("mail_game_af3.php")
                || url.contains("newflash/peldavio4/tr.php"))
        {
            bgmRes = 4;
        }
        else if (url.contains("newflash/field2/")
                || url.contains("field.php")
                || url.contains("sdan4.php")
                || url.contains("page.php?page=index&stage=3&dir=stage3"))
        {
            bgmRes = 5;
        }
        else if (url.contains("dan.php")
                || url.contains("member/sdan")
                || url.contains("html5/peldavio/game.php?guid=on&menu=no&select=1")
                || url.contains("html5/peldavio/game.php?guid=on&menu=no&select=2")
                || url.contains("html5/peldavio/game.php?guid=on&menu=no&select=1&stage=2")
                || url.contains("game2.php?page=1_before&stage=2")
                || url.contains("game2.php?page=1&stage=2")
                || url.contains("html5/peldavio/game.php?guid=on&menu=no&select=2")
                || url.contains("game2.php?page=2_before&stage=2")
                || url.contains("game2.php?page=2&stage=2"))
        {
            bgmRes = 6;
        }
        else if (url.contains("rank")
                || url.contains("page.php?page=rank")
                || url.contains("mtp_ranking.php")
                || url.contains("meisei_ranking.php"))
        {
            bgmRes = 8;
        }
        else if (url.contains("game.php")
                || url.contains("page.php?page=index&stage=2&dir=stage2")
                || url.contains("html5/peldavio/map.php?guid=on&stage=1"))
        {
            bgmRes = 9;
        }
        else if (url.contains("member/battle_new")
                || url.contains("party.php?page=random")
                || url.contains("battle3.php")
                || url.contains("battle4.php")
                || url.contains("member/entry")
                || url.contains("boss_monster.php"))
        {
            bgmRes = 10;
        }
        else if (url.contains("af_pc.php")
                || url.contains("change.php"))
        {
            bgmRes = 11;
        }
        else if (url.contains("gacha")
                || url.contains("page.php?page=daily_quiz"))
        {
            bgmRes = 12;
        }
        else
        {
            bgmRes = 7;
        }

        // If the number changed, the old track stops and the new one starts. If it is the same but
        // not playing (for example after a jingle stopped it), it starts again. Otherwise it keeps
        // running.
        if (bgmNow != bgmRes)
        {
            bgmNow = bgmRes;
            stopBgm();
            startBgm();
        }
        else
        {
            if (bgm == null || !bgm.isPlaying())
            {
                startBgm();
            }
        }
    }

    /**
     * Sets a one-off volume for this effect only, then puts the default of 1 back.
     */
    public void startSe(int res, float seVolume)
    {
        this.seVolume = seVolume;
        startSe(res);
        this.seVolume = 1;
    }

    /**
     * A cached effect plays at once. An uncached one sets seLock, installs a load listener and
     * starts loading; the listener plays the id stored in soundId and clears the lock.
     */
    @SuppressLint("NewApi")
    public void startSe(int res)
    {
        if (seCheck)
        {
            if (seLock)
            {
                return;
            }

            soundId = soundIds.get(res);

            if (soundId == null)
            {
                seLock = true;
                se.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
                {
                    @Override
                    public void onLoadComplete(SoundPool se, int soundId,
                            int status)
                    {
                        if (Sound.this.soundId != null)
                        {
                            Sound.this.se.play(Sound.this.soundId, seVolume, seVolume, 0, 0, 1);
                            seLock = false;
                        }
                    }
                });
                soundId = se.load(context, res, 1);
                // Stored before loading ends, so later requests for this resource go straight to
                // play.
                soundIds.put(res, soundId);
            }
            else
            {
                se.play(soundId, seVolume, seVolume, 0, 0, 1);
            }
        }
    }

    /**
     * Sets the track number and starts it without the comparison startSound makes against bgmNow.
     */
    public void startBgm(int res)
    {
        bgmRes = res;
        startBgm();
    }

    public void startBgm()
    {
        if (bgmCheck)
        {
            try
            {
                // getIdentifier returns 0 when no resource has this name.
                int resId = getId("bgm" + bgmRes, "raw");

                // reset returns the player to its idle state, where setDataSource is allowed.
                bgm.reset();
                bgm.setDataSource(context, Uri.parse(path + resId));
                bgm.setLooping(true);
                // Playback starts in the prepared listener, not after prepare() returns.
                bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        bgm.start();
                    }
                });

                try
                {
                    bgm.prepare();
                }
                catch (IllegalStateException | IOException e)
                {
                    e.printStackTrace();
                }
            }
            catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while the track is playing; a paused or idle player is left unchanged, and bgmNow
     * is not touched.
     */
    public void stopBgm()
    {
        if (bgm != null)
        {
            if (bgm.isPlaying())
            {
                bgm.pause();
                bgm.reset();
            }
        }
    }

    /**
     * Has effect only while the track is playing; the value is not stored.
     */
    public void setVolumeBgm(float fVolume)
    {
        if (bgm != null)
        {
            if (bgm.isPlaying())
            {
                bgm.setVolume(fVolume, fVolume);
            }
        }
    }

    /**
     * Reads the jingle number from jingle=N and maps it through Util.getJingleRes. Unless
     * bgm_non_stop=on, the BGM stops first and does not restart until a later startSound call
     * finds it silent.
     */
    public void startJingle(String url)
    {
        String result = Util.getClipString(url, "jingle=([0-9]+)");

        if (!result.equals(""))
        {
            int jingle = Integer.parseInt(result);
            int resSound = Util.getJingleRes(jingle);

            if (!url.contains("bgm_non_stop=on"))
            {
                stopBgm();
            }

            startJingle(resSound);
        }
    }

    /**
     * Uses the BGM flag rather than a separate one, and does nothing while a voice or jingle is
     * already sounding.
     */
    public void startJingle(int res)
    {
        if (bgmCheck)
        {
            if (etc == null || !etc.isPlaying())
            {
                try
                {
                    etc.reset();
                    etc.setDataSource(context, Uri.parse(path + res));

                    startEtc();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Plays N.m4a from a remote voice folder when the URL has voice=N; voice=0 plays nothing. With
     * dirIndex=1 the folder also includes navChar, e.g. navChar 2 and voice=12 give
     * "…/voice1/2/12.m4a".
     */
    public void startVoice(String url)
    {
        if (voiceCheck)
        {
            // Normally a clip already playing wins and this request is dropped; with voiceStop at
            // 1, the new clip replaces it.
            if (voiceStop == 1)
            {
                stopVoice();
            }
            else if (etc != null && etc.isPlaying())
            {
                return;
            }

            String dir = "http://game-site.example/voice2/";

            if (url.contains("dirIndex=1"))
            {
                dir = "http://game-site.example/voice1/" + navChar + "/";
            }

            String regex = "voice=([0-9]{1,})";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(url);

            if (m.find())
            {
                String matchstr = m.group(1);
                if (!matchstr.equals("0"))
                {
                    String voiceFile = matchstr + ".m4a";

                    try
                    {
                        etc.reset();
                        etc.setDataSource(dir + voiceFile);

                        startEtc();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Appends the given path to the game host and stops any clip first. Returns false only when
     * voices are off or setup throws; a failure inside startEtc's prepare is logged there, so true
     * is still returned.
     */
    public boolean startVoice2(String url)
    {
        boolean isCompleted = false;

        if (voiceCheck)
        {
            try
            {
                if (etc != null)
                {
                    if (etc.isPlaying())
                    {
                        stopVoice();
                    }

                    etc.reset();
                    etc.setDataSource("http://game-site.example" + url);

                    startEtc();
                }

                isCompleted = true;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return isCompleted;
    }

    public void stopVoice()
    {
        if (etc != null)
        {
            if (etc.isPlaying())
            {
                etc.pause();
                etc.reset();
            }
        }
    }

    /**
     * On prepare, lowers a playing BGM to 0.3 and starts the clip. On completion, resets the
     * player so isPlaying is false for the next request, and brings a playing BGM back to full
     * volume.
     */
    private void startEtc()
    {
        etc.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (bgm != null)
                {
                    if (bgm.isPlaying())
                    {
                        bgm.setVolume(0.3f, 0.3f);
                    }
                }

                etc.start();
            }
        });
        etc.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                etc.reset();

                if (bgm != null)
                {
                    if (bgm.isPlaying())
                    {
                        bgm.setVolume(1, 1);
                    }
                }
            }
        });
        // prepare() is synchronous, so callers should use the Async wrappers to stay off the UI
        // thread.
        try
        {
            etc.prepare();
        }
        catch (IllegalStateException | IOException e)
        {
            e.printStackTrace();
        }
    }

    private int getId(String name, String defType)
    {
        // Returns 0 if nothing matches the name and type.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Installs empty listeners on the given player; onInfo returns false, meaning the info event
     * is not handled.
     */
    private void setEventListener(MediaPlayer mp)
    {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {}
        });

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {}
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                return false;
            }
        });

        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            public void onSeekComplete(MediaPlayer mp)
            {}
        });

        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            public void onVideoSizeChanged(MediaPlayer mp, int width,
                    int height)
            {}
        });
    }
}
