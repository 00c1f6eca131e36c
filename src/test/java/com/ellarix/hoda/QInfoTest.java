/*
 * Checks that QInfo's tables for pages, ayehs, soorehs and hezbs agree with each other and with
 * the pages PageHelper loads. Places are two-element arrays that QInfo fills: index 0 is the word
 * index on the page and index 1 is the page number.
 */
package com.ellarix.hoda;

import com.ellarix.hoda.data.QInfo;
import com.ellarix.hoda.data.Word;
import com.ellarix.hoda.helper.PageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QInfoTest {

    /**
     * For example, place(1, 1) is {0, 1}, the first word of page 1.
     */
    private static int[] place(int sooreh, int ayeh) {
        int[] result = new int[2];
        QInfo.getPP4SA(sooreh, ayeh, result);
        return result;
    }

    @Test
    public void shippedPagesAgreeWithQInfoAndTheirReciteTimings() {
        // The first three and the last three pages are checked.
        for (int p : new int[] {1, 2, 3, 602, 603, 604}) {
            PageHelper page = new PageHelper(RuntimeEnvironment.getApplication());
            assertTrue(page.Load(p));
            assertEquals(QInfo.getPageFirstSooreh(p), page.getWord(0).getSoorehNumber());
            assertEquals(QInfo.getPageFirstAyeh(p), page.getWord(0).getAyehNumber());
            for (int i = 0; i < page.getWordCnt(); i++) {
                Word word = page.getWord(i);
                assertEquals(word.getSoorehNumber(), page.getRecite(i).getSooreh());
                // Only ayeh starts are placed: the page's first word, or a word that follows an
                // ayeh-number word. Each must map back to its own index and page.
                if (i == 0 || page.getWord(i - 1).isAyehNumber())
                    assertArrayEquals("page " + p + " word " + i, new int[] {i, p}, place(word.getSoorehNumber(), word.getAyehNumber()));
            }
            // getRecite one past the last word gives null.
            assertNull(page.getRecite(page.getWordCnt()));
        }
    }

    @Test
    public void pagesHezbsAndSoorehsKeepTheirBounds() {
        // The last ayeh of sooreh 114 is on page 604 and hezb 1 starts at word 0 of page 1. Hezb
        // 120 starts where sooreh 94 ayeh 1 does.
        assertArrayEquals(new int[] {0, 1}, place(1, 1));
        assertEquals(604, place(114, QInfo.getSoorehAyehCount(114))[1]);
        assertEquals(112, QInfo.getPageFirstSooreh(604));
        assertEquals(6, QInfo.getPageFirstAyeh(3));
        int[] hezb = new int[2];
        QInfo.getPP4H(1, hezb);
        assertArrayEquals(new int[] {0, 1}, hezb);
        QInfo.getPP4H(120, hezb);
        assertArrayEquals(place(94, 1), hezb);
        assertEquals(286, QInfo.getSoorehAyehCount(2));
    }

    @Test
    public void hezbOfAWordChangesExactlyAtTheHezbStart() {
        // Ayeh 2:44 starts hezb 2 on page 7, so its word index gives hezb 2 and the word before it
        // still gives hezb 1. A word index of 1000, past the words of page 604, still gives 120.
        int[] start = place(2, 44);
        assertEquals(7, start[1]);
        assertEquals(2, QInfo.getHezb4PP(7, start[0]));
        assertEquals(1, QInfo.getHezb4PP(7, start[0] - 1));
        assertEquals(1, QInfo.getHezb4PP(1, 0));
        assertEquals(120, QInfo.getHezb4PP(604, 1000));
    }

    @Test
    public void soorehAndHezbListsMapOntoEachOther() {
        // Sooreh2Hezb gives the hezb a sooreh starts in, and Hezb2Sooreh gives the sooreh a hezb
        // starts in. For example, hezb 120 starts in sooreh 94.
        assertEquals(1, QInfo.Sooreh2Hezb(1));
        assertEquals(1, QInfo.Sooreh2Hezb(2));
        assertEquals(10, QInfo.Sooreh2Hezb(3));
        assertEquals(120, QInfo.Sooreh2Hezb(114));
        assertEquals(1, QInfo.Hezb2Sooreh(1));
        assertEquals(2, QInfo.Hezb2Sooreh(2));
        assertEquals(94, QInfo.Hezb2Sooreh(120));
    }
}
