/*
 * Runs the player screen under Robolectric as a demo rather than a check, asserting nothing. It
 * lists the sounds, taps the first one, and prints the title, artist, button labels and the
 * notification's title and text.
 */
package com.melmelor.cheatsformk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelor.cheatsformk.activities.MediaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric, as the launcher does, taps the first sound and prints
 * what the screen and the notification show. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Robolectric's media player needs a duration for each data source; the tones are short.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() takes the activity through create, start and resume, so onCreate has already
        // filled the sound list.
        MediaPlayerActivity screen = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        ListView sounds = (ListView) screen.findViewById(R.id.playerSounds);
        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < sounds.getAdapter().getCount(); i++) {
            System.out.println("  sound: " + sounds.getAdapter().getItem(i));
        }

        System.out.println("Tapping " + sounds.getAdapter().getItem(0));
        shadowOf(sounds).performItemClick(0);
        // Runs the main-looper work queued by the tap, so the printed labels and notification show
        // the new track.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  title: " + text(screen, R.id.playerTitle));
        System.out.println("  artist: " + text(screen, R.id.playerArtist));
        for (int id : new int[] {R.id.playerBack, R.id.playerPlay, R.id.playerNext,
                R.id.playerRepeat, R.id.playerShuffle}) {
            System.out.println("  button: " + ((Button) screen.findViewById(id)).getText());
        }

        NotificationManager manager =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0; if none was posted this is null and the next
        // line throws.
        Notification notification = shadowOf(manager).getNotification(0);
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Returns the shown text of one TextView on the screen.
     */
    private static CharSequence text(MediaPlayerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
