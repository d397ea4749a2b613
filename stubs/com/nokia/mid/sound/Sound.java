package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. There is no tone generator
 * here: it takes the calls and plays nothing; tune bytes are not decoded.
 */
public class Sound {

    public Sound(int freq, long duration) {
    }

    public void init(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
