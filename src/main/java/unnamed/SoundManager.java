package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundManager {
	public static Sound sounds[];
	private static int soundId = 9;

	public SoundManager() 
	{
		sounds = new Sound[2];
		
		for (int i = 0; i < sounds.length; i++) 
		{
			// Each clip, 0.wav and 1.wav, is read in full into a fixed 3688-byte buffer, and its
			// stream closed.
			byte[] sound = new byte[3688];
			InputStream is = getClass().getResourceAsStream("/" + i + ".wav");
			try 
			{
				new DataInputStream(is).readFully(sound);
				is.close();
				sounds[i] = new Sound(sound, Sound.FORMAT_WAV);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		
	}
	public static void playSound(int i, int n) 
	{
				// A clip already playing is not restarted; n is passed to play as its loop count.
				if(sounds[i].getState()!=Sound.SOUND_PLAYING) 
				sounds[i].play(n);
	}

	public static void stopSound(int n) 
	{	
		// stops sound n whenever any sound is currently playing
		for(int i = 0; i < sounds.length; i++) 
		{
			if(sounds[i].getState()==Sound.SOUND_PLAYING) 
			sounds[n].stop();
		}
		// soundId is set back to 9 after every stop call.
		soundId = 9;
	}
	
	public static int getSoundId(){return soundId;}
}
