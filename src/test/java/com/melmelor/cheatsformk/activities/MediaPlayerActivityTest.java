/*
 * Checks the player screen end to end under Robolectric: the asset list, tapping a sound, the
 * buttons, the notification and its broadcasts, track ends under each repeat mode, shuffle, and
 * reopening from the notification. Robolectric's media player and metadata retriever are fed fake
 * durations and tags. The main looper is run by hand after each action, so queued player work and
 * label updates finish before the asserts.
 */
package com.melmelor.cheatsformk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelor.cheatsformk.R;
import com.melmelor.cheatsformk.mediaplayer.MusicPlayer;
import com.melmelor.cheatsformk.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    /**
     * Every fake track lasts 1000 ms; PAST_END, 1100 ms, lets the looper clock run just beyond a
     * track's end so its completion fires.
     */
    private static final int DURATION = 1000;
    private static final Duration PAST_END = Duration.ofMillis(DURATION + 100);
    /**
     * Notification text expected for the third asset, which setUp leaves untagged.
     */
    private static final String UNTAGGED = "Unknown artist - Unknown track";

    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The helper's player is static: start each test as a new process does, with none.
        Field helperPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        helperPlayer.setAccessible(true);
        helperPlayer.set(null, null);
        // Keys each data source on the asset's offset only, so the descriptor opened in tag and
        // the one the player opens for the same asset reach the same fake metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        tag("tone_a.wav", "Tester", "Tone A");
        tag("tone_b.wav", "Tester", "Tone B");
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
    }

    /**
     * Registers artist and title for one asset under the same data source key the player will
     * produce.
     */
    private void tag(String file, String artist, String title) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/" + file);
        DataSource source = DataSource.toDataSource(
                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    }

    private void tapSound(MediaPlayerActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.playerSounds);
        shadowOf(list).performItemClick(position);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by time, running each task due on the way, such as the
     * end of the playing track.
     */
    private static void playPast(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    private static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAssetSoundsAndTappingOnePlaysItWithANotification() {
        ListView list = (ListView) activity.findViewById(R.id.playerSounds);
        // Three assets, with tone_a.wav first; index 2 is the untagged one.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("tone_a.wav", list.getAdapter().getItem(0));

        tapSound(activity, 1);
        assertTrue(player().isPlaying());
        assertEquals("Tone B", text(R.id.playerTitle));
        assertEquals("Tester", text(R.id.playerArtist));
        assertEquals("Pause", text(R.id.playerPlay));
        assertEquals("Tester - Tone B", notificationText());

        tapSound(activity, 2);
        assertEquals(UNTAGGED, notificationText());
    }

    @Test
    public void nextAndBackWrapAroundAndKeepAPausedPlayerPaused() {
        tapSound(activity, 0);
        // Back from the first track wraps to the last, index 2, and next from there wraps to the
        // first.
        click(R.id.playerBack);
        assertEquals(UNTAGGED, notificationText());
        click(R.id.playerNext);
        assertEquals("Tester - Tone A", notificationText());
        assertTrue(player().isPlaying());

        // Pauses, then skips: the new track is loaded but must stay paused.
        click(R.id.playerPlay);
        click(R.id.playerNext);
        assertEquals("Tone B", text(R.id.playerTitle));
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.playerPlay));

        // Robolectric keeps one descriptor of its own per opened asset; the player keeps none.
        int openFiles = openFiles();
        for (int i = 0; i < 6; i++) {
            click(R.id.playerNext);
        }
        // Six skips open six assets; more than six new descriptors would mean the player keeps
        // some open.
        assertTrue(openFiles() <= openFiles + 6);
    }

    private static int openFiles() {
        // Counts this process's open descriptors through Linux's /proc, so the check needs a Linux
        // host.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void playPauseTogglesPlaybackAndItsWord() {
        tapSound(activity, 0);
        click(R.id.playerPlay);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.playerPlay));

        click(R.id.playerPlay);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(R.id.playerPlay));
    }

    @Test
    public void notificationButtonsReachThePlayerThroughTheManifestReceiver() {
        tapSound(activity, 0);
        // Each WIDGET_BUTTON broadcast toggles play and pause, as the screen's play button does.
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.playerPlay));
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(R.id.playerPlay));

        broadcast(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("Tester - Tone B", notificationText());
        broadcast(MusicPlayer.WIDGET_BUTTON_BACK);
        assertEquals("Tester - Tone A", notificationText());

        // Close stops playback and removes the notification, so getNotification(0) returns null.
        broadcast(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player().isPlaying());
        assertNull(notification());
        assertEquals("Play", text(R.id.playerPlay));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        assertEquals("Repeat: off", text(R.id.playerRepeat));
        tapSound(activity, 0);
        // Repeat off: the end of track 0 moves on to track 1 and keeps playing; the end of the
        // last track wraps to track 0 but stops.
        playPast(PAST_END);
        assertEquals("Tone B", text(R.id.playerTitle));
        assertTrue(player().isPlaying());
        tapSound(activity, 2);
        playPast(PAST_END);
        assertEquals("Tone A", text(R.id.playerTitle));
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.playerPlay));

        // Two clicks go from off to all, where the end of the last track wraps and keeps playing;
        // two more reach one, which replays the same track.
        click(R.id.playerRepeat);
        click(R.id.playerRepeat);
        assertEquals("Repeat: all", text(R.id.playerRepeat));
        tapSound(activity, 2);
        playPast(PAST_END);
        assertEquals("Tone A", text(R.id.playerTitle));
        assertTrue(player().isPlaying());

        click(R.id.playerRepeat);
        click(R.id.playerRepeat);
        assertEquals("Repeat: one", text(R.id.playerRepeat));
        tapSound(activity, 1);
        playPast(PAST_END);
        assertEquals("Tone B", text(R.id.playerTitle));
        assertTrue(player().isPlaying());
    }

    @Test
    public void shufflePicksATrackOfTheListAndIgnoresTheEndOfTheList() {
        // Shuffle is set before any player exists and reaches the player made by the tap.
        click(R.id.playerShuffle);
        assertEquals("Shuffle: on", text(R.id.playerShuffle));
        tapSound(activity, 2);
        click(R.id.playerNext);
        assertTrue(Arrays.asList("Tester - Tone A", "Tester - Tone B", UNTAGGED)
                .contains(notificationText()));

        // With shuffle on, the end of the last track does not stop playback.
        tapSound(activity, 2);
        playPast(PAST_END);
        assertTrue(player().isPlaying());
    }

    @Test
    public void theNotificationOpensTheScreenOfThePlayingTrackWithoutRestartingIt() {
        tapSound(activity, 0);
        MusicPlayer playing = player();
        // The content intent must open this activity, and a screen built from it must reuse the
        // playing player rather than make a new one.
        PendingIntent content = notification().contentIntent;
        assertTrue(shadowOf(content).isActivity());
        Intent intent = shadowOf(content).getSavedIntent();
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());

        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        assertSame(playing, player());
        assertTrue(playing.isPlaying());
        assertEquals("Tone A", text(R.id.playerTitle));
        assertEquals("Pause", text(R.id.playerPlay));

        // A tap on the reopened screen replaces the old player, which must stop playing.
        tapSound(activity, 1);
        assertNotSame(playing, player());
        assertFalse(playing.isPlaying());
        assertTrue(player().isPlaying());
    }
}
