/*
 * Plays the incoming-alert sound and vibration. One shared instance from getInstance loops the raw
 * alert clip with a repeating vibration from startAlarm until stopAlarm. The static
 * playNotification gives a single short sound and buzz without needing an instance.
 */
package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.veldavel.meritcabsdriver.R;

public class RingtonePlayer {
    private final Vibrator vibrator;
    private final Context context;
    /**
     * The durations alternate off and on in milliseconds, starting with a 0 ms delay. Passed to
     * vibrate with repeat index 0, the pattern replays from the start until cancelled.
     */
    long[] vibratePattern = {0, 2000, 200, 100, 3000, 200, 100, 4000, 100, 50};
    private MediaPlayer player;

    public RingtonePlayer(Context context) {
        player = MediaPlayer.create(context, R.raw.alert);
        player.setLooping(true);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.context = context;
    }

    /**
     * The instance is created once by the synchronized getInstance. The context passed first is
     * kept, and later contexts are ignored.
     */
    static volatile RingtonePlayer instance;

    public static synchronized RingtonePlayer getInstance(Context context) {
        if (instance == null)
            instance = new RingtonePlayer(context);
        return instance;
    }

    public static void playNotification(Context context) {

        // Sound and vibration sit in separate try blocks, so a failure in one still lets the other
        // run.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            ErrorLog.logException(2, "playNotif", e);
        }

        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1500); //* Vibrate for 1.5 seconds

        }
        catch ( Exception e){
            ErrorLog.logException(2, "playNotif", e);
        }
    }

    public void startAlarm() {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The music stream, which MediaPlayer uses by default, is set to its maximum before
            // the alert plays.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 100);
        } catch (Exception e) {
            ErrorLog.logException(2, "ringtoneplayer", e);
        }

        try {
            if (player != null) {
                // A stopped MediaPlayer cannot start again without being prepared, so the old one
                // is released and a fresh one is created before each alarm.
                player.release();
                player = MediaPlayer.create(context, R.raw.alert);

            }
            player.setLooping(true);
            player.start();
            vibrator.vibrate(vibratePattern, 0);
        } catch (Exception e) {
            ErrorLog.logException(0, "ringtone", e);
        }
    }


    public void stopAlarm() {
        try {
            // The player is stopped only while it is playing, and it is kept so that startAlarm
            // can release and replace it.
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        } catch (Exception e) {
            ErrorLog.logException(0, "ringtone", e);
        }
        try {
            // This cancels the repeating pattern started by startAlarm, which otherwise runs until
            // cancelled.
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();
        } catch (Exception e) {
            ErrorLog.logException(0, "ringtone", e);
        }
    }
}
