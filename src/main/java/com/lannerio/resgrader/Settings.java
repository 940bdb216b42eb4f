/*
 * Reads and writes the app's recording, analysis and registration values in the default
 * SharedPreferences, falling back to built-in defaults when a key is unset. Setters clamp their
 * input where a range applies and commit at once. Several getters derive values from others:
 * buffer sizes convert between bytes and 16-bit mono samples (two bytes each), the FFT length
 * comes from sample rate times recording length, and the frequency search window comes from the
 * velocity limit and log length.
 */
package com.lannerio.resgrader;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.util.Log;

public class Settings {
    private SharedPreferences pref;
    SharedPreferences.Editor editor;

    //Preference keys
    private static final String
            KEY_BUFFER_SIZE = "buffer_size",
            KEY_RECORD_LEN = "record_length",
            KEY_SAMPLE_RATE = "sample_rate",
	    KEY_TRIGGER_LEVEL = "trigger_level",
	    KEY_LOGLEN = "loglen",
	    KEY_VMAX="vmax",
	    KEY_REGKEY="regkey";

    /**
     * One editor is made here and shared by every setter, each of which commits synchronously.
     */
    public Settings(Context context){
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }

    //The key used for registration
    public String getRegKey(){
	return pref.getString(KEY_REGKEY, "");
    }
    public void setRegKey(String regKey){
	editor.putString(KEY_REGKEY, regKey);
	editor.commit();
    }

    //Length of the log measured in meters
    public double getLogLen(){
	return pref.getFloat(KEY_LOGLEN, 1);        
    }
    public void setLogLen(double loglen){
	// Only a lower bound of 0.3 m applies; there is no upper limit.
	if(loglen < 0.3) loglen = 0.3;
	editor.putFloat(KEY_LOGLEN, (float)loglen);
	editor.commit();
	Log.d(tag(), "Log len set to " + loglen + " m");
    }

    //Maximum and minimum frequency which we try to measure at.
    public double getMaxF(){
	// With the defaults, 6600 / 2 / 1 m gives 3300 Hz, below the 5512.5 Hz half of 11025, so no
	// cap applies.
	double maxf = (getVmax() / 2.0) / getLogLen();
	if(maxf > getSampleRate() / 2.0) maxf = getSampleRate() / 2.0;
	return maxf;
    }
    public double getMinF(){
	// The window spans one octave below the maximum, 1650 to 3300 Hz with the defaults.
	return getMaxF() / 2.0;
    }

    //Vmax in m/s
    public int getVmax(){
	return pref.getInt(KEY_VMAX, 6600);
    }
    public void setVmax(int vmax){
	// Clamped to the range 500 to 12000 m/s.
	if(vmax > 12000) vmax = 12000;
	if(vmax < 500) vmax = 500;
	editor.putInt(KEY_VMAX, vmax);
	editor.commit();
	Log.d(tag(), "Vmax set to " + vmax + " m/s.");
    }

    //Sample rate for recording.
    public int getSampleRate(){
        return pref.getInt(KEY_SAMPLE_RATE, 11025);
    }
    public void setSampleRate(int sample_rate){
        editor.putInt(KEY_SAMPLE_RATE, sample_rate);
        editor.commit();
        Log.d(tag(), "Sample rate has been set to " + sample_rate);
    }

    /**Functions for getting and setting the length of the audio recording buffer.
     * GetMinBufferSize() is the length needed by the Android API for recording (which is a lot).*/
    public int getMinBufferSize(){
	int sampleRate = getSampleRate();
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        return AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
    }
    public int getMinSampleSize(){
	return getMinBufferSize() / 2;
    }
    public void setBufferByteLen(int bufsize){
        bufsize = Math.max(getMinBufferSize(),bufsize);
	// Rounding down to an even count keeps the buffer a whole number of 16-bit samples.
	bufsize -= bufsize % 2;
        editor.putInt(KEY_BUFFER_SIZE, bufsize);
        editor.commit();
        Log.d(tag(), "Buffer size set to " + bufsize + " bytes");
    }
    public int getBufferByteLen(){
        // The default is half a second of bytes: 11025 * 2 / 2 = 11025, rounded down to 11024,
        // then raised to the platform minimum if that is larger.
        int onesec = getSampleRate() * 2;
        int bufsize = pref.getInt(KEY_BUFFER_SIZE, onesec / 2);
	bufsize -= bufsize % 2; //Shorts
        return Math.max(bufsize, getMinBufferSize());
    }
    public void setBufferSampLen(int samples){
	setBufferByteLen(samples * 2);
    }
    public int getBufferSampLen(){
	return getBufferByteLen() / 2;
    }
    public double getMaxBufferDuration(){
        return 2.0;
    }

    /**Functions for getting and setting length of the buffer we do the FFT on.*/
    public float getMinRecLen(){
        return 0.1f;
    }
    public float getMaxRecLen(){
        return 2.0f;
    }
    public double getRecLen(){
        return pref.getFloat(KEY_RECORD_LEN,0.5f);
    }
    public int getRecLenSamp(){
	int nsamples = (int)(getSampleRate() * getRecLen());
	// Kept even because the spectrum loop reads real and imaginary values in pairs; 11025 * 0.5
	// gives 5512.
	nsamples -= nsamples % 2;
	return nsamples;
    }
    public void setRecordLength(float reclen){
        // Clamped to 0.1 to 2.0 seconds.
        if(reclen < getMinRecLen()) reclen = getMinRecLen();
        if(reclen > getMaxRecLen()) reclen = getMaxRecLen();
        editor.putFloat(KEY_RECORD_LEN, reclen);
        editor.commit();
        Log.d(tag(), "Recording length set to " + reclen + " seconds");
    }
    public double getTriggerLevel(){
	return pref.getFloat(KEY_TRIGGER_LEVEL, 0.5f);
    }

    public void setTriggerLevel(double triglevel){
	// Stored without clamping; it is compared against samples scaled by 32768.
	editor.putFloat(KEY_TRIGGER_LEVEL, (float)triglevel);
        editor.commit();
        Log.d(tag(), "Trigger level set to " + triglevel + " %");
    }

    public String tag(){
        return "RLG";
    }
}
