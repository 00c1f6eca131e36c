/*
 * Holds one word of displayed text with its sooreh and ayeh numbers, classifies it when built, and
 * keeps its horizontal pixel bounds once layout calls SetBoundaries. Classification checks for a
 * numeric word first, then for an exact match with the BESM phrase, and otherwise falls back to
 * plain text. TYPE_SOOREH_NAME can only be set through setType.
 */
package com.ellarix.hoda.data;

public class Word {
    public static int TYPE_TEXT = 0;
    public static int TYPE_SOOREH_NAME = 1;
    public static int TYPE_BESM = 2;
    public static int TYPE_AYEH_NUM = 3;

    private static String BESM = "\u0628\u0650\u0633\u0652\u0645\u076d\u0650 \u0627\u075a\u0644\u075a\u0644\u0651\u0670\u0647\u0650 \u0627\u075a\u0644\u075a\u0760\u0631\u0768\u0767\u0651\u064e\u0763\u0763\u062d\u0767\u0768\u0767\u0768\u0652\u0645\u0767\u0767\u0769\u0767\u0769\u0670\u0646\u0650 \u0627\u075a\u0644\u075a\u0760\u0631\u0651\u064e\u062d\u076b\u076b\u0656\u06cc\u0645\u0650";
    private String WordText;
    private int SoorehNumber;
    private int AyehNumber;
    private int Left   = 0;
    private int Right  = 0;
    private int Type;

    public Word(String wordText, int sooreh_number, int ayeh_number){
        // Pipe characters become spaces before classification, so number parsing and the BESM
        // comparison see the replaced text.
        WordText = wordText.replace('|',' ');
        SoorehNumber = sooreh_number;
        AyehNumber = ayeh_number;
        if( CheckAyehNumber() )
            Type = TYPE_AYEH_NUM;
        else if( CheckBesm() )
            Type = TYPE_BESM;
        else Type = TYPE_TEXT;
    }

    private boolean CheckAyehNumber(){
        boolean result = false;
        try{
            // Any text Integer.valueOf accepts counts, including signed values such as "-3"; "12a"
            // throws and leaves result false.
            Integer.valueOf(WordText);
            result = true;
        }
        catch (NumberFormatException e){}
        return result;
    }

    private boolean CheckBesm(){
        return WordText.compareTo(BESM) == 0;
    }

    public void SetBoundaries(int left, int right){
        Left   = left;
        Right  = right;
    }

    public String getWordText() {
        return WordText;
    }

    public int getMiddleX() {
        // Integer midpoint, rounding down for positive bounds: Left 10 and Right 25 give 17.
        return (Left + Right) / 2;
    }

    /**
     * Both edges are inclusive; with unset bounds (0, 0) only x == 0 matches.
     */
    public boolean isPtInRect(int x) { return x >= Left && x <= Right; }

    public int getSoorehNumber() {
        return SoorehNumber;
    }

    public int getAyehNumber() {
        return AyehNumber;
    }

    public int getLeft() {
        return Left;
    }

    public int getRight() {
        return Right;
    }

    public int getType() {
        return Type;
    }
    public void setType(int mode) {
        Type = mode;
    }

    public boolean isAyehNumber() {return Type == TYPE_AYEH_NUM;}
    public boolean isBesm() {return Type == TYPE_BESM;}

}
