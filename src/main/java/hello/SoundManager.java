package hello;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

/**
 * This class contains static sound management definitions
 */
public class SoundManager
{
	// Sound maximum volume
	public static final int MAX_VOLUME = 0xff;
	
	// Sound system
	public static Sound[] sounds = new Sound[3];
	
	// That's the sound player currently being used
	public static Sound currentSound = null;
	
	// Current sound volume
	public static int volume = MAX_VOLUME;
		
	// Loads a sound file from path and places it at index
	public void loadSound(String path, int index)
	{
		// Any failure, such as a missing resource, leaves sounds[index] unchanged.
		try {
			// Retrieve bytes
			DataInputStream istream = new DataInputStream(getClass().getResourceAsStream(path));
			// The buffer holds at most 10000 bytes, so a longer sound file is cut at that size.
			byte[] bytes = new byte[10000];
			// A read may return fewer bytes than asked, so it repeats until the buffer is full or the file ends.
			int count = 0;
			int read;
			while (count < bytes.length && (read = istream.read(bytes, count, bytes.length - count)) > 0)
				count += read;
			istream.close();
			
			// Store it into the sounds var
			sounds[index] = new Sound(bytes, 5);
			sounds[index].setGain(MAX_VOLUME);
		} catch(Throwable e) {
			// Fail silently
		}
	}
	
	// Play a sound
	public static void playSound(int index)
	{
		// Silence, also for a sound that failed to load
		if (volume == 0 || sounds[index] == null)
			return;
		
		// Stop the current sound
		if (currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING)
			currentSound.stop();
		
		// Play the sound
		currentSound = sounds[index];
		// Gain is set on every play so a change to volume applies to the next sound.
		currentSound.setGain(volume);
		currentSound.play(1);
	}
}
