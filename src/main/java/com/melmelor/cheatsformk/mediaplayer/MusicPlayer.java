/*
 * Plays a list of Sound assets, moving between them by repeat and shuffle rules when a track ends
 * or on next and back. Each track load reads title, artist and cover through a
 * MediaMetadataRetriever into one shared RemoteViews, re-prepares the player and resumes only if
 * the static started flag is set. The overridden start posts an ongoing notification, id 0, whose
 * API 16+ layout has four buttons firing broadcast actions that SwitchButtonListener maps onto a
 * static OnButtonsClickListener. init must run before other loads, and a MusicPlayerListener must
 * be set before those paths call it without a null check.
 */
package com.melmelor.cheatsformk.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.melmelor.cheatsformk.R;
import com.melmelor.cheatsformk.activities.MediaPlayerActivity;
import com.melmelor.cheatsformk.db.tables.items.Sound;
import com.melmelor.cheatsformk.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Index into sounds of the loaded track; next and completion wrap past the end to 0, and back
     * wraps from 0 to the last index.
     */
    private int currentSound = 0;
    private List<Sound> sounds;
    /**
     * Stored in repeateMode; SINGLE_TRACK_REPEATE also turns on MediaPlayer looping, and
     * onCompletion ignores that mode entirely.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;
    private int repeateMode = NO_REPEATE;
    private MusicPlayerListener musicPlayerListener;
    /**
     * When true, onCompletion, next and back all pick a random index, which may be the current
     * one, regardless of the repeat mode.
     */
    public boolean shuffleEnabled = false;
    private Random random = new Random();
    private String track;
    private String artist;
    private String name;
    /**
     * Broadcast actions attached to the notification buttons; SwitchButtonListener compares
     * incoming actions against these strings.
     */
    public static final String WIDGET_BUTTON = "com.melmelor.cheatsformk.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.melmelor.cheatsformk.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.melmelor.cheatsformk.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.melmelor.cheatsformk.WIDGET_BUTTON_BACK";
    /**
     * Static, so it is shared by every instance and readable from the static receiver; it decides
     * whether loadTrack resumes playback and whether the play button pauses or plays.
     */
    private static boolean started;
    private final Context context;
    /**
     * Opens MediaPlayerActivity and is used as the content intent of both notification styles.
     */
    private PendingIntent resultPendingIntent;
    /**
     * Created in init and replaced on every loadTrack.
     */
    private MediaMetadataRetriever mmr;
    /**
     * A single RemoteViews updated in place; whenever musicNotification is re-posted, it shows
     * whatever cover, texts and play icon this view currently holds.
     */
    private RemoteViews view;
    private Notification musicNotification;
    private NotificationManager mNotificationManager;

    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);

        // The receiver's listener is a static field, so constructing another MusicPlayer redirects
        // every SwitchButtonListener to the newest instance.
        SwitchButtonListener buttonListener = new SwitchButtonListener();
        SwitchButtonListener.setListener(this);
        context.registerReceiver(buttonListener, new IntentFilter());

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);

        // addParentStack adds MediaPlayerActivity's declared parent activities beneath it;
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 and updates its
        // extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Picks the next track when one ends. NO_REPEATE on the last track wraps to 0 and clears
        // started, so loadTrack loads that track without playing it, whereas REPEATE_ALL wraps
        // with started still set and keeps playing. Example with 3 sounds at index 2: NO_REPEATE
        // leaves index 0 paused, REPEATE_ALL plays index 0. On an IOException the listener is not
        // told.
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            if (shuffleEnabled) {
                // An empty sounds list makes nextInt throw IllegalArgumentException.
                currentSound = random.nextInt(sounds.size());

                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE:

                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }

    public void setSounds(List<Sound> sounds) {
        // currentSound is not reset here, so the next load uses the old index against the new
        // list.
        this.sounds = sounds;
    }


    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search for the first sound whose id equals the given one; if none matches,
     * currentSound keeps its previous value.
     */
    private void selectSound(String id) {

        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to sounds[currentSound]. mmr.release() on the next line needs the
     * retriever that init created, so this must not run before init.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd;
        afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        // The old retriever is released before being replaced so its native resources are freed.
        mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(
                afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // reset returns a prepared or playing player to the idle state, which setDataSource
        // requires.
        reset();

        setDataSource(
                afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength());
        // The descriptor is closed only after both the retriever and the player have been given
        // their data sources.
        afd.close();

        // prepare is synchronous and blocks the calling thread until the asset is ready.
        prepare();
        // Runs before the notification texts below, so those texts show the placeholders for
        // missing metadata.
        setName();
        byte[] arts = mmr.getEmbeddedPicture();
        // An embedded cover is decoded into the notification; without one, a default disk drawable
        // is shown.
        if (arts != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        // started survives reset, so a track change during playback keeps playing, while one made
        // while paused only loads the track.
        if (started) {
            start();
        }
    }

    /**
     * The first load: selects the sound by id when one is given, otherwise keeps currentSound,
     * then always starts playback at full volume. An empty sounds list throws
     * IndexOutOfBoundsException at sounds.get.
     */
    public void init(String id) throws IOException {

        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        AssetFileDescriptor afd;
        afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(
                afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] arts = mmr.getEmbeddedPicture();
        if (arts != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        // The view texts are set before setName, so missing metadata shows here as null rather
        // than the placeholders.
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(
                afd.getFileDescriptor(),
                afd.getStartOffset(),
                afd.getLength());
        afd.close();
        prepare();
        setVolume(1f, 1f);
        setName();
        // Goes through the overridden start, which posts the notification and sets started.
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Fills an empty or null artist or track with placeholders. Example: artist null and track
     * "Theme" gives "Unknown artist - Theme".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Any mode other than SINGLE_TRACK_REPEATE turns looping off; an unknown value matches no case
     * in onCompletion, so without shuffle, playback stops after the current track.
     */
    public void setRepeateMode(int mode) {
        repeateMode = mode;
        switch (mode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    /**
     * Only sets the flag, which takes effect at the next completion, next or back.
     */
    public void enableShuffleRepeate(boolean enable) {
        shuffleEnabled = enable;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    // control methods
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        // Each button gets its own broadcast PendingIntent; they share request code 0 but differ
        // by action, so they stay distinct.
        Intent buttonSwitch = new Intent(WIDGET_BUTTON);
        PendingIntent buttonPendingIntent;
        buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonSwitch, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, buttonPendingIntent);

        Intent buttonNext = new Intent(WIDGET_BUTTON_NEXT);
        buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonNext, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, buttonPendingIntent);

        Intent buttonClose = new Intent(WIDGET_BUTTON_CLOSE);
        buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonClose, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, buttonPendingIntent);

        Intent buttonBack = new Intent(WIDGET_BUTTON_BACK);
        buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonBack, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, buttonPendingIntent);

        // Built only here, so below API 16 musicNotification stays unset and startPlay and
        // stopPlay skip re-posting it.
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true).build();
        // Shows the pause icon because this path runs while playback is starting.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // The expanded view is the shared RemoteViews, so later icon or text changes appear once
        // the notification is posted again.
        musicNotification.bigContentView = view;

        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * A pre-API-16 notification with text and a content intent only, and no buttons.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());

    }

    @Override
    public void stop() {
        // cancelAll removes this app's notifications, not just id 0.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {
        // Ignores the repeat mode. Example with 4 sounds at index 3: the next index is 0. The
        // listener is told even if loading failed.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        // Example with 4 sounds at index 0: the previous index is 3, with wrap-around as in next.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void startPlay() {
        // Calls super.start, skipping the overridden start, so the existing notification is
        // updated in place rather than rebuilt.
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // The pause half of the notification's play toggle: keeps the notification, swaps in the
        // play icon and clears started, so the next press resumes.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;

    }

    /**
     * The play action toggles on the outer static started flag; any other action reaches only the
     * log.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }

            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

    /**
     * onTrackChanged follows next, back and successful completion loads; onStateChanged receives
     * true from pause and stopPlay, and false from startPlay.
     */
    public interface MusicPlayerListener {

        void onTrackChanged();

        void onStateChanged(boolean isPaused);
    }
}
