/*
 * Numeric keypad screen that lets the user type a page or ayeh number and jump to it. The
 * launching intent supplies Maximum, What ("Page" or "Ayeh"), Sooreh and Current. Digit buttons
 * build currentValue one decimal digit at a time and Clear resets it. Goto converts the number to
 * a page and word index, stores them through SettingsHelper and finishes. The number lives only in
 * currentValue and is shown in Persian digits on tvNumber.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.helper.Ambiance;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;

public class SelectorActivity_PA extends Activity {
    private TextView tvNumber;
    /**
     * These defaults apply when the intent has no extras; with maximum 0, any digit above zero
     * exceeds the range and is cleared.
     */
    private int currentValue = 0, maximum = 0, sooreh = 1, defaultValue = 1;
    private String what = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_pa);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            maximum = bundle.getInt("Maximum");
            what = bundle.getString("What");
            sooreh = bundle.getInt("Sooreh");
            defaultValue = bundle.getInt("Current");
        }

        // hint shows the valid range: 1 .. maximum
        String hintValue = "1 الی " + maximum;
        hintValue = Tools.PersianNumbers(hintValue);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tvNumber.setHint(hintValue);

        Button btnGoto = (Button) findViewById(R.id.btnGoto);
        btnGoto.setSoundEffectsEnabled(false);
        btnGoto.setOnClickListener(onGoto);

        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setSoundEffectsEnabled(false);
        btnClear.setOnClickListener(onClear);

        // lets fill buttons
        CreateNumBtn(R.id.btnNum0, 0);
        CreateNumBtn(R.id.btnNum1, 1);
        CreateNumBtn(R.id.btnNum2, 2);
        CreateNumBtn(R.id.btnNum3, 3);
        CreateNumBtn(R.id.btnNum4, 4);
        CreateNumBtn(R.id.btnNum5, 5);
        CreateNumBtn(R.id.btnNum6, 6);
        CreateNumBtn(R.id.btnNum7, 7);
        CreateNumBtn(R.id.btnNum8, 8);
        CreateNumBtn(R.id.btnNum9, 9);
    }

    void CreateNumBtn(int id, int number) {
        Button btn = (Button) findViewById(id);
        // The tag carries the digit, so a single listener serves all ten buttons.
        btn.setTag(number);
        btn.setSoundEffectsEnabled(false);
        btn.setOnClickListener(onNumClicked);
    }

    View.OnClickListener onNumClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // Perform action on click
            int n = (int) v.getTag();
            // Appends the digit as the new lowest place: 1 then 2 gives 12, and a leading 0 keeps
            // the value at 0.
            currentValue = (currentValue * 10) + n;
            String txtValue = String.valueOf(currentValue);

            // see if current value is in range or not
            int keyMode = Ambiance.KEY_SHORT;
            // Going past maximum clears the entry and plays the wrong-key feedback instead; with
            // maximum 114, typing 1,1,5 resets to empty.
            if (currentValue > maximum) {
                txtValue = "";
                currentValue = 0;
                keyMode = Ambiance.KEY_WRONG;
            }
            Ambiance.React(SelectorActivity_PA.this, keyMode);
            tvNumber.setText(Tools.PersianNumbers(txtValue));
        }
    };

    View.OnClickListener onGoto = new View.OnClickListener() {
        public void onClick(View v) {
            // Perform action on click
            Ambiance.React(SelectorActivity_PA.this, Ambiance.KEY_SHORT);

            // store the selected position
            if (currentValue > 0 && currentValue != defaultValue) {
                if (what.compareToIgnoreCase("Page") == 0) {
                    SettingsHelper.getInstance().setPage(currentValue);
                    // A page jump starts from the page's first word.
                    SettingsHelper.getInstance().setWordIdx(0);
                }
                else if (what.compareToIgnoreCase("Ayeh") == 0) {
                    int[] argResult = new int[2];
                    // Looks up the typed ayeh within the sooreh passed by the caller; the results
                    // come back through the array.
                    QInfo.getPP4SA(sooreh, currentValue, argResult);
                    //argResult[0] = Word index
                    //argResult[1] = Page index
                    SettingsHelper.getInstance().setPage(argResult[1]);
                    SettingsHelper.getInstance().setWordIdx(argResult[0]);
                }

                // Save runs for any What value once the number passes the check above, even if
                // neither branch matched.
                SettingsHelper.getInstance().Save(SelectorActivity_PA.this);
            }

            finish();
        }
    };
    View.OnClickListener onClear = new View.OnClickListener() {
        public void onClick(View v) {
            // Perform action on click
            Ambiance.React(SelectorActivity_PA.this, Ambiance.KEY_SHORT);
            tvNumber.setText("");
            // Resetting currentValue along with the text keeps the next digit from being appended
            // to the cleared number.
            currentValue = 0;
        }
    };
}
