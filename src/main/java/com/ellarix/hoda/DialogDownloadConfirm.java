/*
 * Asks whether to store the downloadable media for a given sooreh on external storage or in
 * internal memory, and shows its size in the message. While building the view it checks external
 * storage. If storage is not mounted, or the main folder and its recitation subfolder can't be
 * created, the SD choice is disabled and internal memory is preselected. Both buttons copy the
 * radio choice into isInternalMemory. Yes sets ignoreDismiss and closes via cancel(); no clears it
 * and closes via dismiss(). The caller reads isIgnoreDismiss() and isInternalMemory after the
 * dialog closes.
 */
package com.ellarix.hoda;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.helper.Ambiance;

import java.io.File;

public class DialogDownloadConfirm extends Dialog {
    private Context context;
    private int sooreh = 0;
    /**
     * Public result read by the caller; it keeps its previous value (false initially) when the
     * dialog is left with back.
     */
    public boolean isInternalMemory;
    private boolean ignoreDismiss = false;

    public DialogDownloadConfirm(Context context, int sooreh) {
        super(context);
        this.context = context;
        this.sooreh = sooreh;
    }

    @Override
    public void onBackPressed() {
        ignoreDismiss = false;
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_download);

        TextView tvMsg = (TextView) findViewById(R.id.txtMsg);
        if (tvMsg != null) {
            String msg = context.getString(R.string.MSG_WHERE_2_INSTALL);
            // The message resource is followed directly by the size text for this sooreh, and the
            // whole string is then rendered as HTML.
            msg = msg + QInfo.getMediaSize(sooreh);
            tvMsg.setText(Html.fromHtml(msg));
        }

        setCanceledOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A nonzero compare means the state is anything other than mounted, for example read-only
        // or removed.
        if (Environment.getExternalStorageState().compareToIgnoreCase(Environment.MEDIA_MOUNTED) != 0) {
            ((RadioButton) findViewById(R.id.rbSD)).setEnabled(false);
            ((RadioButton) findViewById(R.id.rbInternalMemory)).setChecked(true);
        }
        else {
            File dir = new File(Environment.getExternalStorageDirectory(), AppConstants.MAIN_FOLDER);
            if (!dir.exists()) {
                if (!dir.mkdirs()) Toast.makeText(context, R.string.MSG_MD_FAILED, Toast.LENGTH_SHORT).show();
            }
            File recitationDir = new File(dir, AppConstants.MAIN_RECITATION);
            // The subfolder is only attempted once the main folder exists, so a failed main folder
            // gives one toast, not two.
            if (dir.exists() && !recitationDir.exists()) {
                if (!recitationDir.mkdirs()) Toast.makeText(context, R.string.MSG_MD_FAILED, Toast.LENGTH_SHORT).show();
            }
            // Both folders are checked again after the create attempts, so a failure in either one
            // falls back to internal memory.
            if (!dir.exists() || !recitationDir.exists()) {
                ((RadioButton) findViewById(R.id.rbSD)).setEnabled(false);
                ((RadioButton) findViewById(R.id.rbInternalMemory)).setChecked(true);
            }
        }

        LinearLayout llYesClose = (LinearLayout) findViewById(R.id.llYesClose);
        LinearLayout llNoClose = (LinearLayout) findViewById(R.id.llNoClose);
        llYesClose.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Ambiance.React(context, Ambiance.KEY_NORMAL);

                isInternalMemory = ((RadioButton) findViewById(R.id.rbInternalMemory)).isChecked();
                ignoreDismiss = true;
                cancel();
                return false;
            }
        });
        llNoClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Ambiance.React(context, Ambiance.KEY_NORMAL);
                isInternalMemory = ((RadioButton) findViewById(R.id.rbInternalMemory)).isChecked();
                ignoreDismiss = false;
                dismiss();
                return false;
            }
        });
    }

    /**
     * True after yes, false after no or back press.
     */
    public boolean isIgnoreDismiss() {
        return ignoreDismiss;
    }
}
