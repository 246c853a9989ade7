package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, a device that no registry serves: it keeps its data, its
 * gain and a playing/stopped state that play, stop and getState keep. No audio is played here.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int gain;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public int getState()
    {
        return state;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }
}
