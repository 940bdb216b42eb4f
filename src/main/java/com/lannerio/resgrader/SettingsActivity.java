/*
 * Builds the settings screen. onCreate loads one Settings object, then binds five number fields to
 * it through anonymous Field subclasses. Each subclass parses the text with the matching parse
 * method and hands the result to one setter. Every edit goes to Settings at once, so values are
 * written while the user types, not when the screen closes. Text that fails to parse is dropped,
 * and the last stored value stays.
 */
package com.lannerio.resgrader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Lets the user set the recording settings. Each field shows the stored value and stores what
 * is typed through the Settings setter, which keeps its own rules; empty or non-numeric text is
 * ignored. */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shared by every Field; tests read it to check what was stored.
     */
    Settings settings;

    /** A number field bound to one setting. */
    private abstract class Field implements TextWatcher {
        Field(int id, Object value){
            EditText et = findViewById(id);
            // The text is set before the listener is added, so the initial value is not written
            // back to Settings.
            et.setText("" + value);
            et.addTextChangedListener(this);
        }
        abstract void set(String text);
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        /**
         * Fires on every keystroke, so partial input on the way to a longer number, such as "1"
         * before "11025", is passed to the setter too.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                set(s.toString());
            }
            catch (NumberFormatException e) {
            }
        }
        public void afterTextChanged(Editable s) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must come before the fields, because their constructors read its getters.
        settings = new Settings(this);
        new Field(R.id.etSampleRate, settings.getSampleRate()) {
            void set(String text) { settings.setSampleRate(Integer.parseInt(text)); }
        };
        new Field(R.id.etRecordLength, settings.getRecLen()) {
            void set(String text) { settings.setRecordLength(Float.parseFloat(text)); }
        };
        new Field(R.id.etTriggerLevel, settings.getTriggerLevel()) {
            void set(String text) { settings.setTriggerLevel(Double.parseDouble(text)); }
        };
        new Field(R.id.etVmax, settings.getVmax()) {
            void set(String text) { settings.setVmax(Integer.parseInt(text)); }
        };
        new Field(R.id.etBufferLength, settings.getBufferSampLen()) {
            void set(String text) { settings.setBufferSampLen(Integer.parseInt(text)); }
        };
    }
}
