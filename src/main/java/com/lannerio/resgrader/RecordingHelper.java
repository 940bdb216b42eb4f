package com.lannerio.resgrader;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/** This class takes care of starting the recording and passing access to
 * an AudioRecord object via a callback when an AudioRecord object is in
 * recording state.*/
public class RecordingHelper {
    public AtomicBoolean  isAudioRecRunning = new AtomicBoolean(false);
    private Settings settings;
    private AudioRecord recorder;
    private Thread recordingThread = null;

    RecCallback recCallback;

    public interface RecCallback{
        public void run(AudioRecord ar);
    }

    public RecordingHelper(Context context, RecCallback rcb){
        settings = new Settings(context);
        recCallback = rcb;
    }


    /** Call this to start a recording.*/
    public boolean startRecording() {
        // compareAndSet makes repeated calls start only one recorder and reader thread. A call
        // made while running just returns true.
        if(isAudioRecRunning.compareAndSet(false, true)){
            int sampleRate = settings.getSampleRate();
            int channel = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int bufsize = settings.getBufferByteLen();
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channel, encoding, bufsize);
            if(bufsize == 0 || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d(settings.tag(),"recorder not initialized");
                recorder.release();
                // Resetting the flag lets a later call try again.
                isAudioRecRunning.compareAndSet(true, false);
                return false;
            }
            recorder.startRecording();

            // Start the thread in which we read the record stream. It keeps this recorder even if
            // a later start replaces the field.
            final AudioRecord ar = recorder;
            recordingThread = new Thread(new Runnable() {
                public void run() {
                    // The callback runs on this thread and loops until stopRecording clears the
                    // flag or stops this recorder.
                    recCallback.run(ar);
                }
            }, "AudioRecorder Thread");
            recordingThread.start();
        }
        return true;
    }


    /** Call this to stop a recording.*/
    public void stopRecording(){
        // Only the call that flips the flag stops and releases the recorder.
        if(isAudioRecRunning.compareAndSet(true, false)){
            if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED){
                recorder.stop();
                recorder.release();
            }
        }
        recorder = null;
    }

    /**
     * Valid only while a recorder exists, between a successful startRecording and stopRecording.
     */
    public int getSampleRate(){
        return recorder.getSampleRate();
    }
}
