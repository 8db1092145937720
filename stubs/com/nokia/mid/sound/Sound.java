/*
 * Stand-in for the phone's sound device com.nokia.mid.sound.Sound, written from the game's
 * callers: it makes no noise, but keeps its state as the device would. A sound plays from play
 * until stop, and a tone made from a frequency stops by itself once its duration has passed.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final long duration;
    private long endTime;
    private boolean playing;

    public Sound(int frequency, long duration)
    {
        this.duration = duration;
    }

    public Sound(byte[] data, int type)
    {
        this.duration = -1;
    }

    public synchronized void play(int loops)
    {
        playing = true;
        endTime = System.currentTimeMillis() + duration * loops;
    }

    public synchronized void stop()
    {
        playing = false;
    }

    public synchronized int getState()
    {
        if (playing && duration >= 0 && System.currentTimeMillis() >= endTime)
            playing = false;
        return playing ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
