// A plain stand-in for the Nokia UI API's Sound class, which no registry serves.
// It plays nothing: it only remembers its gain and whether it was told to play.
package com.nokia.mid.sound;

public class Sound {
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
