/*
 * Describes one timed recitation span inside a sooreh, running from FromMs up to ToMs with an
 * optional pause point, and tells where a playback position falls relative to it.
 */
package com.ellarix.hoda.data;

public class ReciteInfo {
    private int Sooreh;
    private int FromMs;
    private int ToMs;
    private int PauseMs;

    public ReciteInfo(int sooreh, int from_ms, int to_ms, int pause_ms)
    {
        Sooreh = sooreh;
        FromMs = from_ms;
        ToMs = to_ms;
        PauseMs = pause_ms;
    }

    /**
     * Remaining milliseconds until the pause point, or until ToMs when PauseMs is zero or
     * negative; ToMs 4000, no pause, current 2500 gives 1500, and the value turns negative once
     * current passes the target.
     */
    public int Duration(int current_ms){
        if( PauseMs <= 0 ) return ToMs - current_ms;
        return PauseMs - current_ms;
    }

    /**
     * Half-open range, so at exactly ToMs neither isInside nor isAfter is true.
     */
    public boolean isInside(int current_ms) {return current_ms >= FromMs && current_ms < ToMs;}

    public boolean isAfter(int sooreh, int current_ms) {return Sooreh == sooreh  && current_ms > ToMs;}

    public int getSooreh() {return Sooreh;}

    public int getFromMs() {return FromMs;}

}
