/*
 * Shows an intro screen whose ViewFlipper pages advance one step each time the flipper is tapped.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

public class IntroActivity extends Activity {
    ViewFlipper introPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        // The layout must contain a ViewFlipper with this id, or the next line fails.
        introPager = (ViewFlipper) findViewById(R.id.intro_flipper);
        introPager.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // After the last page, the flipper wraps back to the first.
                introPager.showNext();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }


}
