package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound device, which no registry serves: it keeps whether its clip plays, and plays nothing.
 */
public class Sound {

    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int format) {
    }

    public int getState() {
        return state;
    }

    /**
     * Unlike Nokia's Sound, the state stays playing; no clip ever ends.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
