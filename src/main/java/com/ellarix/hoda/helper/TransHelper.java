/*
 * Loads one sooreh's translation text from an asset file into a list and serves its ayehs by
 * 1-based number. Load must run before getAyeh. The list and soorehNo cache only the last sooreh
 * read, so alternating between two soorehs rereads the file each time.
 */
package com.ellarix.hoda.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class TransHelper {

    private Context context;

    /**
     * Translations of the loaded sooreh; index 0 holds ayeh 1.
     */
    private ArrayList<String> alAyeh;

    private int soorehNo;

    public TransHelper(Context context) {
        this.context = context;
        alAyeh = new ArrayList<String>();
        soorehNo = 0;
    }

    /**
     * Returns the empty string for ayeh 0 or any number past the end: with 7 entries, ayehNo 8
     * gives "" and ayehNo 7 gives entry 6.
     */
    public String getAyeh(int ayehNo) {
        return (ayehNo == 0 || ayehNo > alAyeh.size())?"" : alAyeh.get(ayehNo - 1);
    }

    /**
     * Returns true at once when the requested sooreh is already cached. The list is cleared before
     * reading and no sooreh counts as cached until the read succeeds.
     */
    public boolean Load(int sooreh) {

        if (sooreh == soorehNo)
            return true;

        alAyeh.clear();
        soorehNo = 0;

        BufferedReader reader = null;
        boolean bRes = true;

        try {
            // Zero-pads the number to three digits, so sooreh 5 opens trans/005t.txt.
            String filename = "trans/" + String.format(Locale.ENGLISH,"%03dt", sooreh) +  ".txt";
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UNICODE"));

            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on hyphens and appends every piece, so ayeh numbering continues across
                // lines; split drops trailing empty pieces, so "a-b-" adds two entries.
                String[] ayahs = line.split("\\-");
                for (String ayah : ayahs)
                    alAyeh.add(ayah);
            }

        } catch (IOException e) {
            bRes = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        if (bRes)
            soorehNo = sooreh;

        return bRes;
    }
}
