package com.us.imp;

public final class AdStateHolder {
    public boolean pendingReset = false;

    public SlotState loadState = new SlotState();

    public SlotState showState = new SlotState();

    public SlotState clickState = new SlotState();

    public SlotState impressionState = new SlotState();

    public SlotState closeState = new SlotState();

    public SlotState errorState = new SlotState();

    public SlotState skipState = new SlotState();

    /**
     * All numeric fields start at -1 until assigned; visible starts true.
     */
    public static final class SlotState {

        public boolean visible = true;

        public long timestampMs = -1L;

        public int errorCode = -1;

        public int retryCount = -1;

        public int adType = -1;

        public int status = -1;
    }
}
