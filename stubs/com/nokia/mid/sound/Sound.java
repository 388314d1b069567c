// A plain stand-in for the Nokia UI API's Sound class, which no registry serves.
// It plays nothing.
package com.nokia.mid.sound;

public class Sound {
    /**
     * The data and type are dropped unchecked, while the Nokia class rejects an unsupported type
     * with IllegalArgumentException.
     */
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
