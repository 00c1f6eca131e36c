/*
 * Shows one page of words as a single horizontal line in a scroll view and keeps the header, big
 * word and translation in step with the word under the centre of the screen. Each page word has a
 * view in the upper row (alView in ll) and a matching view in the lower row (alViewR in llr), and
 * ResetPos maps their widths to x ranges that MiddleWord, x2Idx and the navigation methods read.
 * Scroll changes go through onScrollChangedListener, which updates the shown word and turns the
 * page at either end. Play animates scrollX toward 0, while Recite plays the sooreh audio and
 * checkPlayingTime polls it every 50 ms to keep the matching word centred. After a scroll,
 * TT_Observer waits for scrollX to stop changing before it resumes play or recite or jumps to a
 * saved word, and tState records which of these is pending. The page and middle word are saved to
 * SettingsHelper in onPause and restored in onResume.
 */
package com.ellarix.hoda;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valravia.MsfLoader.Loader;
import com.ellarix.hoda.data.AppConstants;
import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.data.Word;
import com.ellarix.hoda.helper.ATServerComm;
import com.ellarix.hoda.helper.Ambiance;
import com.ellarix.hoda.helper.MediaFilesHelper;
import com.ellarix.hoda.helper.PageHelper;
import com.ellarix.hoda.helper.SettingsHelper;
import com.ellarix.hoda.helper.Tools;
import com.ellarix.hoda.helper.TransHelper;
import com.ellarix.hoda.widget.MyScrollView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
	/**
	 * Values for the "where" argument of ShowPage, PrevPage and GotoPageTB: PAGE_TOP scrolls fully
	 * right (FOCUS_RIGHT), where the page's first words sit, and PAGE_BOTTOM scrolls fully left,
	 * where its last words sit.
	 */
	private static final int PAGE_BOTTOM = 2;
	private static final int PAGE_TOP = 1;
	/**
	 * No pending action: TT_Observer samples nothing while tState holds this value.
	 */
	public static final int ST_FREE =0;
	public static final int ST_AUTO_PLAY_AFTER_STOP =1;//Automatically play after user stop scrolling: tState
	public static final int ST_AUTO_RECITE_AFTER_STOP =2;//Automatically recite word after user stop scrolling: tState
	public static final int ST_AUTO_NAVIGATE_AFTER_STOP =3;//Automatically navigate to word after user stop scrolling: tState

    /**
     * Debug logging under the tag "Dev".
     */
    void Log(String msg) {Log.d("Dev",msg);}

	private SettingsHelper settings;
	private PageHelper page;
	private TransHelper trans;
	private Typeface tf,tfx;
	private MediaPlayer player;
	private Handler positionHandler;
	
	/**
	 * Current page, kept between 1 and 604 by the checks in NextPage and PrevPage; -1 until
	 * onResume reads it from settings.
	 */
	private int curPage=-1;
	/**
	 * Running count of words reached one step forward at a time, stored through
	 * settings.setWordCount in ShowWord.
	 */
	private int wordsRead=-1;
	/**
	 * Last scroll animation started by Animate; AnimationStop cancels it.
	 */
	private ObjectAnimator animator=null;
	
	/**
	 * Set by NextPage and PrevPage so the scroll listener calls ShowWord once for the new page
	 * even when the middle index equals saveWordIdx.
	 */
	private boolean pageChanged=true;

	private boolean isPlaying=false;
	private boolean isReciting=false;
    /**
     * Set when a touch interrupts play or recite, so that ACTION_UP in onSvTouched knows to resume
     * that mode.
     */
    private boolean playPaused=false;
    private boolean recitePaused=false;
    /**
     * Carries recitation across a page change: GotoPageTB restarts reciting when this is set, and
     * TT_Observer clears it once reciting resumes.
     */
    private boolean wasReciting=false;
    /**
     * Indexed by sooreh number; UpdateMediaPresence fills indices 1 to 114 and index 0 is never
     * written.
     */
    private boolean[] arMediaPresent=new boolean[115];
    private int gotoWordIdx=-1;//a flag set to automatically navigate to new word after page change
    /**
     * Last page word index shown by ShowWord. MiddleWord tries it first, and ShowWord compares
     * against it to count words read.
     */
    private int saveWordIdx=0;
    /**
     * A value of -1 means "none". saveLVW and saveFVW are alView positions of the currently faded
     * words, saveUnderlineIdx is the page index of the highlighted word, saveTran is the key of
     * the shown translation, and saveFlingPos is the last scrollX sampled by TT_Observer.
     */
    private int saveLVW=-1,saveFVW=-1,saveUnderlineIdx=-1,saveTran=-1,saveFlingPos=-1;
    /**
     * Sooreh whose audio is loaded; checkPlayingTime maps the player position against this sooreh
     * and the next one.
     */
    private int playingSooreh=-1;
    /**
     * Word that recitation last moved to, so the 50 ms poll doesn't restart a scroll toward the
     * same word.
     */
    private int curReciteIdx=-1;
    /**
     * False until ResetPos has measured word widths; the global layout listener keeps calling
     * ResetPos while this is false.
     */
    private boolean isPosReady=false;
    /**
     * svWidth is the screen width minus 10 dp and whiteSpaceWidth is half of it. That is the width
     * of each end spacer, which lets the first and last words reach the centre. lineWidth is the
     * full scrollable width that ResetPos computes.
     */
    private int whiteSpaceWidth=0,lineWidth=0,svWidth=0;
    /**
     * Counts scroll changes made away from both ends, capped at 20, and is reset to 0 on each page
     * change. An end only turns the page once this exceeds 10, so the fixed scroll position of a
     * freshly shown page can't turn it again at once.
     */
    private int cntMovement=0;
	int tState=ST_FREE;//A global Automaton variable use for different purpose between states

    /**
     * Index 0 of tvLeftSpace and tvRightSpace sits in ll and index 1 in llr.
     */
    TextView tvBigWord,tvBigWordR,tvTrans,tvSoorehName,tvAyehNumber,tvPageNumber,tvLeftSpace[],tvRightSpace[];
    /**
     * Views run in screen order, left to right. Position i holds page word c-i-1 for c views, so
     * page word 0 is the rightmost.
     */
    ArrayList<TextView> alView, alViewR;
    RelativeLayout rlTopLine,rlBottomLine;
    LinearLayout ll ,llr;
	MyScrollView sv;
    HorizontalScrollView svTran;
	MediaFilesHelper media;
	Timer timer;
    ATServerComm atServerComm;
    TimerTask_M timerTaskM;
    TimerTask_MS timerTaskMS;
    private Timer timerSleep,tt_timer;
    private TT_Observer tt_observer;

    /**
     * Notes whether reciting was on before the page turn, because GotoPageTB stops it when it
     * runs. Reciting then restarts once scrolling has been still for at least 1000 ms.
     */
    View.OnClickListener onNextPage =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
			boolean wr=isReciting;
			NextPage();
			if (wr) AutoReciteAfterStop(1000);
		}
    };

    /**
     * At the top of the page this goes to the previous page's top. Otherwise it only scrolls back
     * to the top of the current page.
     */
    View.OnClickListener onPrevPage =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
            boolean ra=isReciting;
            if (sv.isPageTop())
			    PrevPage(PAGE_TOP);
            else
                GotoPageTB(PAGE_TOP);
            if (ra) AutoReciteAfterStop(1000);
		}
    };

    /**
     * Selects the mode the recite button starts: audio recitation when true, silent Play scrolling
     * when false. The sound toggle swaps a running mode for the other one.
     */
    boolean useSound=true;
    View.OnClickListener onSound=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
            useSound=!useSound;
		    SetImageButton(R.id.ibSound, useSound ? R.drawable.spk : R.drawable.spkoff);
            UpdatePlayIcon(); //sound icon may changes
            if (useSound && isPlaying){
                Play(false);ReciteBtn(true);
            }
            if (!useSound && isReciting){
                ReciteBtn(false);Play(true);
            }
		}
    };

	/**
	 * Stops whichever mode is running. When neither runs, it starts recitation if sound is on and
	 * Play otherwise.
	 */
	View.OnClickListener onRecite =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
    		if (isPlaying || isReciting){
                if (isPlaying) {Play(false);isPlaying=false;}
                if (isReciting) {ReciteBtn(false);isReciting=false;}
    		}else{
    			if (useSound)
                    ReciteBtn(true);
                else
    				Play(true);
     		}
			UpdatePlayIcon(); //sound icon may changes
		}
     };
    
     /**
      * Ignored while reciting. In training mode it steps one word, otherwise one screen frame.
      */
     View.OnClickListener onNextBtn =new View.OnClickListener() {
 		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_SHORT);
			if (!isReciting){
		    	if (settings.isTrainingMode()) NextWord();
		    	else NextFrame();}
		}
     };

    View.OnClickListener onPrevBtn =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_SHORT);
			if (!isReciting){
		    	if (settings.isTrainingMode()) PrevWord();
		    	else PrevFrame();}
		}
    };

    /**
     * The tag is the page word index set in ShowPage, so a tap centres that word (training mode
     * only).
     */
    View.OnClickListener onWordSelect =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_SHORT);
			if (settings.isTrainingMode()){
                int idx=(int)v.getTag();
                Move2Word(idx);
            }
		}
    };

    View.OnClickListener onNextAyeh =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
			NextAyeh();
		}
    };

    View.OnClickListener onPrevAyeh =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_NORMAL);
			PrevAyeh();
		}
    };

    View.OnClickListener onSettings =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_LONG);
	    	Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
	        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(intent);
		}
    };

    View.OnClickListener onHelp =new View.OnClickListener() {
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_LONG);
	    	Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            intent.putExtra("Activity","Main");
	        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(intent);
		}
    };

    /**
     * Opens the selector with the middle word's sooreh, its ayeh number as current, and that
     * sooreh's ayeh count as maximum.
     */
    View.OnClickListener onAyeh =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_LONG);
			int middleIdx=MiddleWord();
			Word w=page.getWord(middleIdx);
			Intent intent = new Intent(MainActivity.this, SelectorActivity_PA.class);
            intent.putExtra("Sooreh",w.getSoorehNumber());
            intent.putExtra("Current",w.getAyehNumber());
            intent.putExtra("Maximum",QInfo.getSoorehAyehCount(w.getSoorehNumber()));
            intent.putExtra("What","Ayeh");
	        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
    };
    
    View.OnClickListener onPage =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_LONG);
	    	Intent intent = new Intent(MainActivity.this, SelectorActivity_PA.class);
            intent.putExtra("Current",curPage);
            intent.putExtra("What","Page");
            intent.putExtra("Maximum",604);
	        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
	        startActivity(intent);
		}
    };
    
    /**
     * The middle word's index is passed both to pick the sooreh and as "Part".
     */
    View.OnClickListener onSooreh =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Ambiance.React(MainActivity.this,Ambiance.KEY_LONG);  
			int idx=MiddleWord();
	    	Word w=page.getWord(idx);
	    	Intent intent = new Intent(MainActivity.this, SelectorActivity_S.class);
			intent.putExtra("Sooreh",w.getSoorehNumber());
			intent.putExtra("Page",curPage);
			intent.putExtra("Part",MiddleWord());
	        intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
    };
   
    /**
     * A touch or drag pauses play or recite; the release schedules a resume once scrolling stops.
     * Returning false leaves the event to the scroll view, so scrolling still works.
     */
    View.OnTouchListener onSvTouched =new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
                if (isPlaying){
                    playPaused=true;
                    Play(false);
                }
                if (isReciting){
                    recitePaused=true;
                    Recite(false);
                }
            }else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (playPaused) {
                    playPaused=false;
                    AutoPlayAfterStop();
                }
                if (recitePaused) {
                    recitePaused=false;
                    AutoReciteAfterStop(100);
                }
            }
            return false;
        }
    };

    /**
     * scrollX 0 is the left end, which holds the page's last words, so reaching it turns to the
     * next page. The right end (isPageTop) goes to the previous page at its bottom. Both need
     * cntMovement above 10 and neither mode running. Anywhere else the middle word is tracked.
     */
    ViewTreeObserver.OnScrollChangedListener onScrollChangedListener=new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			RestIdleTimer();
			if (settings.isFadeOutWords()) ProcessFadeWords();
			if (settings.isFadeOutRightWords()) ProcessFadeRightWords();
			int scrX=sv.getScrollX();
			if (scrX ==0){
                if (cntMovement >10 && !isPlaying && !isReciting) {
                    cntMovement=0;
                    NextPage();
                }
            }
			else {
                if (sv.isPageTop()){
                    if (cntMovement >10 && !isPlaying && !isReciting) {
                        cntMovement=0;
                        PrevPage(PAGE_BOTTOM);
                    }
                }
                else {
                    // Capped at 20 so the count can't grow without bound during long scrolling.
                    cntMovement= cntMovement <20 ? cntMovement+1 : 20;
                    int idx = MiddleWord();
                    if (idx != saveWordIdx || pageChanged) {//cause word change and show page!
                        pageChanged = false;
                        settings.setWordIdx(idx);//Keep current index into preferences
                        ShowWord(idx);
                    }
                    saveWordIdx = idx;
                    // While Play scrolls onto the page's last word with the line visible, the next
                    // page loads; on page 604 Play stops instead.
                    if (isPlaying && page.isLastWord(idx) && ll.getVisibility()==LinearLayout.VISIBLE){
                        if (curPage < 604){
                            Log("NextPage from listener cp:"+curPage);
                            NextPage();
                        }
                        else Play(false);
                    }
                }
			}
		}
	};

	/**
	 * Runs when the audio ends. If reciting was on, it scrolls toward the next word over 3000 ms
	 * and resumes 500 ms after scrolling stops. On the last word it turns the page and sets
	 * wasReciting, so GotoPageTB picks reciting up again.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
			boolean wr=isReciting;
			ReciteBtn(false);			
			if (wr){
			   int dest=MiddleWord()+1;
			   if (dest < page.getWordCnt()){
		    		Animate(page.getWord(dest).getLeft() -whiteSpaceWidth, 3000);
		    		AutoReciteAfterStop(500);
    		   }else{
			        NextPage();
			        wasReciting=true;
		           }
			}
		}			
	};

    /**
     * Reschedules itself every 50 ms while reciting. When the audio position leaves the middle
     * word's time range, ms2Idx finds the word for that position in playingSooreh. A result of -2
     * leads to a lookup in the next sooreh. If that also fails, reciting stops and the next page
     * loads. Once reciting is off, the player stops and no further poll is posted.
     */
    private Runnable checkPlayingTime = new Runnable() {
		@Override
	    public void run() {
			if (isReciting){
				int now=player.getCurrentPosition();
				int idx=MiddleWord();
				if (!page.getRecite(idx).isInside(now)){
					idx=page.ms2Idx(playingSooreh, now);
					if (idx == -2){
						idx=page.ms2Idx(playingSooreh+1, now);
						if (idx < 0){//Next sooreh but not in this page: Move to next page
							ReciteBtn(false);
							NextPage();
                            wasReciting=true;
						}
					}
					// Acts only on a new word. Recite-by-word mode jumps to it; otherwise the
					// scroll is animated over the word's remaining duration from the current
					// position.
					if (idx >=0 && idx != curReciteIdx){
                        if (settings.isReciteByWord())
                            Move2Word(idx);
                        else {
                            int dest=page.getWord(idx).getLeft()- whiteSpaceWidth;
                            Animate(dest,page.getRecite(idx).Duration(now));
                        }
                        curReciteIdx=idx;
                    }
				}
				
				positionHandler.postDelayed(this, 50);
			}else{
				player.stop();
			}
	    }
	};	  

    /**
     * Word widths are known only after layout, so positions are recomputed on layout passes until
     * ResetPos marks them ready.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
        	if (!isPosReady) ResetPos();
        }
    };

    /**
     * Seconds since the last scroll or resume, advanced by TimerTask_Sleep.
     */
    int idleCnt=0;

    /**
     * Settings load first because InitSizes, InitScreen and the fonts read sizes and colours from
     * them. The help screen opens automatically on the first MAX_HELP_AUTO_SHOW launches, and the
     * help button stays visible only while the stored count is below that limit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                      
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);                      
        // Restore preferences

        settings=SettingsHelper.getInstance();
	    settings.Load(this);
	    page=new PageHelper(this);
	    trans=new TransHelper(this);
	    tf=Loader.createTypeface(this, "fonts/nq.msf");
        tfx=Loader.createTypeface(this, "fonts/nqx.msf");

		InitSizes();                      
        InitScreen();
        InitCommands();

	    media=new MediaFilesHelper(this);
		player = new MediaPlayer();
	    positionHandler = new Handler();
		player.setOnCompletionListener(onCompletionListener);

        int helpShow=settings.getHelpShowCnt();
        if (helpShow<AppConstants.MAX_HELP_AUTO_SHOW){
            settings.setHelpShowCnt(helpShow+1);
            settings.Save(MainActivity.this);
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
        View ibHelp=findViewById(R.id.ibHelp);
        if (ibHelp!=null) ibHelp.setVisibility(helpShow<AppConstants.MAX_HELP_AUTO_SHOW? View.VISIBLE: View.INVISIBLE);
	}
    
    /**
     * Settings are reloaded because SettingsActivity or a selector may have changed them. The
     * saved word index goes into gotoWordIdx, so GotoPageTB scrolls back to it once the page is
     * laid out. isPosReady is cleared so the next layout pass measures positions again.
     */
    @Override
    protected void onResume() {
        settings.Load(this);
        ReOrganizeScr();
        wordsRead=settings.getWordCount();
        curPage=settings.getPage();
        gotoWordIdx=settings.getWordIdx();
        page.Load(curPage);
        ShowPage(PAGE_TOP);
        isPosReady=false;
        UpdateMediaPresence();
        RestIdleTimer();
        SleepTimer(true);
        super.onResume();
    }

    /**
     * Both modes stop before the page and middle word are saved, so the stored position is where
     * scrolling left off.
     */
    @Override
    protected void onPause() {
        if (isPlaying) Play(false);
        if (isReciting) ReciteBtn(false);
        settings.setPage(curPage);
        settings.setWordIdx(MiddleWord());//Keep current index into preferences
        settings.Save(this);
        SleepTimer(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Nothing may reach the player once it is released.
        StopObserver();
        positionHandler.removeCallbacks(checkPlayingTime);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ConfirmAndExit();
    }

    void SetImageButton(int id, int img){
        ImageButton ib=(ImageButton)findViewById(id);
        if(ib!=null) ib.setImageResource(img);
    }

    /**
     * Pixel width of one sample glyph in tf at the current text size. ShowPage uses its negative
     * as left padding, so neighbouring word views overlap by that much.
     */
    int SpaceWidth(){
        Paint tp = new Paint();
        Rect window = new Rect();
        String s="ا";
        tp.setTypeface(tf);
        tp.setTextSize(settings.getTextSize());
        tp.getTextBounds(s, 0, s.length(), window);
        return window.width();
    }

    /**
     * Each word view is clickable through onWordSelect; ShowPage sets its text and tag later.
     */
    TextView CreateWordView(LinearLayout.LayoutParams lp, int color, Typeface tf){
        TextView aTextView = new TextView(this);
        aTextView.setLayoutParams(lp);
        aTextView.setGravity(Gravity.CENTER_VERTICAL);
        aTextView.setTypeface(tf);
        aTextView.setTextColor(color);
        aTextView.setTextSize(settings.getTextSize());//Need to be set
        aTextView.setOnClickListener(onWordSelect);
        return aTextView;
    }

    /**
     * End spacer as wide as whiteSpaceWidth; tapping it turns the page through the given handler.
     */
    TextView CreateWhiteSpaceView(int Text,View.OnClickListener handler){
        RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(whiteSpaceWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView aTextView = new TextView(this);
        aTextView.setLayoutParams(lp);
        aTextView.setTextSize(12);
        aTextView.setGravity(Gravity.CENTER);
        aTextView.setText(Text);
        aTextView.setOnClickListener(handler);
        return aTextView;
    }

    /**
     * Example: a 1920 px wide screen at density 3 subtracts 30 px, giving svWidth 1890 and
     * whiteSpaceWidth 945. This must run before InitScreen, which sizes the spacers from it.
     */
    void InitSizes(){
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        svWidth=dm.widthPixels- Tools.dpToPx(10);
        whiteSpaceWidth=svWidth /2;
    }

    /**
     * Each row starts as left spacer then right spacer; ShowPage inserts word views at index 1,
     * between them.
     */
    void InitScreen(){
        alView = new ArrayList<TextView>();
        alViewR = new ArrayList<TextView>();
	    rlTopLine =(RelativeLayout)findViewById(R.id.rlTopLine);
	    rlBottomLine =(RelativeLayout)findViewById(R.id.rlBottomLine);
        tvBigWord=(TextView) findViewById(R.id.tvBigWord);
        if (tvBigWord!=null){tvBigWord.setTypeface(tfx);tvBigWord.setTextSize(settings.getBigWordSize());}
        tvBigWordR=(TextView) findViewById(R.id.tvBigWordR);
        if (tvBigWordR!=null){tvBigWordR.setTypeface(tf);tvBigWordR.setTextSize(settings.getBigWordSize());}
        tvSoorehName=(TextView) findViewById(R.id.tvSoorehName);
        tvAyehNumber=(TextView) findViewById(R.id.tvAyehNumber);
        tvPageNumber=(TextView) findViewById(R.id.tvNumber);
		tvTrans=(TextView) findViewById(R.id.tvTranslate);
        tvTrans.setMinWidth(svWidth);
        tvRightSpace = new TextView[2];
        tvLeftSpace = new TextView[2];

        tvLeftSpace[0] =CreateWhiteSpaceView(R.string.TXT_NEXT_PAGE,onNextPage);
        tvLeftSpace[1] =CreateWhiteSpaceView(R.string.TXT_NEXT_PAGE,onNextPage);
        tvRightSpace[0] =CreateWhiteSpaceView(R.string.TXT_PREV_PAGE,onPrevPage);
        tvRightSpace[1] =CreateWhiteSpaceView(R.string.TXT_PREV_PAGE,onPrevPage);
        ll = (LinearLayout) findViewById(R.id.llLine);
        if (ll!=null){ll.addView(tvLeftSpace[0]);ll.addView(tvRightSpace[0]);}
        llr = (LinearLayout) findViewById(R.id.llLineR);
        if (llr!=null){llr.addView(tvLeftSpace[1]);llr.addView(tvRightSpace[1]);}
        sv = (MyScrollView) findViewById(R.id.svLine);
        sv.setLinearLayout(ll);
        if (sv!=null){
            sv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            sv.setSmoothScrollingEnabled(true);
            sv.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
            sv.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        svTran=(HorizontalScrollView) findViewById(R.id.svTrans);
    }

    /**
     * A null view is skipped, so a layout without one of these buttons still works.
     */
    void InitCommands(){
        View b=findViewById(R.id.ibNextPage);
        if(b!=null) b.setOnClickListener(onNextPage);
        b=findViewById(R.id.ibPrevPage);
        if(b!=null) b.setOnClickListener(onPrevPage);
        b=findViewById(R.id.ibSound);
        if(b!=null) b.setOnClickListener(onSound);
        b=findViewById(R.id.ibRecite);
        if(b!=null) b.setOnClickListener(onRecite);
        b=findViewById(R.id.ibNextWord);
        if(b!=null) b.setOnClickListener(onNextBtn);
        b=findViewById(R.id.ibPrevWord);
        if(b!=null) b.setOnClickListener(onPrevBtn);
        b=findViewById(R.id.ibSettings);
        if(b!=null) b.setOnClickListener(onSettings);
        b=findViewById(R.id.ibHelp);
        if(b!=null) b.setOnClickListener(onHelp);
        b=findViewById(R.id.ibNextAyeh);
        if(b!=null) b.setOnClickListener(onNextAyeh);
        b=findViewById(R.id.ibPrevAyeh);
        if(b!=null) b.setOnClickListener(onPrevAyeh);
        b=findViewById(R.id.llAyeh);
        if(b!=null) b.setOnClickListener(onAyeh);
        b=findViewById(R.id.llPage);
        if(b!=null) b.setOnClickListener(onPage);
        b=findViewById(R.id.llSooreh);
        if(b!=null) b.setOnClickListener(onSooreh);
        sv.setOnTouchListener(onSvTouched);
    }
    
    /**
     * Applies colours and sizes from settings. The big word row shows only when enabled and the
     * text size is more than 10 below the big word size: text 30 with big 45 gives 30 < 35, so
     * visible; text 36 hides it.
     */
    void ReOrganizeScr(){
    	int txtS=settings.getTextSize();
        LinearLayout llMain=(LinearLayout) findViewById(R.id.llMainScreen);
        if (llMain!=null) llMain.setBackgroundColor(settings.getBackgroundColor());
    	tvBigWord.setTextColor(settings.getTextColor(Word.TYPE_TEXT));
        tvBigWordR.setTextColor(settings.getErabColor());
        tvPageNumber.setTextColor(settings.getTextColor(Word.TYPE_TEXT));
        tvAyehNumber.setTextColor(settings.getTextColor(Word.TYPE_TEXT));
        tvSoorehName.setTextColor(settings.getTextColor(Word.TYPE_TEXT));
        tvLeftSpace[0].setTextColor(settings.getTransColor());
        tvRightSpace[0].setTextColor(settings.getTransColor());
        rlTopLine.setBackgroundColor(settings.getTBLineColor());
        rlBottomLine.setBackgroundColor(settings.getTBLineColor());
        RelativeLayout rlBigWord=(RelativeLayout) findViewById(R.id.rlBigWord);
        if (rlBigWord!=null)
            rlBigWord.setVisibility(!settings.isShowBigWord() ? View.GONE :( txtS < settings.getBigWordSize()-10 ? View.VISIBLE : View.GONE) );
        tvBigWord.setTextSize(settings.getBigWordSize());
        tvBigWordR.setTextSize(settings.getBigWordSize());

		svTran.setVisibility(settings.isShowTranslation()? View.VISIBLE : View.GONE);
    	tvTrans.setTextColor(settings.getTransColor());
		tvTrans.setTextSize(SettingsHelper.TRANS_TEXT_SIZE);

        ImageButton ib=(ImageButton)findViewById(R.id.ibSound);
        if (ib!=null) ib.setVisibility( settings.isTrainingMode() ? View.INVISIBLE : View.VISIBLE );
		ib=(ImageButton)findViewById(R.id.ibRecite);
        if (ib!=null) ib.setVisibility( settings.isTrainingMode() ? View.INVISIBLE : View.VISIBLE );

    	int c=alView.size();
        if (c>1) {
            for (int i=0;i<c;i++){
                // View i holds page word c-i-1, so its type comes from that word.
                int wt=page.getWord(c-i-1).getType();
                alView.get(i).setTextSize(txtS);
                alView.get(i).setTextColor(settings.getTextColor(wt));
                alViewR.get(i).setTextSize(txtS);
                alViewR.get(i).setTextColor(settings.getErabColor());
                alViewR.get(i).setBackgroundColor(settings.getBackgroundColor());
            }
            // New text sizes change word widths, so positions are recomputed before the current
            // word is shown again.
            ResetPos();
            ShowWord(saveWordIdx);//call it again for reflect changes if there is
        }
    }
    
    /**
     * idx is an alView position. Restoring the colour maps it back to page word getWordCnt()-idx-1
     * to get that word's type.
     */
    private void FadeWord(int idx,boolean fade){
        if (fade){
            int c=settings.getFadeTextColor();
            alView.get(idx).setTextColor(c);
            alViewR.get(idx).setTextColor(c);
        }else{
            int wt=page.getWord(page.getWordCnt()-idx-1).getType();
            alView.get(idx).setTextColor(settings.getTextColor(wt));
            alViewR.get(idx).setTextColor(settings.getErabColor());
        }
    }

    /**
     * Clears the previous highlight on the lower row, then sets a highlight only in recite-by-word
     * mode. idx is a page index, turned into a view position by size-idx-1.
     */
    void UnderlineWord(int idx){
        if (saveUnderlineIdx>=0) alViewR.get(alView.size()-saveUnderlineIdx-1).setBackgroundColor(settings.getBackgroundColor());
        if (settings.isReciteByWord()) {
            alViewR.get(alView.size() - idx - 1).setBackgroundResource(settings.isInvertColors() ? R.drawable.back_invert : R.drawable.back);
            saveUnderlineIdx=idx;
        }
    }
		
    /**
     * Updates the header, big word and translation from page word idx; a null word changes
     * nothing. The big word text is blank for ayeh number entries.
     */
    void ShowWord(int idx) {
    	Word w =page.getWord(idx);
    	if (w!=null) {
            String s = QInfo.getSoorehName(w.getSoorehNumber());
            tvSoorehName.setText(s);
            s = String.valueOf(w.getAyehNumber());
            tvAyehNumber.setText(Tools.PersianNumbers(s));
            s = String.valueOf(curPage);
            tvPageNumber.setText(Tools.PersianNumbers(s));
            tvBigWord.setVisibility(View.INVISIBLE);
            tvBigWordR.setVisibility(View.INVISIBLE);
            s = "";
            if (settings.isShowBigWord() && !w.isAyehNumber()) s = " " + w.getWordText() + " ";
            tvBigWordR.setText(s);
            tvBigWord.setText(s);
            tvBigWord.setVisibility(View.VISIBLE);
            tvBigWordR.setVisibility(View.VISIBLE);

			// Translation reloads only when the ayeh or sooreh changes, not on every word.
			int tranKey = w.getSoorehNumber()*1000+w.getAyehNumber();
			// For example, sooreh 2 ayeh 255 gives key 2255; keys stay distinct only while ayeh
			// numbers are below 1000.
			if (settings.isShowTranslation() && tranKey!=saveTran){
                saveTran=tranKey;
				trans.Load(w.getSoorehNumber());
                String st=trans.getAyeh(w.getAyehNumber());
                // The text stays hidden and smooth scrolling stays off until the posted runnable
                // jumps fully right, so the start of the new text shows without a visible scroll.
                svTran.setSmoothScrollingEnabled(false);
                tvTrans.setVisibility(View.INVISIBLE);
				tvTrans.setText(st);
                sv.post(new Runnable() {
                    public void run() {
                        svTran.fullScroll(ScrollView.FOCUS_RIGHT);
                        svTran.setSmoothScrollingEnabled(true);
                        tvTrans.setVisibility(View.VISIBLE);
                    }
                });

            }

            // Counts a word only when moving exactly one index forward onto a word that isn't an
            // ayeh number; jumps and backward moves add nothing.
            if (idx == saveWordIdx+1 && !page.getWord(idx).isAyehNumber()) {
                wordsRead++;
                settings.setWordCount(wordsRead);
            }
            UpdatePlayIcon(); //because media is maybe now available!
            saveWordIdx = idx;
        }
    }
    
    /**
     * Reuses word views between pages, adding or removing them at index 1 so the spacers stay at
     * both ends. For example, 80 views and a 75-word page remove 5. Each view then gets its word's
     * text, size, colour and tag, and the scroll is placed at "where".
     */
    void ShowPage(int where) {
    	int c=page.getWordCnt(),s=alView.size();
    	if (c >s){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int i=0;i<c-s;i++){
                TextView aTextView = CreateWordView(lp,settings.getTextColor(Word.TYPE_TEXT),tfx);
                ll.addView(aTextView,1);
                alView.add(0,aTextView);

                aTextView = CreateWordView(lp,settings.getErabColor(),tf);
                llr.addView(aTextView,1);
                alViewR.add(0,aTextView);
            }
        }    	
    	else if (s >c){
    		for (int i=0;i<s-c;i++) {
                ll.removeViewAt(1);
                alView.remove(0);
                llr.removeViewAt(1);
                alViewR.remove(0);
            }
    	}
 
    	c=alView.size();
    	// The loop runs from the page's last word to its first. Words found after a besm word in
    	// this order lie before it on the page, back to the previous ayeh number, and they are
    	// retyped as TYPE_SOOREH_NAME through setType, which persists in the Word.
    	boolean newSooreh=false;
    	for (int i=0;i<c;i++) {
    		int x=c-i-1;
    		int txtS=settings.getTextSize();
            Word w=page.getWord(x);
            int wordType=w.getType();
            String str=" "+ w.getWordText()+" ";
            if (w.isAyehNumber()){//Ayeh Number
            	str=" "+str+" ";
            	newSooreh=false;
                // Ayeh numbers are drawn 4 smaller with extra padding spaces; besm gets wider
                // spacing.
                txtS -= 4;
            }else if (newSooreh) {
                wordType=Word.TYPE_SOOREH_NAME;//Sooreh name
                w.setType(wordType);
            }else if (w.isBesm()) {//besm
                str="   "+str+"    ";
                newSooreh=true;
            }
            alView.get(i).setTextSize(txtS);
            alViewR.get(i).setTextSize(txtS);

            alView.get(i).setTextColor(settings.getTextColor(wordType));
            if (wordType==Word.TYPE_TEXT)
                alViewR.get(i).setTextColor(settings.getErabColor());
            else
                alViewR.get(i).setTextColor(settings.getTextColor(wordType));
            alViewR.get(i).setBackgroundColor(settings.getBackgroundColor());

            // The negative left padding overlaps neighbours by one glyph width; the top and bottom
            // padding are 20 dp and 15 dp.
            alView.get(i).setPadding(-SpaceWidth(),Tools.dpToPx(20),0,Tools.dpToPx(15));
            alViewR.get(i).setPadding(-SpaceWidth(),Tools.dpToPx(20),0,Tools.dpToPx(15));

            alView.get(i).setTag(x);
            alView.get(i).setText(str);

            alViewR.get(i).setTag(x);
            alViewR.get(i).setText(str);
    	}
    	// The next-page spacers hide on page 604 and the previous-page spacers hide on page 1.
    	tvLeftSpace[0].setVisibility(curPage ==604 ? View.INVISIBLE : View.VISIBLE);
        tvLeftSpace[1].setVisibility(curPage ==604 ? View.INVISIBLE : View.VISIBLE);
        tvRightSpace[0].setVisibility(curPage ==1? View.INVISIBLE : View.VISIBLE);
        tvRightSpace[1].setVisibility(curPage ==1? View.INVISIBLE : View.VISIBLE);

        // Fade and underline indices belong to the old page's views, so they are cleared along
        // with the movement count.
        saveUnderlineIdx=saveLVW=saveFVW=-1;
        cntMovement=0;
        GotoPageTB(where);
        isPosReady=false;
     }

    /**
     * Converts the page index at the left edge into its alView position. When sv reports that view
     * as not fully visible, it is faded and any other faded word is restored; otherwise the saved
     * faded word is restored.
     */
    private void ProcessFadeWords(){//called from scrollChanged listener
        int lvw = alView.size() - LastVisibleWord() - 1;
        if (!sv.isChildVisible(alView.get(lvw))) {
            if (saveLVW >= 0 && saveLVW != lvw)
                FadeWord(saveLVW, false);
            FadeWord(lvw, true);
            saveLVW=lvw;
        } else {
            if (saveLVW >= 0) FadeWord(saveLVW, false);
        }
    }

    /**
     * Same as ProcessFadeWords, applied to the word at the right edge and tracked in saveFVW.
     */
    private void ProcessFadeRightWords(){//Called from scrollChanged listener
        int fvw = alView.size() - FirstVisibleWord() - 1;
        if (!sv.isChildVisible(alView.get(fvw))) {
            if (saveFVW >= 0 && saveFVW != fvw)
                FadeWord(saveFVW, false);
            FadeWord(fvw, true);
            saveFVW=fvw;
        } else {
            if (saveFVW >= 0) FadeWord(saveFVW, false);
        }
    }

    /**
     * Shows pause while either mode runs. When idle with sound on and no audio for the middle
     * word's sooreh, it shows download; otherwise play.
     */
    void UpdatePlayIcon(){
        int img=R.drawable.play;
        if (!isPlaying && !isReciting) {
            if (useSound){
                if (!arMediaPresent[page.getWord(MiddleWord()).getSoorehNumber()]) img = R.drawable.download;
            }
        }else
            img=R.drawable.pause;
        SetImageButton(R.id.ibRecite,img);
    }

    void AnimationStop(){
        if (animator!=null) animator.cancel();
    }

    /**
     * Linearly animates scrollX to dest; a duration of 0 or less starts nothing. On API 18 and
     * above, auto-cancel stops any other animator on the same target and property.
     */
    void Animate(int dest,long duration){
		if (duration>0) {
			animator = ObjectAnimator.ofInt(sv, "scrollX", dest);
			animator.setInterpolator(new LinearInterpolator());
			animator.setDuration(duration);
            if (Build.VERSION.SDK_INT>=18)
                animator.setAutoCancel(true);
			animator.start();
		}
    }

    /**
     * Play always heads for scrollX 0, the page end, at a speed from ComputeScrollTime. At scrollX
     * 0 the duration is 0, so nothing starts and isPlaying is not set. The scrollbar is hidden
     * while playing.
     */
    void Play(boolean toPlay){
    	if (toPlay){
	    	long duration=ComputeScrollTime(true,settings.getSpeed() );
			if (duration> 0) {
                Animate(0,duration);
                isPlaying =true;
            }
		}else{
			AnimationStop();
            isPlaying =false;
		}
        UpdatePlayIcon();
        sv.setHorizontalScrollBarEnabled(!isPlaying);
    }
    
    /**
     * x2Idx maps a content x to a page word index using the boundaries that ResetPos set; the
     * right edge is scrollX plus svWidth.
     */
    int FirstVisibleWord(){//In right side:first word
        int x=sv.getScrollX()+svWidth;
    	return page.x2Idx(x);
    }
    int LastVisibleWord(){//In left side: last word
        int x=sv.getScrollX();
    	return page.x2Idx(x);
    }
    /**
     * Uses the x at the screen centre. The last shown word is returned while it still contains
     * that x, which saves a lookup; index 0 skips this check.
     */
    int MiddleWord(){
    	int x=sv.getScrollX()+svWidth/2;
    	if (saveWordIdx>0){
	    	Word w=page.getWord(saveWordIdx);
	    	if (w!=null && w.isPtInRect(x))
	    		return saveWordIdx;
		}
    	return page.x2Idx(x);
    }
    
    /**
     * The rows stay hidden until GotoPageTB has reset positions and scrolled, then it shows them
     * again.
     */
    void NextPage(){
     	if (curPage+1 <=604){
            pageChanged =true;
     		ll.setVisibility(LinearLayout.INVISIBLE);
            llr.setVisibility(LinearLayout.INVISIBLE);
     		curPage++;
            settings.setPage(curPage);
            page.Load(curPage);
     		ShowPage(PAGE_TOP);
     	}
    }
    
    void PrevPage(int where){
     	if (curPage >1){
            pageChanged =true;
     		ll.setVisibility(LinearLayout.INVISIBLE);
            llr.setVisibility(LinearLayout.INVISIBLE);
     		curPage =curPage -1;
            settings.setPage(curPage);
            page.Load(curPage);
     		ShowPage(where);
     	}
    }
    
    /**
     * At the left end this turns the page. Otherwise it scrolls so the right edge of the word at
     * the left edge lands at the screen's right edge: right 2500 with svWidth 1890 gives 610. The
     * result is kept at 1 or more, since scrollX 0 is where the scroll listener turns the page.
     */
    void NextFrame(){
    	int s=sv.getScrollX();
    	if (s<=1) NextPage();
    	else{
	    	int idx=LastVisibleWord();
	    	int dest=page.getWord(idx).getRight()-svWidth;
	    	if (dest<1) dest=1;
            SmartScrollTo(dest);
    	}	
    }
    
    /**
     * max is the right scroll limit minus 2. At or past it the previous page opens at its bottom;
     * otherwise the left edge of the word at the right edge is brought to the screen's left edge.
     */
    void PrevFrame(){
    	int s=sv.getScrollX();
    	int max=lineWidth-svWidth-2;
    	if (s>=max) PrevPage(PAGE_BOTTOM);
    	else {
	    	int idx=FirstVisibleWord();
	    	int dest=page.getWord(idx).getLeft();
	    	if (dest>max) dest=max;
            SmartScrollTo(dest);
    	}    	
    }
       
    /**
     * Skips one ayeh number entry. With 50 words, moving to index 49 (the last) is not done; the
     * next page opens instead.
     */
    void NextWord(){
    	int idx=MiddleWord()+1;
    	if (idx < page.getWordCnt()-2 && page.getWord(idx).isAyehNumber()) idx++;
    	if (idx < page.getWordCnt()-1) Move2Word(idx);
    	else NextPage();
    }
    
    /**
     * Skips one ayeh number entry; reaching index 0 or below opens the previous page at its
     * bottom.
     */
    void PrevWord(){
    	int idx=MiddleWord()-1;
    	if (idx > 0 && page.getWord(idx).isAyehNumber()) idx--;
    	if (idx > 0) Move2Word(idx);
    	else PrevPage(PAGE_BOTTOM);
    }
    
    /**
     * Scans forward to the next ayeh number entry, or stops at the last index; past the end it
     * opens the next page.
     */
    void NextAyeh(){
    	int idx=MiddleWord()+1;
    	if (idx == page.getWordCnt()) NextPage();
    	else {
            while (idx + 1 < page.getWordCnt() && !page.getWord(idx).isAyehNumber()) idx++;
            Move2Word(idx);
        }
    }
    
    /**
     * Scans back to the previous ayeh number entry, stopping at index 0. Only a middle word of 0
     * gives -1, which opens the previous page.
     */
    void PrevAyeh(){
    	int idx=MiddleWord()-1;
    	while (idx > 0 && !page.getWord(idx).isAyehNumber()) idx--;
    	if (idx>=0) Move2Word(idx);
    	else PrevPage(PAGE_BOTTOM);
    }
    
    /**
     * Subtracting whiteSpaceWidth (half the screen) from the word's middle x places that middle at
     * the screen centre; indices out of range are ignored.
     */
    void Move2Word(int idx){
    	if (idx >=0 && idx <= page.getWordCnt()-1) {
            int newX=page.getWord(idx).getMiddleX()-whiteSpaceWidth;
            SmartScrollTo(newX);
    	}
    }

    /**
     * Pauses a running mode for the jump and schedules it to resume once the smooth scroll has
     * stopped.
     */
    void SmartScrollTo(int dest){
        boolean p=isPlaying;
        if (isPlaying) Play(false);
        boolean r=isReciting;
        if (isReciting) ReciteBtn(false);
        sv.smoothScrollTo(dest, 0);
        if (p) AutoPlayAfterStop();
        if (r) AutoReciteAfterStop(100);
    }

    /**
     * Scales the line width in dp to text size 40, and each 9828 units takes 90 s. speed 10 gives
     * a factor of 1 and speed 15 gives 0.5, so 9828 dp at size 40 takes 90000 ms or 45000 ms. The
     * seconds are truncated: 5000 units give 45 s, not 45.8.
     */
    long pageTime(int page,int alpha){
        int w=Tools.pxToDp(lineWidth)*40/settings.getTextSize();
        int pageTime= w *90/9828;
        double v=2-(double)settings.getSpeed()/10;
        return (int)(pageTime*1000*v);
    }

    /**
     * Scales the page time by the share of text width left to scroll: toward 0 when f2t is true,
     * toward the right end otherwise. Page time 90000, text width 9000 and scrollX 3000 give 30000
     * ms. It returns 0 before ResetPos sets lineWidth.
     */
    long ComputeScrollTime(boolean f2t,int alpha){
		long duration=0;
		if (lineWidth !=0){
            int s=sv.getScrollX();
        	int wpx= f2t? s : lineWidth- s -svWidth;
        	int lw= lineWidth -whiteSpaceWidth*2;
            if (lw!=0){
		        long pt=pageTime(curPage,alpha);
		        duration=(pt*wpx)/lw;
		    }
		}
		return duration;
    }

    /**
     * Each Auto method sets saveFlingPos to -1 so TT_Observer's first sample can't match, then
     * polls after 100 ms, the caller's delay, or 300 ms.
     */
    void AutoPlayAfterStop(){
        Log("AutoPlayAfterStop");
        saveFlingPos=-1;
        tState=ST_AUTO_PLAY_AFTER_STOP;
        StartObserver(100);
    }

    void AutoReciteAfterStop(int wait){
        saveFlingPos=-1;
        tState=ST_AUTO_RECITE_AFTER_STOP;
        StartObserver(wait);
    }
    void AutoNavigateAfterStop(){
        saveFlingPos=-1;
        tState=ST_AUTO_NAVIGATE_AFTER_STOP;
        StartObserver(300);
    }

    /**
     * Polls every 100 ms after the given delay; see TT_Observer. An observer still running is
     * stopped first, so only the last request acts.
     */
    private synchronized void StartObserver(int delay){
        StopObserver();
        tt_observer =new TT_Observer();
        tt_timer = new Timer();
        tt_timer.schedule(tt_observer, delay, 100);
    }

    /**
     * Synchronized with StartObserver because TT_Observer calls it from the timer thread while UI
     * code may start a new observer.
     */
    private synchronized void StopObserver(){
        if (tt_timer!=null) {
            tt_timer.cancel();
            tt_timer.purge();
            tt_timer=null;
        }
    }

    /**
     * The player is reset each time so it can be reused. When the assets hold no audio, the file
     * at FindMp3Path is opened and its descriptor passed in; otherwise an asset descriptor with
     * offset and length is used. prepare runs synchronously, and any IOException, including a
     * missing file, returns false.
     */
    private boolean PreparePlayer(){
		try {
			if (!media.IsAssetsAvailable()) {
				File file = new File(media.FindMp3Path());
				FileInputStream inputStream = new FileInputStream(file);
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(inputStream.getFD());
				inputStream.close();
            }else{
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AssetFileDescriptor afd = getAssets().openFd(media.AssetsMp3Name());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
			player.prepare();
            return true;
		} catch (IOException e) {
			e.printStackTrace();
            return false;
		}
    }
        
	/**
	 * Loads the middle word's sooreh audio, seeks to the word's start, starts polling after 1 ms
	 * and scrolls to the word over its remaining duration. If loading fails it shows a toast and
	 * clears isReciting. Stopping cancels the scroll and the player; the poll then ends on its
	 * next run.
	 */
	private void Recite(boolean state) {		
		if (state){
            playingSooreh= page.getRecite(MiddleWord()).getSooreh();
			media.SetSooreh(playingSooreh);
            if (PreparePlayer()){
                int seek=page.getRecite(MiddleWord()).getFromMs();
                if (seek>0) player.seekTo(seek);
                player.start();
                positionHandler.postDelayed(checkPlayingTime,1);
                int dest=page.getWord(MiddleWord()).getLeft()- whiteSpaceWidth;
                Animate(dest,page.getRecite(MiddleWord()).Duration(seek));
            }
            else{
                Toast.makeText(this, "Error Opening Audio File.", Toast.LENGTH_LONG).show();
                isReciting =false;
            }
		}
		else{
            AnimationStop();
			player.stop();
		}
	}
		
	/**
	 * If reciting is asked for and this sooreh's audio is missing, a download dialog opens instead
	 * and the state is left unchanged. Cancelling the dialog starts the download.
	 */
	private void ReciteBtn(boolean newState) {//Called by onReciteClick
        int sooreh=page.getWord(MiddleWord()).getSoorehNumber();
        if (newState && !arMediaPresent[sooreh]){
            final DialogDownloadConfirm mdialog =new DialogDownloadConfirm(this,sooreh);
            mdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DownloadMedia(sooreh,mdialog.isInternalMemory);
                        }
                    });
            mdialog.show();
        }else {
            // isReciting is set before Recite runs so a failed load can clear it; the scrollbar
            // hides while reciting.
            isReciting=newState;
            Recite(isReciting);
            sv.setHorizontalScrollBarEnabled(!isReciting);
        }
        UpdatePlayIcon();
	}

	/**
	 * Assigns x ranges from left to right, starting after the left spacer. With spacer 945 and
	 * widths 100 and 120, page word 1 gets 945–1045 and page word 0 gets 1045–1165. lineWidth then
	 * adds the right spacer: 2110.
	 */
	void ResetPos(){//Called when a new page shows or arrives gotoPageTB
        int xPos=whiteSpaceWidth;
		int c =alView.size();
        for (int i=0;i<c;i++){
            int w= alView.get(i).getWidth();
            page.getWord(c - i -1).SetBoundaries(xPos,xPos+w);
            xPos+=w;
        }
        lineWidth=whiteSpaceWidth+xPos;
        isPosReady=true;
	}

	/**
	 * Posted so it runs after the new word views are laid out. It stops both modes, jumps without
	 * animation and shows the rows. saveWordIdx is cleared so MiddleWord doesn't use the old
	 * page's hint. Play, recite or a pending jump then resumes through the observer.
	 */
	void GotoPageTB(final int where){//Called when a new page shows
		sv.post(new Runnable() {
		    public void run() {
                Log("GotoPageTB isPlaying:"+isPlaying);
                boolean playing=isPlaying;
		        if (isPlaying) Play(false);
                if (isReciting) ReciteBtn(false);
                ResetPos();//Need to be reset because: line,font change from settings AND scroll back to right after page change
                sv.setSmoothScrollingEnabled(false);
                cntMovement=0;
                if (where==PAGE_BOTTOM)
                    sv.fullScroll(ScrollView.FOCUS_LEFT);
		        else
                    sv.fullScroll(ScrollView.FOCUS_RIGHT);
		        sv.setSmoothScrollingEnabled(true);
                ll.setVisibility(LinearLayout.VISIBLE);
                llr.setVisibility(LinearLayout.VISIBLE);
                saveWordIdx=0;
		        ShowWord(MiddleWord());
                if (playing) AutoPlayAfterStop();
                if (wasReciting) AutoReciteAfterStop(500);
                if (gotoWordIdx>=0) AutoNavigateAfterStop();
		    }
		});
	}

	/**
	 * The stored list is split at its first '|'. For "a|b|", "a" opens in WebviewActivity and "b|"
	 * is stored back. With an empty list or no network, SplashActivity opens with AutoClose
	 * instead. Either way this activity finishes.
	 */
	private void onExit() {
        String urlList=LoadAdsUrl(this);
        if (!urlList.isEmpty() && Tools.IsNetworkAvailable(this)) {
            String u = urlList.substring(0, urlList.indexOf('|'));
            urlList = urlList.substring(urlList.indexOf('|') + 1);
            SaveAdsUrl(this, urlList);
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", u);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("AutoClose", true);
            startActivity(intent);
        }
        finish();
    }
		
	/**
	 * Exit happens only from the dialog's cancel callback.
	 */
	private void ConfirmAndExit(){		
		final DialogConfirm mdialog =new DialogConfirm(this,getString(R.string.MSG_CONFIRM_EXIT));
		mdialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        onExit();
			    }
			});
		mdialog.show();
	}

    /**
     * Leaves media set to sooreh 114, so callers that need another sooreh set it again before use.
     */
    void UpdateMediaPresence(){
		for (int i=1;i<=114;i++){
			media.SetSooreh(i);
            arMediaPresent[i]=media.IsMediaInstalled();
		}
    }

	/**
	 * Uses an already downloaded file when one is ready and needs no network. Otherwise it needs a
	 * connection, finds the media server first if none is stored, and then starts the download and
	 * the check timer.
	 */
	private void DownloadMedia(int sooreh,boolean useInternal) {
		if (media.IsDownloadReady(sooreh)){
			Log("Download is ready. let's use it.");
			media.MakeLibrary();
			StartMediaCheckTimer();
		}else if (!Tools.IsNetworkAvailable(this)) {
            Toast.makeText(this, "Connect to internet and try again", Toast.LENGTH_LONG).show();
        } else {
                media.SetSooreh(sooreh);
                media.SetStoreInternal(useInternal);
                if (media.getMediaServer().isEmpty()) {
                    atServerComm = new ATServerComm(this, "Internet", "Discover Media Server");
                    atServerComm.execute(AppConstants.URL_MEDIA_SERVER, "");
                    StartMediaServerCheckTimer();
                }else{
                    if (media.StartDownloadMedia())
                        StartMediaCheckTimer();
                }
            }
	}

    /**
     * Both check timers share the single timer field, so starting one cancels whichever was
     * running.
     */
    private void StartMediaServerCheckTimer(){
        if (timer != null) timer.cancel();
        timerTaskMS = new TimerTask_MS();
        timer= new Timer();
        timer.schedule(timerTaskMS, 100, 100);
    }

    private void StartMediaCheckTimer(){
        if (timer != null) timer.cancel();
        timerTaskM = new TimerTask_M();
        timer= new Timer();
        timer.schedule(timerTaskM, 100, 100);
    }

    /**
     * Refreshes presence flags; ShowWord then updates the play or download icon for the current
     * sooreh.
     */
    void DownloadFinished(){
        UpdateMediaPresence();
        ShowWord(MiddleWord());
    }

    /**
     * Runs every 100 ms on the timer thread until media is no longer busy, then cancels its timer
     * and finishes on the UI thread.
     */
    class TimerTask_M extends TimerTask {
        public void run() {
            if (!media.isBusy()) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log("Downloading Media Finished!");
                        DownloadFinished();
                    }
                });
            }
        }
    }

    /**
     * Waits for the server lookup; on success it stores the server and starts the download,
     * otherwise it shows a toast.
     */
    class TimerTask_MS extends TimerTask {
        public void run() {
            if (!atServerComm.IsBusy()) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (atServerComm.getResult() == ATServerComm.RESULT_OK) {
                            media.setMediaServer(atServerComm.getServerResponse());
                            if (media.StartDownloadMedia()) StartMediaCheckTimer();
                        } else {
                            Toast.makeText(MainActivity.this, "Finding Media Server Failed!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Scrolling restarts the sleep timer if idleness stopped it, so keep-screen-on comes back.
     */
    private void RestIdleTimer(){
        idleCnt=0;
        //Start timer if it was stopped
        if (timerSleep==null) SleepTimer(true);
    }

    /**
     * After SLEEP_TIME one-second ticks without a reset, it turns off keep-screen-on and stops its
     * own timer; the count stops at SLEEP_TIME.
     */
    class TimerTask_Sleep extends TimerTask {
        public void run() {//Called every second
            if (idleCnt<AppConstants.SLEEP_TIME) {
                idleCnt++;
                if (idleCnt==AppConstants.SLEEP_TIME) runOnUiThread(new Runnable() {
                    public void run() {
                        SleepTimer(false);
                    }
                });
            }
        }
    }

    /**
     * Samples scrollX every 100 ms; two equal samples in a row mean scrolling has stopped. Samples
     * 500, 480, 480 act on the third. The pending action then runs on the UI thread and tState
     * returns to free.
     */
    class TT_Observer extends TimerTask {
        public void run() {
            if (tState==ST_AUTO_PLAY_AFTER_STOP || tState==ST_AUTO_RECITE_AFTER_STOP || tState==ST_AUTO_NAVIGATE_AFTER_STOP){
                int fp=sv.getScrollX();
                if (saveFlingPos == fp){
                    StopObserver();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            switch (tState){
                                case ST_AUTO_PLAY_AFTER_STOP:
                                    Log("ST_AUTO_PLAY_AFTER_STOP:"+curPage);
                                    Play(true);
                                    // If play starts at the page's left end, the next page loads
                                    // at once.
                                    if (sv.isPageBottom()){
                                        Log("NextPage from ST_AUTO_PLAY_AFTER_STOP");
                                        NextPage();
                                    }
                                    break;
                                case ST_AUTO_RECITE_AFTER_STOP:
                                    // Reciting resumes only before the last word; on the last word
                                    // the next page loads and wasReciting carries reciting over.
                                    if (MiddleWord()+1 < page.getWordCnt()) {
                                        wasReciting=false;
                                        ReciteBtn(true);
                                    }else{
                                        NextPage();
                                        wasReciting=true;
                                    }
                                    break;
                                case ST_AUTO_NAVIGATE_AFTER_STOP:
                                    if (gotoWordIdx >= 0){
                                        Move2Word(gotoWordIdx);
                                        gotoWordIdx=-1;
                                    }
                            }
                            tState= ST_FREE;
                        }
                    });
                }else
                    saveFlingPos=fp;
            }
        }
    }

	/**
	 * Keeps one one-second Timer and the window's keep-screen-on flag together: both on, or both
	 * off.
	 */
	private void SleepTimer(boolean need){//Called from onResume,onPause and timer_sleep
        if (need){
            if (timerSleep==null) {
                TimerTask_Sleep timerTaskClock = new TimerTask_Sleep();
                timerSleep =new Timer();
                timerSleep.schedule(timerTaskClock, 1000, 1000);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log("SleepTimer ON");
        }else{
            if (timerSleep!=null) {
                timerSleep.cancel();
                timerSleep.purge();
                timerSleep = null;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log("SleepTimer OFF");
        }
	}

    /**
     * Returns an empty string when no list is stored.
     */
    private String LoadAdsUrl(Context context){
        SharedPreferences PrefManager = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        return PrefManager.getString(SettingsHelper.URL_LIST,"");
    }

    /**
     * commit writes the preferences synchronously before onExit finishes the activity.
     */
    private void SaveAdsUrl(Context context,String urlList){
        SharedPreferences prefs = context.getSharedPreferences(SettingsHelper.regFolder, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed=prefs.edit();
        ed.putString(SettingsHelper.URL_LIST, urlList);
        ed.commit();
    }

}
