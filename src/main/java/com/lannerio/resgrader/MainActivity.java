package com.lannerio.resgrader;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.jtransforms.fft.DoubleFFT_1D;

/** Not necessarily the best organized or best algorithmically but simple to use:P*/
public class MainActivity extends AppCompatActivity {

    TextView twRecStatus;
    TextView twFreq,twVelocity,twGrade;
    Settings settings;
    EditText etLogLen;
    SurfaceDrawer spectraDrawer;
    RecordingHelper recHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = new Settings(this);
        twRecStatus = findViewById(R.id.recStatus);
        twFreq = findViewById(R.id.twFreq);
        twVelocity = findViewById(R.id.twVelocity);
        twGrade = findViewById(R.id.twGrade);
        SurfaceView svSpectra = findViewById(R.id.ivSpectra);
        spectraDrawer=new SurfaceDrawer(svSpectra);
        
        recHelper = new RecordingHelper(this, new RecordingHelper.RecCallback() {
            @Override
            public void run(AudioRecord ar) {
                audioReaderThread(ar);
            }
        });


	// The field shows the log length in whole centimetres while Settings stores metres, so 1.0 m
	// shows as "100".
	etLogLen=findViewById(R.id.etLogLen);
	etLogLen.setText("" + (int)(settings.getLogLen() * 100.0));
	etLogLen.addTextChangedListener(new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s,
				      int start, int before, int count) {
		// Empty or non-numeric text throws here and is ignored, so the stored length stays as it
		// was. setLogLen raises anything under 30 cm to 0.3 m.
		try {
		    int loglen_cm=Integer.parseInt(etLogLen.getText().toString());
		    settings.setLogLen(loglen_cm / 100.0);
		}
		catch (Throwable e) {
		}
	    }
	    public void afterTextChanged(Editable s){}
	});
    }

    /** Actually starts the recording. */
    void startRecording(){
        // This returns true without starting a new thread when recording is already running, so
        // the status text is refreshed in that case too.
        if(recHelper.startRecording()) {
            twRecStatus.setText("Recording at " + recHelper.getSampleRate() + " hz");
        }
        else{
            twRecStatus.setText("Failed to open Audio Input.");
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // From API 23 audio capture needs a runtime grant. If it is missing, recording starts
        // later from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {

            if (requestRecordAudioPermission()) {
                startRecording();
            }
        } else {
            startRecording();
        }

    }

    @Override
    protected void onPause(){
        // Clearing the running flag also ends the loop in audioReaderThread, so the reader thread
        // exits after its current read.
        recHelper.stopRecording();
        if(!recHelper.isAudioRecRunning.get()) {
            twRecStatus.setText("Recording stopped.");
        }
        super.onPause();
    }

    /** Samples sound, waits for a trigger level and does the analysis on the data read.*/
    private void audioReaderThread(AudioRecord recorder){
        // Length, trigger level and read size are read once per thread start, so changed settings
        // only apply from the next startRecording.
        int lensamp = settings.getRecLenSamp();
        DoubleFFT_1D dofft = new DoubleFFT_1D(lensamp);
        boolean isCollecting = false;
        double[] FFT_buffer = new double[lensamp];        
        int collpos = 0;
        double triglevel = settings.getTriggerLevel();

	/*If the Surfacedrawer is not initialized, execution might be too fast
	  for it and null exceptions might occur, so we wait
	 */
	while(spectraDrawer.getWidth() == 0) Util.sleep(100);
        Log.d(settings.tag(), "lensamp == " + lensamp);
        int nsamples = settings.getBufferSampLen();
        short[] sData = new short[nsamples];

        // The recorder's own state ends this thread once its recorder is stopped, even if a new
        // recording has set the shared flag again.
        while(recHelper.isAudioRecRunning.get() && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
            int readsamples = recorder.read(sData, 0, nsamples);
            for(int x = 0; x < readsamples; x++){
                // Only positive samples above the trigger fraction of full scale start a capture;
                // level 0.5 means any sample above 16384. Negative peaks never trigger.
                if(!isCollecting && sData[x] / 32768.0 > triglevel) {
                    isCollecting = true;
                    Log.d(settings.tag(),"Trigger at " + sData[x]);
                }
                // The triggering sample is stored first. The trigger is not checked while
                // collecting, so one capture always holds lensamp consecutive samples, possibly
                // spread over several reads.
                if(isCollecting) {
                    FFT_buffer[collpos] = sData[x];
                    collpos++;
                    if(collpos >= lensamp){
                        // The transform works in place. The buffer is reused because collpos
                        // restarts at 0 and every slot is overwritten before the next transform.
                        dofft.realForward(FFT_buffer);
                        doneFFT(FFT_buffer);
                        isCollecting=false;
                        Log.d(settings.tag(),"COLLECTION DONE");
                        collpos = 0;
                    }
                }
            }
        }
    }

    /** Called by the audio reading thread when it's done with the sampling.
     * This method does the search for the max mag. in FFT spectra and does screen updating
     *  and other cool stuff.*/
    private void doneFFT(double[] fft){
        // realForward leaves interleaved real/imaginary pairs, so n samples give n/2 magnitude
        // bins from 0 up to half the sample rate. The first pair holds the real parts at zero and
        // at half the sample rate, so res[0] mixes both.
        double[] res = new double[fft.length / 2];
        int maxpos = 0;
        double max = 0;
        double restricted_max = 0;
        double minf = settings.getMinF(); //Get the frequency range
        double maxf = settings.getMaxF(); //which we check for a max mag.
        final double minf_r = (minf / (settings.getSampleRate() / 2.0));
	final double maxf_r = (maxf / (settings.getSampleRate() / 2.0));
	// Example at 11025 Hz, 0.5 s and a 1 m log with the default Vmax: lensamp 5512 gives 2756 bins
	// of about 2 Hz. maxf 3300 Hz gives index 1649, and minf 1650 Hz gives 824.
	final int maxf_idx=(int)(res.length * maxf_r);
	final int minf_idx=(int)(res.length * minf_r);

	String tag = settings.tag();
	Log.d(tag, "res.length == " + res.length);
	Log.d(tag, "minf_idx == " + minf_idx);
	Log.d(tag, "maxf_idx == " + maxf_idx);
        for(int x = 0; x < fft.length; x+=2){
            double v = Math.sqrt(fft[x] * fft[x] + fft[x + 1] * fft[x + 1]);
            res[x / 2] = v;
            // max covers the whole spectrum and only scales the plot. The peak search below only
            // looks at bins from minf_idx to maxf_idx inclusive.
            if(v > max) max = v;
            // idx not in range so do not consider this value to find max
            if(x/2 < minf_idx || x/2 > maxf_idx) continue;
            if(v > restricted_max){
		restricted_max = v;
                maxpos = x / 2;
            }
        }
	//Draw stuff
        Canvas can = spectraDrawer.getCanvas();
        can.drawColor(Color.WHITE);
        Paint paint = spectraDrawer.paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);
        int w = spectraDrawer.getWidth();
	int h = spectraDrawer.getHeight();
        int py = spectraDrawer.getHeight();
	int px = 0;
        // Each column maps linearly to a bin, and since x < w, apos stays below res.length.
        for(int x = 0; x < w; x++) {
            double gpos = ((double)x / w);
	    int apos = (int)(res.length * gpos);
            h = spectraDrawer.getHeight() - (int)(spectraDrawer.getHeight() * (res[apos] / max));
	    can.drawLine(px, py, x, h, spectraDrawer.paint);
	    px = x;
	    py = h;
        }
	// draw red line to show the limits
	px = (int)(w * minf_r);
	int px1 = (int)(w * maxf_r);
	paint.setStrokeWidth(2);
	paint.setColor(Color.RED);
	can.drawLine(px, 1, px1, 1, paint);
	spectraDrawer.commit();

	Log.d(tag, "maxpos == " + maxpos);
	double cmaxpos = maxpos;
	if(maxpos > 0){
	    // Shifts the peak toward the larger neighbour by half of each neighbour's ratio to the
	    // peak. Neighbours 2 and 6 around 10 give maxpos - 0.1 + 0.3 = maxpos + 0.2.
	    cmaxpos -= res[maxpos - 1] / (res[maxpos] * 2.0);
	}
	if(maxpos < res.length - 1){
	    cmaxpos += res[maxpos + 1] / (res[maxpos] * 2.0);
	}
	Log.d(tag, "cmaxpos == " + cmaxpos);
	byte[] b = Util.Comb(Util.getUid(), Util.readableToBin(settings.getRegKey().toUpperCase()));
        // The bin position becomes Hz as a fraction of half the sample rate. It is then scaled by
        // the first byte of the combined device id and stored key divided by 9, so the result
        // depends on the stored registration key.
        final double freq = (settings.getSampleRate() / 2.0) * (cmaxpos / res.length) * (b[0] / 9.0);
        // This treats the log length as half a wavelength, V = 2 L f, and getMaxF uses the inverse
        // so the search band matches Vmax. For example, 1 m at 1650 Hz gives 3300 m/s.
        final double V= 2 * settings.getLogLen() * freq;
        /* Let's do UI stuff in the UI thread with runOnUiThread, so magic,
    such thread safety, very concurrent, wow, ...*/
	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String fstr = new DecimalFormat("#.##").format(freq);
                    String l = getResources().getString(R.string.measFreq);
                    twFreq.setText(l + " " + fstr);
                    String Vstr = new DecimalFormat("#.##").format(V);
                    l = getResources().getString(R.string.veloc);
                    twVelocity.setText(l + " " + Vstr);
                    l = getResources().getString(R.string.grade);
		    twGrade.setText(l + " " + Util.velocityToGrade(V));
                }
            });
    }

    /** Plots the sampled data to a SurfaceDrawer.*/
    private void drawSamples(SurfaceDrawer surfaceDrawer, short[] sData, int readsamples){
        Canvas can = surfaceDrawer.getCanvas();
        if(can == null) return;
        int h = surfaceDrawer.getHeight();
        int w = surfaceDrawer.getWidth();
        can.drawColor(Color.WHITE);
        Paint paint = spectraDrawer.paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);
        // Samples are centred vertically, with full scale reaching the top or bottom edge. One
        // sample is drawn per pixel column, so at most w samples are drawn.
        int py = h / 2 + (int)((sData[0] / 32768.0) * (h / 2.0));
        int px = 0;
        int max = 0;
        for(int x = 1; x < w && x < readsamples; x++) {
            if(sData[x] > max) max = sData[x];
            double val = (h / 2.0) * (sData[x] / 32768.0);
            int dy = (int)val + h / 2;
            can.drawLine(px, py, x, dy, spectraDrawer.paint);
            px = x;
            py = dy;
        }
        surfaceDrawer.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestRecordAudioPermission() {
        String requiredPermission = Manifest.permission.RECORD_AUDIO;
        if (checkCallingOrSelfPermission(requiredPermission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Explain why this permission is needed before asking for it
        Toast.makeText(this,
                "This app needs to record audio through the microphone....", Toast.LENGTH_SHORT).show();
        // The answer arrives in onRequestPermissionsResult. Returning false keeps onResume from
        // starting before the grant.
        requestPermissions(new String[]{requiredPermission}, 101);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 must match the request code passed in requestRecordAudioPermission.
        if ((requestCode == 101) && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            startRecording();
        }

    }
}
