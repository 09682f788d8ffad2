/*
 * Stand-in for the Nokia UI API's Sound, a sound device that no registry serves. It takes the
 * game's sound bytes and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
