/*
 * Plays short notification clips through one process-wide SoundPool. The first getInstance call
 * builds the pool, attribute-based on Lollipop and later and tied to the notification stream
 * before that. It then loads ten raw clips and maps the id constants to the pool's sample ids.
 * Every public play method goes through playSound, which reads the notification stream volume and
 * plays the silent clip before the requested one. All instance methods are synchronized on the
 * same instance, so plays from several threads run one at a time.
 */
package com.ralrilio.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralrilio.R;
import com.ralrilio.RalriLio;
import com.ralrilio.util.AppUtils;

import java.util.HashMap;

/**
 * This class implements the handling of the sound manager. 
 * It uses volume from STREAM_NOTIFICATION and plays audio for ralrilio notifications.
 *
 */
public class SoundManager {

    // Sound id's. Incremental ok. Note: silent set last and make sure it reflects the maximum number.
    private static final int SOUND_ID_ADVERT = 1;
    private static final int SOUND_ID_BEEP = 2;
    private static final int SOUND_ID_BIKEHORN = 3;
    private static final int SOUND_ID_BUZZER = 4;
    private static final int SOUND_ID_DANGER = 5;
    private static final int SOUND_ID_ELL3KM = 6;
    private static final int SOUND_ID_POLICE = 7;
    private static final int SOUND_ID_POLICE_2 = 8;
    private static final int SOUND_ID_TRAINHORN = 9;
    /**
     * Keyed like the other ids, and played before every requested sound.
     */
    private static final int SOUND_ID_SILENT = 10;
    
    /**
     * Passed as the loop argument to play; 0 means each clip plays once.
     */
    private static final int NO_LOOP = 0;
    private static final float NORMAL_PLAYBACK_RATE = 1.0f;
    /**
     * Used as the priority in both load and play calls, so all clips share one priority.
     */
    private static final int PRIORITY = 1;
    
    // If you want to play different sound to the same time, increase MAX_STREAM_COUNT by 1 => 2.
    private static int MAX_STREAM_COUNT = 1;
    /**
     * Only used as the third argument of the pre-Lollipop SoundPool constructor.
     */
    private static int SAMPLE_RATE_QUALITY = 100;
    
    /**
     * Stream id returned by the last play of a requested clip; the silent clip's stream id is not
     * kept.
     */
    private int mPlayedStream;
    /**
     * Maps the SOUND_ID constants to the sample ids that SoundPool.load returned; playSound looks
     * clips up here.
     */
    private HashMap<Integer, Integer> soundPoolMap; 
    /**
     * Fetched lazily on the first getVolume call and reused afterwards.
     */
    private AudioManager mAudioManager;
    private SoundPool soundPool;
    
    public static SoundManager mInstance;
    /**
     * Synchronized on the class, so concurrent first calls still build only one instance and load
     * the clips once.
     */
    public static synchronized SoundManager getInstance() {
		if (mInstance == null)
			mInstance = new SoundManager();
			
		return mInstance;
	}
    /**
     * Order matters: createSoundPool creates both the pool and the map that addSoundsToSoundPool
     * fills.
     */
    private SoundManager() {
    	createSoundPool();
    	addSoundsToSoundPool();
    }
    
    /**
     * Create sound pool depending on os
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private synchronized void createSoundPool() {
    	// Both branches cap the pool at MAX_STREAM_COUNT; only the Lollipop branch tags playback
    	// with notification usage and sonification content type.
    	if (AppUtils.isMinimumLollipop()) {
    		AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
    		audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
    		audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
    		
    		SoundPool.Builder builder = new SoundPool.Builder();
    		builder.setMaxStreams(MAX_STREAM_COUNT);
    		builder.setAudioAttributes(audioAttributesBuilder.build());
        	soundPool = builder.build();
    	} else {
    		// Deprecated constructor for pre-Lollipop devices.
    		soundPool = new SoundPool(MAX_STREAM_COUNT, AudioManager.STREAM_NOTIFICATION, SAMPLE_RATE_QUALITY);
    	}
    	
    	soundPoolMap = new HashMap<Integer, Integer>();
    }
    
    /**
     * Place all audio from raw resources to sound pool.
     */
    private synchronized void addSoundsToSoundPool() {
         // Each load call queues a clip in the pool and stores its sample id under the matching
         // constant.
         soundPoolMap.put(SOUND_ID_ADVERT, soundPool.load(RalriLio.getAppContext(), R.raw.advert, PRIORITY));
         soundPoolMap.put(SOUND_ID_BEEP, soundPool.load(RalriLio.getAppContext(), R.raw.beep, PRIORITY));
         soundPoolMap.put(SOUND_ID_BIKEHORN, soundPool.load(RalriLio.getAppContext(), R.raw.bikehorn, PRIORITY));
         soundPoolMap.put(SOUND_ID_BUZZER, soundPool.load(RalriLio.getAppContext(), R.raw.buzzer, PRIORITY));
         soundPoolMap.put(SOUND_ID_DANGER, soundPool.load(RalriLio.getAppContext(), R.raw.danger, PRIORITY));
         soundPoolMap.put(SOUND_ID_ELL3KM, soundPool.load(RalriLio.getAppContext(), R.raw.ell3km, PRIORITY));
         soundPoolMap.put(SOUND_ID_POLICE, soundPool.load(RalriLio.getAppContext(), R.raw.police, PRIORITY));
         soundPoolMap.put(SOUND_ID_POLICE_2, soundPool.load(RalriLio.getAppContext(), R.raw.police2, PRIORITY));
         soundPoolMap.put(SOUND_ID_TRAINHORN, soundPool.load(RalriLio.getAppContext(), R.raw.trainhorn, PRIORITY));
         soundPoolMap.put(SOUND_ID_SILENT, soundPool.load(RalriLio.getAppContext(), R.raw.silent, PRIORITY));
    }
    
    /**
     * Returns the notification stream's integer volume index, which playSound passes unchanged as
     * both left and right volume.
     */
    private synchronized int getVolume() {
        if (mAudioManager == null) {
        	mAudioManager = (AudioManager) RalriLio.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        }
        
        return mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }
    
    
    public synchronized void playAdvertSound() {
        playSound(SOUND_ID_ADVERT);
    }
    
    /**
     * Plays the clip mapped to soundId once, at the current volume and at normal rate.
     */
    private synchronized void playSound(final int soundId) {
    	// Play the silent sound first, then the requested one.
    	int volume = getVolume();
    	// The volume is read once, so both clips play at the same level.
    	soundPool.play(soundPoolMap.get(SOUND_ID_SILENT), volume, volume, PRIORITY, NO_LOOP, NORMAL_PLAYBACK_RATE);
    	
    	// Start playing sound.
    	Integer sound = soundPoolMap.get(soundId);
    	// An id with no map entry plays only the silent clip and leaves mPlayedStream unchanged.
    	if (sound != null)
    		mPlayedStream = soundPool.play(sound, volume, volume, PRIORITY, NO_LOOP, NORMAL_PLAYBACK_RATE);
    }
    
    public synchronized void playBeepSound() {
        playSound(SOUND_ID_BEEP);
    }
    
    public synchronized void playBikehornSound() {
        playSound(SOUND_ID_BIKEHORN);
    }
    
    public synchronized void playBuzzerSound() {
        playSound(SOUND_ID_BUZZER);
    }
    
    public synchronized void playDangerSound() {
        playSound(SOUND_ID_DANGER);
    }
    
    public synchronized void playEll3kmSound() {
        playSound(SOUND_ID_ELL3KM);
    }
    
    public synchronized void playPoliceSound() {
        playSound(SOUND_ID_POLICE);
    }
    
    public synchronized void playPolice2Sound() {
        playSound(SOUND_ID_POLICE_2);
    }
    
    public synchronized void playTrainhornSound() {
        playSound(SOUND_ID_TRAINHORN);
    }
}
