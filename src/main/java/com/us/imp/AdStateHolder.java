/*
 * Groups a pending-reset flag, initially false, with one SlotState per overlay control of an ad
 * view; each SlotState records visibility, a millisecond timestamp and four margins. Every field
 * is public and mutable, and this class neither validates nor synchronizes them.
 */
package com.us.imp;

public final class AdStateHolder {
    public boolean pendingReset = false;

    public SlotState learnMoreState = new SlotState();

    public SlotState muteState = new SlotState();

    public SlotState progressBarState = new SlotState();

    public SlotState sponsoredState = new SlotState();

    public SlotState countDownState = new SlotState();

    public SlotState skipState = new SlotState();

    public SlotState replayState = new SlotState();

    /**
     * All numeric fields start at -1 until assigned; visible starts true.
     */
    public static final class SlotState {

        public boolean visible = true;

        public long timestampMs = -1L;

        public int leftMargin = -1;

        public int rightMargin = -1;

        public int topMargin = -1;

        public int bottomMargin = -1;
    }
}
