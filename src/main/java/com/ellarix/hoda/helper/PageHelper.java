/*
 * Loads one page's words and recitation timings from text assets, then maps screen x positions and
 * playback times to indices in them. LoadText splits the page text into Word objects, tracking
 * sooreh and ayeh numbers from marker tokens, and then LoadRecite fills the timing list from a
 * recite asset. x2Idx and ms2Idx search these two lists, so Load must run for a page before either
 * is used. Both lists are replaced on each load.
 */
package com.ellarix.hoda.helper;

import android.content.Context;
import android.content.res.AssetManager;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.data.ReciteInfo;
import com.ellarix.hoda.data.Word;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class PageHelper
{
    private ArrayList<Word>         alWord;
    private ArrayList<ReciteInfo>   alReciteInfo;
    private Context context;
    /**
     * Substitution table applied to each digit character of a recite line: digit d becomes
     * digitMap[d].
     */
    private static char[] digitMap   = {'5', '4', '6', '1', '9', '2', '8', '0', '7', '3'};

    public PageHelper(Context context)
    {
        this.context        = context;
        alWord      = new ArrayList<>();
        alReciteInfo= new ArrayList<>();
    }

    public int getWordCnt()
    {
        return alWord.size();
    }

    public Word getWord(int idx)
    {
        Word w;
        if (idx >= 0 && idx < alWord.size())
            w = alWord.get(idx);
        else
            w = null;
        return w;
    }

    public ReciteInfo getRecite(int idx)
    {
        ReciteInfo ri;
        if ((idx >= 0) && (idx < alReciteInfo.size()))
            ri = alReciteInfo.get(idx);
        else
            ri = null;
        return ri;
    }

    /**
     * The end checks treat words as laid out right to left: x left of the last word maps to the
     * last index, x right of the first word maps to 0, otherwise the first word whose rect holds x
     * wins. Returns -1 with fewer than two words or when x falls between words.
     */
    public int x2Idx(int x)
    {
        int idx = -1;
        int lastWordIdx = getWordCnt() - 1;
        if (lastWordIdx > 0)
        {
            if (x < alWord.get(lastWordIdx).getLeft())
                idx = lastWordIdx;
            else if (x > alWord.get(0).getRight())
                idx = 0;
            else
            {
                for (int i=0; i<=lastWordIdx; i++)
                {
                    if (alWord.get(i).isPtInRect(x))
                    {
                        idx = i;
                        break;
                    }
                }
            }
        }
        return idx;
    }

    /**
     * Returns the index of the first timing entry for this sooreh that contains ms. Otherwise it
     * returns -2 if the last entry's isAfter holds for (sooreh, ms), else -1; the list must not be
     * empty.
     */
    public int ms2Idx(int sooreh, int ms)
    {
        int lastReciteIdx = alReciteInfo.size() - 1;

        int result;
        for (int i=0; i<=lastReciteIdx; i++)
        {
            if (alReciteInfo.get(i).getSooreh() == sooreh)
            {
                if (alReciteInfo.get(i).isInside(ms))
                    return i;
            }
        }

        if (alReciteInfo.get(lastReciteIdx).isAfter(sooreh, ms))
            result = -2;
        else
            result = -1;

        return result;
    }

    public boolean isLastWord(int idx)
    {
        return idx == (alWord.size()-1);
    }

    /**
     * LoadRecite runs here only when LoadText succeeded; LoadRecite always returns true, so the
     * result says only whether the page text could be read.
     */
    public boolean Load(int pageNo)
    {
        return LoadText(pageNo) && LoadRecite(pageNo);
    }

    private boolean LoadRecite(int pageNo)
    {
        InputStream     is          = null;
        InputStreamReader isr       = null;
        BufferedReader  reader      = null;
        alReciteInfo.clear();

        int num[] = {0, 0, 0, 0};

        // Recite files are numbered in reverse: page 1 reads recite/i604.txt and page 604 reads
        // recite/i001.txt.
        int index = 605-pageNo;

        String rName = "recite/"+String.format(Locale.ENGLISH, "i%03d", index)+".txt";

        int reciteIdx = 0;

        try
        {
            is     = context.getResources().getAssets().open(rName, AssetManager.ACCESS_UNKNOWN);
            isr    = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null)
            {
                String num_str = "";
                // The last two characters of each line are dropped; each remaining digit goes
                // through digitMap, and other characters are kept.
                for (int i=0; i<(line.length()-2); i++)
                {
                    char ch = line.charAt(i);
                    if ((ch >= '0') && (ch <= '9'))
                        ch = digitMap[ch-'0'];
                    num_str += ch;
                }
                line = num_str;
                // After the mapping, dots become commas and the whole line is reversed, then split
                // on commas; the first four fields are parsed as integers.
                line = line.replace('.', ',');
                line = new StringBuilder(line).reverse().toString();
                String delim = "\\,";
                String[] temp = line.split(delim);
                int no = 0;
                for (String token : temp)
                {
                    if (no < 4)
                        num[no++] = Integer.parseInt(token);
                    else
                        break;
                }
                // Fields 2 and 3 are lengths relative to the start. Example: decoded fields
                // 2,1000,500,200 give sooreh 2, start 1000, end 1500, pause 1200; a pause of 0
                // stays 0.
                num[2] = num[1]+num[2];             // end offset
                if (num[3] > 0)
                    num[3] = num[1]+num[3];         // pause offset

                // Sooreh No, Start Offset, End Offset, Pause Offset
                ReciteInfo reciteInfo = new ReciteInfo(num[0], num[1], num[2], num[3]);
                alReciteInfo.add(reciteIdx++, reciteInfo);
            }
        }
        catch (Exception e)
        {
            // Any read or parse error ends loading and keeps the entries already added; the method
            // returns true either way.
            e.getMessage();
        }
        finally
        {
            try
            {
                if (isr    != null) isr.close();
                if (is     != null) is.close();
                if (reader != null) reader.close();
            }
            catch (Exception e)
            {
                e.getMessage();
            }
        }
        return true;
    }

    private boolean LoadText(int pageNo)
    {
        // Both lists are cleared so a failed load leaves no words or timings from the previous
        // page.
        alWord.clear();
        alReciteInfo.clear();

        // Counters start at the page's first sooreh and ayeh and advance with marker tokens.
        int sooreh = QInfo.getPageFirstSooreh(pageNo);
        int ayeh   = QInfo.getPageFirstAyeh(pageNo);

        BufferedReader reader = null;
        try
        {
            String fileName = "pages/"+String.format(Locale.ENGLISH, "%03d", pageNo)+".txt";
            // The UNICODE charset is UTF-16, which detects the byte order from a leading mark.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UNICODE"));

            String line;
            while ((line = reader.readLine()) != null)
            {
                String delim = "\\ ";
                String[] temp = line.split(delim);
                for (String token : temp )
                {
                    // Tokens are space-separated: '-' advances the ayeh, ':' restarts it at 1, '+'
                    // starts the next sooreh at ayeh 1, and any other non-empty token is a word.
                    // Empty tokens from repeated spaces are skipped.
                    if (token.compareTo("-") == 0)
                        ayeh++;
                    else
                    if (token.compareTo(":") == 0)
                        ayeh = 1;
                    else
                    if (token.compareTo("+") == 0)
                    {
                        // A '+' moves to the next sooreh only once more than one word is loaded,
                        // so a marker at the page's start keeps the first sooreh from QInfo.
                        if (alWord.size() > 1)
                            sooreh++;
                        ayeh = 1;
                    }
                    else    // Word
                    if(!token.isEmpty())
                    {
                        Word w = new Word(token, sooreh, ayeh);
                        alWord.add(w);
                    }
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e){}
        }
        LoadRecite(pageNo);
        return true;
    }
}
