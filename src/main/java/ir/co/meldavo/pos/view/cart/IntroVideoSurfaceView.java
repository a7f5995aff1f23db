/*
 * Plays a looping raw-resource video on its own surface, choosing the clip by the hosting
 * activity. When the surface is created, a new MediaPlayer is built and synchronously prepared,
 * then the view resizes itself to full width at the video's aspect ratio. onPrepared attaches the
 * surface, enables looping and starts playback. surfaceDestroyed stops and releases the player, so
 * each surface lifetime owns exactly one player.
 */
package ir.co.meldavo.pos.view.cart;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ir.co.meldavo.pos.R;

import java.io.IOException;

import logging.ViewLogger;

public class IntroVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener
{

    private MediaPlayer mediaPlayer;


    public IntroVideoSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        setup();
    }


    private void setup() {
        // Puts the surface above the window, so the video draws over other views in the same area.
        setZOrderOnTop(true);
        ViewLogger.debug(this,"init");
        getHolder().addCallback(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.setDisplay(getHolder());
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ViewLogger.debug(this, "surfaceCreated: ");
        Resources resources;
        int video ;
        // A CartActivity host gets insert_cart_anim; any other host gets v_barcode.
        if(getContext() instanceof CartActivity) {
            resources = getResources();
            video = R.raw.insert_cart_anim;

        } else {
            resources = getResources();
            video = R.raw.v_barcode;
        }
        AssetFileDescriptor afd = resources.openRawResourceFd(video);

        try
        {
            // Any player left from an earlier surface is stopped and released before a new one
            // replaces it, so no decoder is leaked.
            if (mediaPlayer != null) {
                ViewLogger.debug(this,"surfaceCreated:  set data source");
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running during playback, which requires the
            // WAKE_LOCK permission.
            mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // A raw resource lives inside the APK file, so the start offset and declared length
            // limit playback to just that entry.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            mediaPlayer.setOnPreparedListener(this);

            // prepare() blocks until the media is ready, which is why the video dimensions can be
            // read right afterward.
            mediaPlayer.prepare();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            try {
                // The descriptor is closed whether setDataSource and prepare succeeded or threw.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        int screenHeight = getHeight();
        int screenWidth = getWidth();

        android.view.ViewGroup.LayoutParams lp = getLayoutParams();

        // fill the width and keep the video's aspect ratio
        lp.width = screenWidth;
        // The height is scaled to keep the aspect ratio. For example, a 640x480 video in a
        // 1080px-wide view gives 480/640 × 1080 = 810.
        lp.height = (int) ((float) videoHeight / (float) videoWidth * (float) screenWidth);

        setLayoutParams(lp);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Nulling the field after release keeps surfaceCreated from stopping an already
            // released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
