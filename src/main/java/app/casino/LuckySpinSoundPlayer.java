/*
 * Plays the lucky-spin sound effects through one SoundPool. The constructor loads thirteen raw
 * samples and keeps their sample ids. Each play method checks the enabled flag and the pool,
 * starts its sample and stores the returned stream id. setVolumeOn changes the shared volume and
 * pushes it to every stream that has an id, keeping each stream's left/right balance. release
 * frees the pool, and later play and stop calls then do nothing until setVolumeOn rebuilds it.
 */
package app.casino;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MyApplication;

import dating.tindoo.app.R;

import app.util.Logger2;

public class LuckySpinSoundPlayer implements SoundPool.OnLoadCompleteListener
{
    /**
     * Null before loadSounds and after release. Every play and stop method returns early while it
     * is null, and loadSounds rebuilds it only when it is null.
     */
    private SoundPool soundPool;

    /**
     * Sample ids returned by SoundPool.load, one per effect. play takes these ids, and they only
     * mean something to the pool that returned them.
     */
    private int wonSound3;
    private int wonSound6;
    private int wonSound10;
    private int wonSound60;
    private int wonSound120;
    private int wonSound300;
    private int wonSound999;
    private int spinningWheelSound;
    private int spinningWheelAltSound;
    private int spinningWheelRightSound;
    private int lostSound;
    private int stoppingWheelSound;
    private int pressedButtonSound;

    /**
     * Stream ids from the latest play of each sample. 0 means never played or a failed play, since
     * SoundPool.play returns 0 on failure, and applyVolumes skips zeros. Each new play overwrites
     * the id, so only the newest stream of a sample is tracked.
     */
    private int wonSound3Stream;
    private int wonSound6Stream;
    private int wonSound10Stream;
    private int wonSound60Stream;
    private int wonSound120Stream;
    private int wonSound300Stream;
    private int wonSound999Stream;
    private int spinningWheelStream;
    private int spinningWheelAltStream;
    private int spinningWheelRightStream;
    private int lostSoundStream;
    private int stoppingWheelStream;
    private int pressedButtonStream;
    /**
     * Read by every play call and by applyVolumes. Only setVolumeOn changes it, and only to 1.0 or
     * 0.0.
     */
    private float volume = 1.0f;
    private boolean volumeOn = true;
    /**
     * Blocks new plays only. Clearing it does not stop or mute streams that are already sounding.
     */
    private boolean enabled = true;

    /**
     * Static, so across all instances only the first failed load is reported. Later failures only
     * reach the debug log.
     */
    private static boolean errorLogged = false;

    public LuckySpinSoundPlayer()
    {
        loadSounds();
    }

    private void loadSounds()
    {
        // This guard makes the method idempotent. The constructor builds the pool, and later calls
        // from applyVolumes rebuild it only after release has set it to null.
        if (soundPool != null)
            return;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();

        // Thirteen samples are loaded below, so a cap of 13 streams lets every effect sound at the
        // same time.
        soundPool	= new SoundPool.Builder().setMaxStreams(13).setAudioAttributes(audioAttributes).build();
        // Registered before the loads, so the onLoadComplete callback for each of them reaches
        // this object.
        soundPool.setOnLoadCompleteListener(this);
        // load returns a sample id at once, but decoding finishes asynchronously and ends in
        // onLoadComplete. A play issued before that may produce no sound.
        wonSound3 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_3, 0);
        wonSound6 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_6, 0);
        wonSound10 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_10, 0);
        wonSound60 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_60, 0);
        wonSound120 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_120, 0);
        wonSound300 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_300, 0);
        wonSound999 = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_won_999, 0);
        lostSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_lost, 0);
        // All three spinning-wheel ids come from the same raw resource. Their play methods differ
        // only in pan: left-weighted, centred and right-weighted.
        spinningWheelSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_spinning_wheel, 0);
        spinningWheelAltSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_spinning_wheel, 0);
        spinningWheelRightSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_spinning_wheel, 0);
        stoppingWheelSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_stopping_wheel, 0);
        pressedButtonSound = soundPool.load(MyApplication.getInstance(), R.raw.lucky_spin_pressed_button, 0);
    }

    private void applyVolumes()
    {
        // Rebuilds the pool if release nulled it, so the setVolume calls below never meet a null
        // pool.
        loadSounds();
        if (wonSound3Stream != 0)
            soundPool.setVolume(wonSound3Stream, volume, volume);
        if (wonSound6Stream != 0)
            soundPool.setVolume(wonSound6Stream, volume, volume);
        if (wonSound10Stream != 0)
            soundPool.setVolume(wonSound10Stream, volume, volume);
        if (wonSound60Stream != 0)
            soundPool.setVolume(wonSound60Stream, volume, volume);
        if (wonSound120Stream != 0)
            soundPool.setVolume(wonSound120Stream, volume, volume);
        if (wonSound300Stream != 0)
            soundPool.setVolume(wonSound300Stream, volume, volume);
        if (wonSound999Stream != 0)
            soundPool.setVolume(wonSound999Stream, volume, volume);
        if (lostSoundStream != 0)
            soundPool.setVolume(lostSoundStream, volume, volume);
        // Uses the same per-channel ratios as the play methods, so muting and then unmuting
        // restores the original pan. With volume 1.0 this stream returns to 0.75 left and 0.25
        // right.
        if (spinningWheelStream != 0)
            soundPool.setVolume(spinningWheelStream, volume * 0.75f, volume * 0.25f);
        if (spinningWheelAltStream != 0)
            soundPool.setVolume(spinningWheelAltStream, volume * 0.5f, volume * 0.5f);
        if (spinningWheelRightStream != 0)
            soundPool.setVolume(spinningWheelRightStream, volume * 0.25f, volume * 0.75f);
        if (stoppingWheelStream != 0)
            soundPool.setVolume(stoppingWheelStream, volume, volume);
        if (pressedButtonStream != 0)
            soundPool.setVolume(pressedButtonStream, volume * 0.75f, volume * 0.75f);
    }

    public boolean isVolumeOn()
    {
        return volumeOn;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Every play method has this shape. It skips when disabled or released, plays once (loop 0) at
     * priority 1 and rate 1.0, stores the stream id, and reports any exception instead of throwing
     * it to the caller.
     */
    public void playLostSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            lostSoundStream = soundPool.play(lostSound, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playPressedButtonSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            // Button clicks sound at three quarters of the current volume on both channels.
            pressedButtonStream = soundPool.play(pressedButtonSound, volume*0.75f, volume*0.75f, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playSpinningWheelSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            // Left-weighted pan: 0.75 left and 0.25 right at full volume. After setVolumeOn(false)
            // both are 0, so the stream still plays, silently.
            spinningWheelStream = soundPool.play(spinningWheelSound, volume*0.75f, volume*0.25f, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playSpinningWheelAltSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            spinningWheelAltStream = soundPool.play(spinningWheelAltSound, volume*0.5f, volume*0.5f, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playSpinningWheelRightSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            spinningWheelRightStream = soundPool.play(spinningWheelRightSound, volume*0.25f, volume*0.75f, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playStoppingWheelSound()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            stoppingWheelStream = soundPool.play(stoppingWheelSound, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound10()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound10Stream = soundPool.play(wonSound10, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound120()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound120Stream = soundPool.play(wonSound120, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound3()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound3Stream = soundPool.play(wonSound3, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound300()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound300Stream = soundPool.play(wonSound300, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound6()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound6Stream = soundPool.play(wonSound6, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound60()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound60Stream = soundPool.play(wonSound60, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    public void playWonSound999()
    {
        if (!enabled)
            return;
        if (soundPool == null)
            return;
        try
        {
            wonSound999Stream = soundPool.play(wonSound999, volume, volume, 1, 0, 1.0f);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportException(t);
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleID, int status)
    {
        // status 0 means the sample loaded; any other value is a failure.
        String error = "SoundPool onLoadComplete. sampleID: " + sampleID + " status: " + status;
        if (status != 0 && !errorLogged)
        {
            errorLogged = true;
            ErrorReporter.reportError(new Throwable(error), error);
        }
        // Every load result is logged, whether or not it was reported above.
        Logger2.debug("SoundPool", error);
    }

    public void release()
    {
        if (soundPool != null)
        {
            // Frees every sample and stream of the pool. Nulling the field turns later play and
            // stop calls into no-ops until loadSounds runs again, which only setVolumeOn does,
            // through applyVolumes.
            soundPool.release();
            soundPool = null;
        }
    }

    public void setVolumeOn(boolean volumeOn)
    {
        this.volumeOn = volumeOn;
        // Muting works by zero volume rather than by stopping. Running streams keep playing
        // silently and become audible again when volume is turned back on, if they are still
        // playing.
        volume = volumeOn ? 1.0f : 0.0f;
        applyVolumes();
    }

    public void setEnabled(boolean enabled)
    {
        // Affects only later play calls. No stream is stopped or re-volumed here.
        this.enabled = enabled;
    }

    public void stopSpinningWheelSound()
    {
        // Only the three spinning-wheel streams have stop methods; the other effects run to their
        // end. A stored id of 0 means nothing was played, so there is nothing to stop.
        if (spinningWheelStream != 0 && soundPool != null)
        {
            try
            {
                soundPool.stop(spinningWheelStream);
            }
            catch (Throwable t)
            {
                ErrorReporter.reportException(t);
            }
        }
    }

    public void stopSpinningWheelAltSound()
    {
        if (spinningWheelAltStream != 0 && soundPool != null)
        {
            try
            {
                soundPool.stop(spinningWheelAltStream);
            }
            catch (Throwable t)
            {
                ErrorReporter.reportException(t);
            }
        }
    }

    public void stopSpinningWheelRightSound()
    {
        if (spinningWheelRightStream != 0 && soundPool != null)
        {
            try
            {
                soundPool.stop(spinningWheelRightStream);
            }
            catch (Throwable t)
            {
                ErrorReporter.reportException(t);
            }
        }
    }
}
