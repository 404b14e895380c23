/*
 * Keeps a single static MusicPlayer; initMusicPlayer must run first, otherwise getMusicPlayer
 * returns null and stopMusicPlayer throws. Calling initMusicPlayer again replaces the instance.
 */
package com.melmelor.cheatsformk.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {

    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }
}
