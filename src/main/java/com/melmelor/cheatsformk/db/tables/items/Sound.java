package com.melmelor.cheatsformk.db.tables.items;

/**
 * A sound the player can play: its id, and its value, the asset path that the player opens.
 */
public class Sound {

    private final String soundId;
    private final String value;

    /**
     * soundId is the listed file name; value is its asset path.
     */
    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
