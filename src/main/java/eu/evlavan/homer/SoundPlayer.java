/*
 * Loads the sounds listed by the app's resources into a SoundPool and plays one for a cell,
 * finding it by a file name built from the cell. initSounds must run before playForCell, because
 * the lookup map is only created there.
 */
package eu.evlavan.homer;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundPlayer {

	/**
	 * A maximum of one stream means at most one sound plays at a time.
	 */
	private final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private HashMap<String, Integer> soundPoolMap;

    public void initSounds(Resources resources) {
    	
    	ArrayList<String> soundsList = resources.getSoundsList();
    	soundPoolMap = new HashMap<String, Integer>();
    	
    	if (soundsList != null)
    		for (String sound : soundsList) {
	    		String soundFile = resources.getSoundPath(sound);
	            if (soundFile != null) {
		    		// The sample id is stored under the sound's name, and playFile later matches
		    		// that name exactly.
		    		int soundId = soundPool.load(resources.getSoundPath(sound), 1);
		            soundPoolMap.put(sound, soundId);
	            }
        }
    	
    }
    
    public boolean shouldPlayForCell(Cell cell)
    {
    	// Always answers false, whatever cell is passed.
    	return false;
    }

    public void playForCell(Cell cell){
    
    	// For typeNumer 3 and iconIndex 5 the key is "3.5.wav"; a name with no loaded sample is
    	// skipped silently.
    	String soundFile = cell.typeNumer + "." + cell.iconIndex + ".wav";
    	playFile(soundFile);

    }
    
    private void playFile(String soundFile) {
        if ( soundPoolMap.containsKey(soundFile) ) {
	          // Play at full volume on both channels (1.0f), priority 1, no looping (0),
	          // and normal playback speed (1.0f)
	          soundPool.play(soundPoolMap.get(soundFile), 1.0f, 1.0f, 1, 0, 1.0f);
        }
   }

  
}
