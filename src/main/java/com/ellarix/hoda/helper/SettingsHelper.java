/*
 * Keeps the app's reading and display preferences in one shared in-memory instance, backed by the
 * SharedPreferences file named by regFolder. Callers obtain the instance with getInstance, call
 * Load with a Context to fill the fields from storage, read and change them through the accessors,
 * and call Save to write them back. Changes made through setters live only in memory until Save
 * runs. The color getters derive their values from the invertColors flag alone, so they follow
 * whatever Load or setInvertColors last set. The same preferences file also holds the notification
 * keys LAST_ID and URL_LIST, which Load and Save never touch.
 */
package com.ellarix.hoda.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper {
    /**
     * Name of the SharedPreferences file shared by this class and the notification service;
     * renaming it leaves every previously stored value behind in the old file.
     */
    public static final String regFolder = "options";
    public static final int MIN_TEXT_SIZE = 18;
    public static final int MAX_TEXT_SIZE = 60;
    public static final int TRANS_TEXT_SIZE = 20;

    /**
     * Preference keys; changing a key string makes the value saved under the old key unreadable,
     * so Load falls back to its default for it.
     */
    public static final String PAGE = "Page";
    public static final String TEXT_SIZE = "TextSize";
    public static final String BIG_WORD_SIZE = "BigWordSize";
    public static final String SPEED = "Speed";
    public static final String WORD_COUNT = "WordCount";
    public static final String SHOW_BIG_WORD = "ShowBigWord";
    public static final String COLORED_VOWELS = "ColoredVowels";
    public static final String RECITE_BY_WORD = "ReciteByWord";
    public static final String TRAINING_MODE = "TrainingMode";
    public static final String INVERT_COLORS = "InvertColors";
    public static final String FADE_OUT_WORDS = "FadeOutWords";
    public static final String FADE_OUT_RIGHT_WORDS = "FadeOutRightWords";
    public static final String WORD_IDX = "word_idx";
    public static final String SHOW_TRANSLATION = "ShowTranslation";
    public static final String KEY_VIBRATION = "KeyVibration";
    public static final String KEY_SOUND = "KeySound";
    public static final String HELP_SHOW_CNT = "ShowHelpCnt";
    public static final String LAST_ID = "LastNotificationID";
    public static final String URL_LIST = "UrlList";


    /**
     * Created on the first getInstance call; until then it is null, which is also what
     * getUniqueInstance returns.
     */
    private static SettingsHelper uniqueInstance;

    private int page;
    private int textSize;
    private int bigWordSize;
    private int speed;
    private int wordCount;
    private boolean showBigWord;
    private boolean coloredVowels;
    private boolean reciteByWord;
    private boolean trainingMode;
    private boolean invertColors;
    private boolean fadeOutWords;
    private boolean fadeOutRightWords;
    private int wordIdx;
    private boolean showTranslation;
    private boolean keyVibration;
    private boolean keySound;
    private int helpShowCnt;


    private SettingsHelper() {}


    /**
     * Creates the single instance lazily; its fields hold Java defaults (0 and false) until Load
     * is called on it.
     */
    public static SettingsHelper getInstance()
    {
        if (uniqueInstance == null) {
            uniqueInstance = new SettingsHelper();
        }
        return uniqueInstance;
    }

    /**
     * Reads every field from storage and uses the given default when a key is absent, so a fresh
     * install yields page 1, text size 30, big word size 50 and speed 4.
     */
    public void Load(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences(regFolder, Context.MODE_PRIVATE);

        page = sharedPrefs.getInt(PAGE, 1);
        wordIdx = sharedPrefs.getInt(WORD_IDX, 0);
        textSize = sharedPrefs.getInt(TEXT_SIZE, 30);
        bigWordSize = sharedPrefs.getInt(BIG_WORD_SIZE, 50);
        speed = sharedPrefs.getInt(SPEED, 4);
        wordCount = sharedPrefs.getInt(WORD_COUNT, 0);
        showBigWord = sharedPrefs.getBoolean(SHOW_BIG_WORD, true);
        coloredVowels = sharedPrefs.getBoolean(COLORED_VOWELS, true);
        reciteByWord = sharedPrefs.getBoolean(RECITE_BY_WORD, false);
        trainingMode = sharedPrefs.getBoolean(TRAINING_MODE, false);
        invertColors = sharedPrefs.getBoolean(INVERT_COLORS, true);
        fadeOutWords = sharedPrefs.getBoolean(FADE_OUT_WORDS, false);
        fadeOutRightWords = sharedPrefs.getBoolean(FADE_OUT_RIGHT_WORDS, false);
        showTranslation =  sharedPrefs.getBoolean(SHOW_TRANSLATION, true);
        keyVibration =  sharedPrefs.getBoolean(KEY_VIBRATION, true);
        keySound =  sharedPrefs.getBoolean(KEY_SOUND, true);
        helpShowCnt =  sharedPrefs.getInt(HELP_SHOW_CNT, 0);

        // fix possible invalid values
        if (page < 1 || page > 604)
            page = 1;
        // A stored page outside 1..604 has just been reset to 1, and a negative word index is
        // reset to 0 here, so a bad stored value cannot carry past either bound.
        if (wordIdx < 0)
            wordIdx = 0;
    }

    /**
     * Writes all fields through one editor and applies them with commit, which writes
     * synchronously on the calling thread; keys not written here, such as LAST_ID and URL_LIST,
     * keep their stored values.
     */
    public void Save(Context context){

        SharedPreferences sharedPrefs = context.getSharedPreferences(regFolder, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = sharedPrefs.edit();

        editor.putInt(PAGE, page);
        editor.putInt(WORD_IDX, wordIdx);
        editor.putInt(TEXT_SIZE, textSize);
        editor.putInt(BIG_WORD_SIZE, bigWordSize);
        editor.putInt(SPEED, speed);
        editor.putInt(WORD_COUNT, wordCount);
        // Training mode forces the stored big-word flag on: with showBigWord false and
        // trainingMode true, true is saved, so the next Load sets showBigWord to true even though
        // the in-memory field stays false until then.
        editor.putBoolean(SHOW_BIG_WORD, showBigWord || trainingMode);
        editor.putBoolean(COLORED_VOWELS, coloredVowels);
        editor.putBoolean(RECITE_BY_WORD, reciteByWord);
        editor.putBoolean(TRAINING_MODE, trainingMode);
        editor.putBoolean(INVERT_COLORS, invertColors);
        editor.putBoolean(FADE_OUT_WORDS, fadeOutWords);
        editor.putBoolean(FADE_OUT_RIGHT_WORDS, fadeOutRightWords);
        editor.putBoolean(SHOW_TRANSLATION, showTranslation);
        editor.putBoolean(KEY_VIBRATION, keyVibration);
        editor.putBoolean(KEY_SOUND, keySound);
        editor.putInt(HELP_SHOW_CNT, helpShowCnt);

        editor.commit();
    }

    public static SettingsHelper getUniqueInstance() {
        return uniqueInstance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance build a fresh one with
     * default fields.
     */
    public static void setUniqueInstance(SettingsHelper uniqueInstance) {
        SettingsHelper.uniqueInstance = uniqueInstance;
    }

    // return text color for the given mode (0..3), depending on inverted colors
    public int getTextColor(int mode){
        // Rows are indexed by mode and columns by the invert flag: column 0 for normal colors,
        // column 1 when inverted. A mode outside 0..3 throws ArrayIndexOutOfBoundsException.
        final int[][] arColors = new int[][]{
                {0xff000000, 0xffffffff},
                {0xffa55b00, 0xff85585e},
                {0xff008000, 0xff5b8558},
                {0xff8f8f8f, 0xff808080},
        };
        int colorText = arColors[mode][(!isInvertColors())? 0 : 1 ];
        colorText |= 0xff000000; // force full alpha
        return colorText;
    }

    /**
     * This getter and the ones after it each pick one of two fixed ARGB values by isInvertColors,
     * so toggling the flag switches all of them together.
     */
    public int getBackgroundColor(){
        return (isInvertColors()? 0xff000000 : 0xffffffff);
    }

    public int getErabColor(){
        return (isInvertColors()? 0xff31989a : 0xff20a447);
    }

    public int getFadeTextColor(){
        return (isInvertColors()? 0xff383838 : 0xffe0e0e0);
    }

    public int getTransColor(){
        return (isInvertColors()? 0xffa0a0a0 : 0xff606060);
    }

    public int getTBLineColor(){
        return (isInvertColors()? 0xff202020 : 0xffffeff3);
    }

    public int getPage() {
        return page;
    }

    /**
     * Stored exactly as given; only Load clamps the page to 1..604, so an out-of-range value set
     * here is saved as is and reset to 1 on the next Load.
     */
    public void setPage(int page) {
        this.page = page;

    }

    public int getWordIdx() {
        return wordIdx;
    }

    public void setWordIdx(int wordIdx) {
        this.wordIdx = wordIdx;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public boolean isShowBigWord() {
        return showBigWord;
    }

    public void setShowBigWord(boolean showBigWord) {
        this.showBigWord = showBigWord;
    }

    public boolean isColoredVowels() {
        return coloredVowels;
    }

    public void setColoredVowels(boolean coloredVowels) {
        this.coloredVowels = coloredVowels;
    }

    public int getBigWordSize() {
        return bigWordSize;
    }

    public void setBigWordSize(int bigWordSize) {
        this.bigWordSize = bigWordSize;
    }

    public boolean isReciteByWord() {
        return reciteByWord;
    }

    public void setReciteByWord(boolean reciteByWord) {
        this.reciteByWord = reciteByWord;
    }

    public boolean isTrainingMode() {
        return trainingMode;
    }

    public void setTrainingMode(boolean trainingMode) {
        this.trainingMode = trainingMode;
    }

    public boolean isInvertColors() {
        return invertColors;
    }

    public void setInvertColors(boolean invertColors) {
        this.invertColors = invertColors;
    }

    public boolean isFadeOutWords() {
        return fadeOutWords;
    }

    public void setFadeOutWords(boolean fadeOutWords) {
        this.fadeOutWords = fadeOutWords;
    }

    public boolean isFadeOutRightWords() {
        return fadeOutRightWords;
    }

    public void setFadeOutRightWords(boolean fadeOutRightWords) {
        this.fadeOutRightWords = fadeOutRightWords;
    }

    public boolean isShowTranslation() {
        return showTranslation;
    }

    public void setShowTranslation(boolean showTranslation) {
        this.showTranslation = showTranslation;
    }

    public boolean isKeySound() {
        return keySound;
    }

    public void setKeySound(boolean keySound) {
        this.keySound = keySound;
    }

    public boolean isKeyVibration() {
        return keyVibration;
    }

    public void setKeyVibration(boolean keyVibration) {
        this.keyVibration = keyVibration;
    }

    public int getHelpShowCnt() {
        return helpShowCnt;
    }

    public void setHelpShowCnt(int helpShowCnt) {
        this.helpShowCnt = helpShowCnt;
    }
}
