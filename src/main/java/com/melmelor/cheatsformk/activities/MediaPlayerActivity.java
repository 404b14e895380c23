/*
 * Builds the sound list from the files under the sounds asset folder and drives the single player
 * held by MusicPlayerHelper. Tapping a row releases any current player and starts a new one on
 * that sound. The new player carries over the repeat and shuffle choices kept in this activity's
 * fields. The buttons either change those choices, which reach a player only if one exists, or
 * send back, next and play/pause to it. Listener callbacks refresh the title, artist and button
 * labels, and onCreate attaches to a player that already exists instead of starting one.
 */
package com.melmelor.cheatsformk.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelor.cheatsformk.R;
import com.melmelor.cheatsformk.db.tables.items.Sound;
import com.melmelor.cheatsformk.mediaplayer.MusicPlayer;
import com.melmelor.cheatsformk.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's launcher: lists the asset sounds, plays the tapped one and
 * controls the player, which the notification opens again.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Folder inside the app's assets; each file in it becomes one Sound whose id is the file name
     * and whose value is the path under this folder, e.g. sounds/tone_a.wav.
     */
    private static final String SOUNDS_FOLDER = "sounds";
    private final List<Sound> sounds = new ArrayList<>();
    /**
     * Index into R.array.repeat_modes, so it must stay in 0..2; kept here so that a player created
     * later gets the same mode.
     */
    private int repeateMode = MusicPlayer.NO_REPEATE;
    private boolean shuffleEnabled = false;
    private TextView title;
    private TextView artist;
    private Button play;
    private Button repeat;
    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = (TextView) findViewById(R.id.playerTitle);
        artist = (TextView) findViewById(R.id.playerArtist);
        play = (Button) findViewById(R.id.playerPlay);
        repeat = (Button) findViewById(R.id.playerRepeat);
        shuffle = (Button) findViewById(R.id.playerShuffle);
        play.setOnClickListener(this);
        repeat.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        findViewById(R.id.playerBack).setOnClickListener(this);
        findViewById(R.id.playerNext).setOnClickListener(this);

        List<String> names = new ArrayList<>();
        // If the asset listing fails, the exception is only printed and both the list and the
        // player's sounds stay empty.
        try {
            for (String file : getAssets().list(SOUNDS_FOLDER)) {
                sounds.add(new Sound(file, SOUNDS_FOLDER + "/" + file));
                names.add(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView list = (ListView) findViewById(R.id.playerSounds);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);

        // A player can already exist when the screen starts, e.g. when the notification reopens
        // it; attaching the listener and copying its modes makes the labels match the running
        // track without restarting it.
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        if (player != null) {
            player.setMusicPlayerListener(this);
            repeateMode = player.getRepeateMode();
            shuffleEnabled = player.isShuffleEnabled();
            onTrackChanged();
        }
        showModes();
    }

    /**
     * Plays the tapped sound on a new player, since init works only on a new or reset one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        if (player != null) {
            MusicPlayerHelper.stopMusicPlayer();
            player.release();
        }
        MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        player = MusicPlayerHelper.getMusicPlayer();
        // Sounds, listener and modes go to the new player before init, which opens the sound whose
        // id is the tapped row's file name; an IOException from init is only printed and the
        // labels are refreshed anyway.
        player.setSounds(sounds);
        player.setMusicPlayerListener(this);
        player.setRepeateMode(repeateMode);
        player.enableShuffleRepeate(shuffleEnabled);
        try {
            player.init(sounds.get(position).getSoundId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        onTrackChanged();
    }

    @Override
    public void onClick(View v) {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        switch (v.getId()) {
            case R.id.playerRepeat:
                // Cycles 0, 1, 2, 0; the mode changes even with no player, and the next tapped
                // sound picks it up.
                repeateMode = (repeateMode + 1) % 3;
                if (player != null) {
                    player.setRepeateMode(repeateMode);
                }
                showModes();
                return;
            case R.id.playerShuffle:
                shuffleEnabled = !shuffleEnabled;
                if (player != null) {
                    player.enableShuffleRepeate(shuffleEnabled);
                }
                showModes();
                return;
        }
        // Back, next and play act on a player; with none these buttons do nothing.
        if (player == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.playerBack:
                player.back();
                break;
            case R.id.playerNext:
                player.next();
                break;
            case R.id.playerPlay:
                if (player.isPlaying()) {
                    player.stopPlay();
                } else {
                    player.startPlay();
                }
                break;
        }
    }

    private void showModes() {
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[repeateMode]);
        shuffle.setText(shuffleEnabled ? R.string.shuffle_on : R.string.shuffle_off);
    }

    @Override
    public void onTrackChanged() {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // Assumes a player exists; in this class it is called only after onCreate found one or
        // onItemClick made one.
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        onStateChanged(!player.isPlaying());
    }

    @Override
    public void onStateChanged(boolean isPaused) {
        // Shows the action a tap would take: Play while paused, Pause while playing.
        play.setText(isPaused ? R.string.play : R.string.pause);
    }
}
