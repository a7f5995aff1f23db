package sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;

import app.settings.AppPreferences;
import logging.AppLogger;

/**
 * Plays one of the app's {@code R.raw} sounds. Beeps always play; the spoken prompts
 * ({@code s_amount}, {@code s_pass}, {@code s_bill_id}, {@code s_payment_id}, {@code v_barcode})
 * play while the help voice setting is on, and the spoken results ({@code s}, {@code s_resid})
 * while the result voice setting is on. A sound that can't be played is logged and skipped.
 */
public final class SoundPlayer {

    private SoundPlayer() {
    }

    public static void play(Context context, int rawRes) {
        if (context == null || !allowed(context, rawRes))
            return;
        try {
            MediaPlayer player = MediaPlayer.create(context, rawRes);
            if (player == null) {
                AppLogger.warn(SoundPlayer.class, "cannot play sound " + rawRes);
                return;
            }
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (RuntimeException e) {
            AppLogger.warn(SoundPlayer.class, "cannot play sound " + rawRes + ": " + e.getMessage());
        }
    }

    private static boolean allowed(Context context, int rawRes) {
        String name;
        try {
            name = context.getResources().getResourceEntryName(rawRes);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        if (name.equals("s") || name.equals("s_resid"))
            return AppPreferences.getInstance().isVoiceResultEnabled();
        if (name.startsWith("s_") || name.startsWith("v_"))
            return AppPreferences.getInstance().isVoiceEnabled();
        return true;
    }
}
