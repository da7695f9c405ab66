package com.ixneren.reader.index.fragment;

/**
 * The main screen's tabs, in bottom-bar order; index is the number FrameActivity.instance takes.
 */
public enum FragmentTabIndex {
    COMPETITIVE(0), BOOK_SHELF(1), CATEGORY(2), MAKE_MONEY(3), MY(4);

    public final int index;

    FragmentTabIndex(int index) {
        this.index = index;
    }

    /**
     * The tab with this index, or null for an unknown one (e.g. -1, "keep the current tab").
     */
    public static FragmentTabIndex valueOf(int index) {
        for (FragmentTabIndex tab : values()) {
            if (tab.index == index) return tab;
        }
        return null;
    }
}
