/*
 * Declares five playback commands; MusicPlayer implements them and its notification receiver calls
 * them.
 */
package com.melmelor.cheatsformk.interfaces;

public interface OnButtonsClickListener {
    void pause();
    void back();
    void next();
    void startPlay();
    void stopPlay();
}
