/*
 * Lets the user pick a reading position from two side-by-side scrolling lists: one of the 114
 * soorehs and one of 120 joz entries (30 groups of four). The chosen page and word index are saved
 * through SettingsHelper. On its first layout, each list gets a half-viewport spacer at top and
 * bottom so any entry can be scrolled to the vertical middle; the next layout pass scrolls to the
 * starting entry. Scrolling a list derives the centered entry from the scroll offset. The list the
 * user last touched or tapped (lastChange) drives the other list through the QInfo mappings, and
 * only that list's choice is used when Go is pressed.
 */
package com.ellarix.hoda;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.helper.Ambiance;
import com.ellarix.hoda.helper.MediaFilesHelper;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;

import java.util.ArrayList;
import java.util.Locale;

public class SelectorActivity_S extends Activity {
    /**
     * Added to half the ScrollView height to size each spacer; at 0 a spacer is exactly half the
     * viewport, which is what lets scrollY / itemHeight map straight to the centered entry.
     */
    private static final int  WHITESPACE_PADDING   = 0;

    /**
     * Values for lastChange naming the list that drives the other; lastChange starts at 0, which
     * is neither, so the first SetLastChange call always restyles both titles.
     */
    private static final int CHANGE_SOOREH = 1;
    private static final int CHANGE_JOZ    = 2;



    /**
     * NORMAL is used for list entries, SELECTED for the enlarged tvCurrentSooreh label.
     */
    private static final int NORMAL_TEXT_SIZE   = 18;
    private static final int SELECTED_TEXT_SIZE = 25;
    private static final int PADDING            = 5;
    private static final int COLOR_JOZ_NORMAL = 0xFF303030;

    // views
    private TextView  tvCurrentSooreh;
    private TextView  tvTitleS;
    private TextView  tvTitleJ;

    private ArrayList<TextView>       alJoz;
    private ArrayList<LinearLayout>   alSooreh;
    private LinearLayout      llSooreh;
    private LinearLayout      llJoz;

    private ScrollView        svS;
    private ScrollView        svJ;

    /**
     * Sooreh number (1..114) to center once layout completes; it stays 1 only when the activity
     * starts without extras.
     */
    private int initSooreh = 1;
    /**
     * Index in alSooreh of the entry currently hidden under the center label; -1 means none yet,
     * which the scroll listener checks before restoring visibility.
     */
    private int saveIdxS   = -1;
    /**
     * Two-phase flag for SoorehLayoutListener: false means the spacers still need adding, true
     * means the next layout pass should scroll to initSooreh.
     */
    private boolean bGotoSooreh = false;
    /**
     * Height of each spacer (half the viewport); itemHeightS below is one entry's height, used to
     * turn a scroll offset into an index.
     */
    private int whiteHeightS = 0;
    private int itemHeightS = 0;
    private int scrollHeightS = 0;

    private int initJoz  = 1;
    /**
     * Starts at 0, the top spacer of alJoz, so the first scroll change recolors that spacer rather
     * than a real entry.
     */
    private int saveIdxJ = 0;
    private boolean bGotoJoz = false;
    private int whiteHeightJ = 0;
    private int itemHeightJ  = 0;

    private int lastChange = 0;
    private MediaFilesHelper media;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selector_s);

        Bundle extras = getIntent().getExtras();
		if (extras != null)	{
			initSooreh = extras.getInt("Sooreh");
			int cPage  = extras.getInt("Page");
			int cPart  = extras.getInt("Part");
			// The starting joz index is derived from the page and part passed in, not sent
			// directly.
			initJoz = QInfo.getHezb4PP(cPage, cPart);
		}

		media = new MediaFilesHelper(this);

        //listeners for buttons
 		Button btn = (Button) findViewById(R.id.btnGoto);
        btn.setSoundEffectsEnabled(false);
 		btn.setOnClickListener(onGoClicked);

 		btn = (Button) findViewById(R.id.btnCancel);
        btn.setSoundEffectsEnabled(false);
 		btn.setOnClickListener(onCancelClicked);

        // Builds the entries now; spacers and the starting scroll are added later by the layout
        // listeners, once view heights are known.
        CreateSoorehList();
        CreateJozList();

        tvCurrentSooreh = (TextView) findViewById(R.id.tvCurrentSooreh);
        if (tvCurrentSooreh != null) {
            tvCurrentSooreh.setTextColor(Color.BLUE);
            tvCurrentSooreh.setBackgroundColor(0xFFF0F0F0);
            tvCurrentSooreh.setTextSize(SELECTED_TEXT_SIZE);
            tvCurrentSooreh.setText(QInfo.getSoorehName(initSooreh));
        }

        tvTitleS = (TextView) findViewById(R.id.tvTitleS);
        tvTitleJ = (TextView) findViewById(R.id.tvTitleJ);

        // Must follow the title lookups above because SetLastChange restyles both titles; starting
        // with the sooreh list means Go uses it until the joz list is touched.
        SetLastChange(CHANGE_SOOREH);
    }

    private void CreateSoorehList() {
        // soorehNames
        alSooreh = new ArrayList<LinearLayout>();

        llSooreh = (LinearLayout) findViewById(R.id.llSooreh);
        // Each line is tagged with its 0-based position, and CreateLine stores it in alSooreh, so
        // list index and child index match; the later spacer at index 0 shifts both by one.
        for (int i = 0; i < 114; i++) {
            LinearLayout llLine = CreateLine(i);
            llLine.setTag(i);
            llSooreh.addView(llLine, i);
            llLine.setOnClickListener(onSoorehSelect);
        }

        svS = (ScrollView) findViewById(R.id.svSooreh);
        if (svS != null) {
            svS.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            svS.setSmoothScrollingEnabled(true);
            svS.getViewTreeObserver().addOnScrollChangedListener(onSoorehChangedListener);
            svS.getViewTreeObserver().addOnGlobalLayoutListener(SoorehLayoutListener);
            svS.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // DOWN, MOVE and UP all mark this list as the driver; returning false leaves
                    // the event to the ScrollView so scrolling still happens.
                    if   ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) ||
                          (motionEvent.getAction() == MotionEvent.ACTION_MOVE)   )
                        SetLastChange(CHANGE_SOOREH);
                     else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        SetLastChange(CHANGE_SOOREH);
                    }
                    return false;
                }
            });
        }
    }

    private void CreateJozList() {
        // jozNames
        alJoz = new ArrayList<TextView>();

        llJoz = (LinearLayout) findViewById(R.id.llJoz);

        // Unlike the sooreh lines, joz views are added to alJoz here rather than inside their
        // factory method.
        for (int i = 0; i < 120; i++) {
            TextView aTextView = CreateJozView(i);
            aTextView.setTag(i);
            alJoz.add(i, aTextView);
            llJoz.addView(aTextView, i);
            aTextView.setOnClickListener(onJozSelect);
        }

        svJ = (ScrollView) findViewById(R.id.svJoz);
        if (svJ != null) {
            svJ.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            svJ.setSmoothScrollingEnabled(true);
            svJ.getViewTreeObserver().addOnScrollChangedListener(onJozChangedListener);
            svJ.getViewTreeObserver().addOnGlobalLayoutListener(JozLayoutListener);
            svJ.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Same as the sooreh list: any touch makes the joz list the driver without
                    // consuming the event.
                    if   ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) ||
                          (motionEvent.getAction() == MotionEvent.ACTION_MOVE)   )
                        SetLastChange(CHANGE_JOZ);
                     else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        SetLastChange(CHANGE_JOZ);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Restyles only when the driver actually changes: the active title becomes bold black and the
     * other normal grey; Typeface.create keeps the current typeface family.
     */
    private void SetLastChange(int newChange) {
        if (lastChange != newChange) {
            lastChange = newChange;
            tvTitleJ.setTypeface(Typeface.create(tvTitleJ.getTypeface(), (lastChange == CHANGE_JOZ)?    Typeface.BOLD : Typeface.NORMAL));
            tvTitleS.setTypeface(Typeface.create(tvTitleS.getTypeface(), (lastChange == CHANGE_SOOREH)? Typeface.BOLD : Typeface.NORMAL));
            tvTitleJ.setTextColor((lastChange == CHANGE_JOZ)?    0xFF000000 : 0xFF888888);
            tvTitleS.setTextColor((lastChange == CHANGE_SOOREH)? 0xFF000000 : 0xFF888888);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener SoorehLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Example: a 900-pixel viewport gives 450-pixel spacers, so at scrollY 0 the top of
            // sooreh 1 sits at the viewport middle.
            whiteHeightS = svS.getHeight() / 2 + WHITESPACE_PADDING;
            // Samples one entry's height; on the first pass index 10 is sooreh 11, and after the
            // spacer insert it is sooreh 10.
            itemHeightS = alSooreh.get(10).getHeight();

            if (bGotoSooreh) {
                // index 0 is the leading white space, so sooreh n sits at index n
                int MidTop = (alSooreh.get(initSooreh).getTop() + alSooreh.get(initSooreh).getBottom()) / 2;
                // Example: an entry spanning 1200..1260 has middle 1230; with 450-pixel spacers it
                // scrolls to 780, a window of 780..1680 whose middle is 1230.
                int newPos = MidTop - whiteHeightS;
                svS.scrollTo(0, newPos);

                // Removing the listener stops later layout passes from adding more spacers or
                // jumping back to initSooreh.
                svS.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bGotoSooreh = false;
            } else {
                AddWhiteSpace(0, whiteHeightS);
                // After the insert at 0 the list holds 115 views, so index 115 appends at the end;
                // real entries then occupy 1..114.
                AddWhiteSpace(115, whiteHeightS);
                bGotoSooreh = true;
                // Vertical padding scales with the center label, a quarter of its height above and
                // below each entry.
                int padVer = tvCurrentSooreh.getHeight() / 4;
                for(int i = 1; i <= 114; i++)
                    alSooreh.get(i).setPadding(0, padVer, 20, padVer);
            }
            scrollHeightS = svS.getHeight();
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener JozLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            whiteHeightJ = svJ.getHeight() / 2 + WHITESPACE_PADDING;
            itemHeightJ = alJoz.get(10).getHeight();

            // Second pass: spacers are in place, so center initJoz the same way as the sooreh list
            // and detach.
            if (bGotoJoz) {
                int MidTop = (alJoz.get(initJoz).getTop() + alJoz.get(initJoz).getBottom()) / 2;
                int newPos = MidTop - whiteHeightJ;
                svJ.scrollTo(0, newPos);

                svJ.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bGotoJoz = false;
            } else {
                AddWhiteSpace2J(0, whiteHeightJ);
                // After the insert at 0 the list holds 121 views, so 121 appends; entries occupy
                // 1..120.
                AddWhiteSpace2J(121, whiteHeightJ);
                bGotoJoz = true;
            }
        }
    };

    ViewTreeObserver.OnScrollChangedListener onSoorehChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int cIdx = FindCenterEditS();
            if (saveIdxS != cIdx) {
                // The previously centered entry is shown again and the new one hidden, since
                // tvCurrentSooreh displays its name at the middle.
                if (saveIdxS >= 0) alSooreh.get(saveIdxS).setVisibility(View.VISIBLE);
                alSooreh.get(cIdx).setVisibility(View.INVISIBLE);
                // The speaker icon follows whether media exists for the centered sooreh number.
                findViewById(R.id.ivSpeaker).setVisibility(media.IsMediaInstalled(cIdx)?View.VISIBLE:View.GONE);

                saveIdxS = cIdx;
                Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);

                // Aligning only when this list drives stops a loop: Align2S scrolls the joz list,
                // whose listener then highlights but does not scroll this list back.
                if (lastChange == CHANGE_SOOREH) Align2S(saveIdxS);
            }

            // The label is refreshed on every callback, even when the centered index is unchanged.
            tvCurrentSooreh.setText(Html.fromHtml(SoorehName(cIdx)));
        }
    };

    ViewTreeObserver.OnScrollChangedListener onJozChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int cIdx = FindCenterEditJ();
            if (saveIdxJ != cIdx) {
                // Resets the old entry to the normal color before marking the new one red.
                alJoz.get(saveIdxJ).setTextColor(COLOR_JOZ_NORMAL);
                saveIdxJ = cIdx;
                alJoz.get(saveIdxJ).setTextColor(Color.RED);
                Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);

                // Mirrors the sooreh listener: the sooreh list follows only while the joz list
                // drives.
                if (lastChange == CHANGE_JOZ) Align2J(saveIdxJ);
            }
        }
    };

    View.OnClickListener onSoorehSelect = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);
            // The tag is the pre-spacer position, so +1 gives the sooreh number and also its
            // alSooreh index after the leading spacer; tag 0 gives sooreh 1 at index 1.
            int selection = ((int) view.getTag()) + 1;
            if (selection >= 1 && selection <= 114) {
                SetLastChange(CHANGE_SOOREH);
                int MidTop = (alSooreh.get(selection).getTop() + alSooreh.get(selection).getBottom()) / 2;
                int newPos = MidTop - whiteHeightS;
                // Scrolling fires onSoorehChangedListener, which updates the label, highlight and
                // joz alignment.
                svS.scrollTo(0, newPos);
            }
        }
    };

    View.OnClickListener onJozSelect = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);
            // Tag 9 becomes index 10, the entry labelled "3 - 2".
            int selection = ((int) view.getTag()) + 1;
            if (selection >= 1 && selection <= 120) {
                SetLastChange(CHANGE_JOZ);
                int MidTop = (alJoz.get(selection).getTop() + alJoz.get(selection).getBottom()) / 2;
                int newPos = MidTop - whiteHeightJ;
                svJ.scrollTo(0, newPos);
            }
        }
    };

    View.OnClickListener onGoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int[] arResult = new int[2];

            Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);

            // Both slots default to 1, and those values are kept if neither list has been marked
            // as the driver.
            arResult[1] = arResult[0] = 1;
            if (lastChange == CHANGE_SOOREH) {
                // The center is recomputed from the live scroll position, so the result matches
                // what is centered when Go is tapped; QInfo fills arResult, slot 1 being saved as
                // the page and slot 0 as the word index.
                QInfo.getPP4SA(FindCenterEditS(), 1, arResult);
            } else if (lastChange == CHANGE_JOZ) {
                QInfo.getPP4H(FindCenterEditJ(), arResult);
            }

            SettingsHelper.getInstance().setPage(arResult[1]);
            SettingsHelper.getInstance().setWordIdx(arResult[0]);
            SettingsHelper.getInstance().Save(SelectorActivity_S.this);

            SelectorActivity_S.this.finish();
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Ambiance.React(SelectorActivity_S.this, Ambiance.KEY_SHORT);

            SelectorActivity_S.this.finish();
        }
    };

    @Override
    protected void onPause() {
        // Destroy this activity when it goes to background
        finish();
        super.onPause();
    }

    /**
     * Maps a sooreh number to a joz index through QInfo and centers that entry in the joz list,
     * using the same midpoint formula and the joz spacer height.
     */
    private void Align2S(int mySelection) {
        int viewSelection = QInfo.Sooreh2Hezb(mySelection);
        int MidTop = (alJoz.get(viewSelection).getTop() + alJoz.get(viewSelection).getBottom()) / 2;
        int newPos = MidTop - whiteHeightJ;
        svJ.scrollTo(0, newPos);
    }

    /**
     * Reverse of Align2S: maps a joz index to a sooreh number and centers it in the sooreh list.
     */
    private void Align2J(int mySelection) {
        int viewSelection = QInfo.Hezb2Sooreh(mySelection);
        int MidTop = (alSooreh.get(viewSelection).getTop() + alSooreh.get(viewSelection).getBottom()) / 2;
        int newPos = MidTop - whiteHeightS;
        svS.scrollTo(0, newPos);
    }

    /**
     * With a half-viewport top spacer, the content at the viewport middle lies scrollY past the
     * top of sooreh 1, so with uniform entry heights the index is 1 + scrollY / itemHeightS.
     * Example: height 60 and scrollY 130 give 3. The clamp covers scrolling into the bottom
     * spacer.
     */
    private int FindCenterEditS() {
        int scrollPos = svS.getScrollY();
        int cIdx = 1 + scrollPos / itemHeightS;
        if (cIdx > 114)        cIdx = 114;
        return cIdx;
    }

    /**
     * Same calculation for the joz list, clamped at its 120 entries.
     */
    private int FindCenterEditJ() {
        int scrollPos = svJ.getScrollY();
        int cIdx = 1 + scrollPos / itemHeightJ;
        if (cIdx > 120)        cIdx = 120;
        return cIdx;
    }

    /**
     * Builds one sooreh line, a speaker icon followed by its label, and stores it in alSooreh;
     * media is checked with the 1-based number item+1.
     */
    private LinearLayout CreateLine(int item) {
        // wrap-content line, centered in the list
        LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLL.gravity = Gravity.CENTER;

        LinearLayout llLine = new LinearLayout(this);
        llLine.setLayoutParams(paramsLL);
        llLine.setOrientation(LinearLayout.HORIZONTAL);

        llLine.addView(CreateImageView(media.IsMediaInstalled(item+1)));
        llLine.addView(CreateWordView(item));

        alSooreh.add(item, llLine);

        return llLine;
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so lines with and without media stay the
     * same width.
     */
    private ImageView CreateImageView(boolean visible) {
        LinearLayout.LayoutParams paramsIV = new LinearLayout.LayoutParams(25, 25);
        paramsIV.gravity = Gravity.CENTER;
        paramsIV.rightMargin = 10;

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(paramsIV);
        iv.setImageResource(R.drawable.speaker);
        iv.setVisibility(visible?View.VISIBLE:View.INVISIBLE);

        return iv;
    }

    /**
     * The label shows "number - name" for sooreh item+1.
     */
    private TextView CreateWordView(int item) {
        // wrap-content text, centered in the line
        LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTV.gravity = Gravity.CENTER;

        TextView aTextView = new TextView(this);
        aTextView.setLayoutParams(paramsTV);
        aTextView.setGravity(Gravity.CENTER_VERTICAL);
        aTextView.setTextSize(NORMAL_TEXT_SIZE);
        aTextView.setPadding(0, PADDING, 0, PADDING);
        aTextView.setText(Html.fromHtml(SoorehName(item + 1)));

        return aTextView;
    }

    private TextView CreateJozView(int item) {
        // Locale.ENGLISH fixes the digits %d produces whatever the device locale is, before
        // Tools.PersianNumbers rewrites the text. Example: item 9 gives "3 - 2", item 119 gives
        // "30 - 4".
        String txtNum = String.format(Locale.ENGLISH, "%d - %d", item / 4 + 1, item % 4 + 1);
        txtNum = Tools.PersianNumbers(txtNum);

        // wrap-content text, centered in the list
        LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTV.gravity = Gravity.CENTER;

        TextView aTextView = new TextView(this);
        aTextView.setLayoutParams(paramsTV);
        aTextView.setGravity(Gravity.CENTER_VERTICAL);
        aTextView.setTextSize(NORMAL_TEXT_SIZE);
        aTextView.setText(txtNum);
        aTextView.setTextColor(COLOR_JOZ_NORMAL);
        aTextView.setPadding(0, 10, 0, 10);

        return aTextView;
    }

    /**
     * Inserts into alSooreh and llSooreh at the same index so list positions keep matching child
     * positions.
     */
    private void AddWhiteSpace(int idx, int whiteHeight) {
        LinearLayout.LayoutParams paramsWS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, whiteHeight);
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(paramsWS);

        alSooreh.add(idx, ll);
        llSooreh.addView(ll, idx);
    }

    /**
     * Joz counterpart of AddWhiteSpace, using an empty TextView so alJoz stays a list of
     * TextViews.
     */
    private void AddWhiteSpace2J(int idx, int whiteHeight) {
        LinearLayout.LayoutParams paramsWS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, whiteHeight);
        TextView aTextView = new TextView(this);
        aTextView.setLayoutParams(paramsWS);

        alJoz.add(idx, aTextView);
        llJoz.addView(aTextView, idx);
    }

    /**
     * Callers pass the result through Html.fromHtml before displaying it.
     */
    private String SoorehName(int number) {
        String soorehNumber = String.valueOf(number);
        soorehNumber = Tools.PersianNumbers(soorehNumber);
        return soorehNumber + " - " + QInfo.getSoorehName(number);
    }
}
