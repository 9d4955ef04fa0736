/*
 * Drives one AudioPlayer bound to a SeekBar through load, stop, togglePlayPause and a second load.
 * It judges playback only by whether the bar's progress grows while the main looper's clock is
 * advanced.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /** The bar's position after half a second more of playing. */
    private static int progressLater(SeekBar bar) {
        // Advances the main looper's clock by 500 ms, running the tasks due in that time, before
        // the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return bar.getProgress();
    }

    @Test
    public void playsAgainAfterStopAndStartsAFileLoadedWhileAnotherPlays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every source reports 3000 ms of length and no preparing delay, so playback can start as
        // soon as it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A call in a state that a device's player refuses fails the test.
        ShadowMediaPlayer.setCreateListener((media, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        File temp = new File(context.getCacheDir(), "temp");
        temp.mkdirs();
        // load is given bare names; the files it should find are written beforehand, one byte
        // each, in the cache directory's temp folder.
        Files.write(new File(temp, "a.mp3").toPath(), new byte[]{1});
        Files.write(new File(temp, "b.mp3").toPath(), new byte[]{2});
        SeekBar bar = new SeekBar(context);
        AudioPlayer player = new AudioPlayer(context, bar, null);

        player.load("a.mp3");
        assertTrue(progressLater(bar) > 0);
        player.stop();
        // Stopping must put the bar back to 0 at once, before any looper time passes.
        assertEquals(0, bar.getProgress());
        player.togglePlayPause();
        assertTrue(progressLater(bar) > 0);

        // Loading while a.mp3 is still playing must start b.mp3, with the bar moving again.
        player.load("b.mp3");
        assertTrue(progressLater(bar) > 0);
    }
}
