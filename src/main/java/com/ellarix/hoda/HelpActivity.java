package com.ellarix.hoda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The help screen of the screen named by the "Activity" extra; only the main screen has one, so
 * it is shown with or without the extra. A tap or back closes it.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // The whole help text is the tap target, so a tap anywhere on it closes the screen; back
        // closes it by default.
        findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
