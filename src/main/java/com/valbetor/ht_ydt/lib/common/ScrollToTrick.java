package com.valbetor.ht_ydt.lib.common;

import android.view.View;
import android.widget.ScrollView;

/**
 * Posted to a scroll view after its rows are laid out: scrolls the selected row to the middle.
 */
public class ScrollToTrick implements Runnable {

    private final ScrollView scrollView;
    private final View row;

    public ScrollToTrick(ScrollView scrollView, View row) {
        this.scrollView = scrollView;
        this.row = row;
    }

    @Override
    public void run() {
        scrollView.smoothScrollTo(0, row.getTop() - (scrollView.getHeight() - row.getHeight()) / 2);
    }
}
