package com.calvezo;

public final class R {
    public static final class layout {
        public static final int preference_list_fragment=0x7f030055;
    }
}
