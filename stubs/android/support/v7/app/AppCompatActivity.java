/*
 * Stand-in for com.android.support:appcompat-v7's AppCompatActivity, which no reachable registry
 * serves. The activities that extend it use nothing beyond Activity.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's class, adds nothing to Activity: no delegate, support action bar or theme
 * check.
 */
public class AppCompatActivity extends Activity {
}
