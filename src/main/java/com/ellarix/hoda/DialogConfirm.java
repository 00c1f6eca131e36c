/*
 * Yes/no confirmation dialog whose message, button labels and title are HTML strings applied when
 * the dialog is created. Either button or back closes it. The yes path sets a flag and closes
 * through cancel(); the other paths clear the flag and close through dismiss(). A caller reads
 * IgnoreDismiss() after the dialog closes to learn which answer was given. SetTitle and
 * SetButtonsText only take effect if called before the dialog is first shown, since onCreate reads
 * the fields once.
 */
package com.ellarix.hoda;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellarix.hoda.helper.Ambiance;

public class DialogConfirm extends Dialog {
    private Context context;
    private String message = "";
    /**
     * An empty string leaves the text from the layout in place, because onCreate only overrides
     * non-empty values.
     */
    private String yesText = "", noText = "", title = "";
    private boolean ignoreDismiss = false;

    public DialogConfirm(Context context, String msg) {
        super(context);
        this.context = context;
        this.message = msg;
    }

    public void SetTitle(String title) {
        this.title = title;
    }

    public void SetButtonsText(String yesText, String noText) {
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    public void onBackPressed() {
        // Back counts as a no answer.
        ignoreDismiss = false;
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        // Taps outside are ignored, so the dialog can only close through a button or back, and
        // each of those sets the flag first.
        setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMsg = (TextView) findViewById(R.id.txtMsg);
        tvMsg.setText(Html.fromHtml(this.message));
        if (!this.yesText.isEmpty()) {
            ((TextView) findViewById(R.id.tvYesBtn)).setText(Html.fromHtml(this.yesText));
        }
        if (!this.noText.isEmpty()) {
            ((TextView) findViewById(R.id.tvNoBtn)).setText(Html.fromHtml(this.noText));
        }
        if (!this.title.isEmpty()) {
            ((TextView) findViewById(R.id.tvTitle)).setText(Html.fromHtml(this.title));
        }

        LinearLayout llYesClose = (LinearLayout) findViewById(R.id.llYesClose);
        LinearLayout llNoClose = (LinearLayout) findViewById(R.id.llNoClose);
        llYesClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Ambiance.React(context, Ambiance.KEY_NORMAL);

                // Set before cancel() so anything reacting to the close already sees the yes
                // answer.
                ignoreDismiss = true;
                cancel();
                return false;
            }
        });
        llNoClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Ambiance.React(context, Ambiance.KEY_NORMAL);

                ignoreDismiss = false;
                dismiss();
                return false;
            }
        });
    }

    public boolean IgnoreDismiss() {
        return ignoreDismiss;
    }
}
