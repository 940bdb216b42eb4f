package com.lannerio.resgrader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** Registration activity.
 * At the beginning as the key is incorrect, just sits there
 * waiting for you to update your registration key.
 * If it is correct, it just starts MainActivity and finish()es this activity
 * so this will never be actually visible.*/
public class RegisterActivity extends AppCompatActivity {
    Settings settings;

    public void startMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
	setContentView(R.layout.activity_register);
	final Button btnRegister = (Button)findViewById(R.id.btnRegister);
	TextView twDeviceId= (TextView)findViewById(R.id.twDeviceId);
	final EditText etKey = (EditText)findViewById(R.id.etKey);
	// The device id shown is the same value that both checks below combine with the key.
	twDeviceId.setText(Util.binToReadable(Util.getUid()));
	btnRegister.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    String input=etKey.getText().toString();
		    //Pad the key with leading zeros to six characters.
		    while(input.length() < 6) input = "0" + input;
		    // The padded, upper-cased key is combined with the device id, and the SHA-1 hex of the
		    // result is compared with a fixed digest. The same test on the stored key runs at the
		    // end of onCreate.
		    if(Util.binToReadable(Util.getSha1Bytes(Util.Comb(Util.getUid(), Util.readableToBin(input.toUpperCase())))).equals("07DC0D1B5178D7BE68471A4FB805525EDA5FB554")){
			Toast.makeText(getApplicationContext(), "Registered." , Toast.LENGTH_SHORT).show();
			// The padded key is stored, and MainActivity also derives its frequency scale from it.
			settings.setRegKey(input);  
			startMain();
			finish();
		    }
		    else{
			Toast.makeText(getApplicationContext(), "Invalid registration key.", Toast.LENGTH_SHORT).show();
		    }
		}
	    }
	    );
        // A stored key that already passes skips this screen, so it is never shown once
        // registered.
        if(Util.binToReadable(Util.getSha1Bytes(Util.Comb(Util.getUid(), Util.readableToBin( settings.getRegKey().toUpperCase()))))
	   .equals("07DC0D1B5178D7BE68471A4FB805525EDA5FB554") ){
            startMain();
            finish();
	}
    }

}
