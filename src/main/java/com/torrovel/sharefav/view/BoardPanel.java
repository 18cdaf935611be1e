/*
 * Thin SlidingPaneLayout subclass whose openPanel and closePanel only call openPane and closePane;
 * ChatTest checks the result through isOpen.
 */
package com.torrovel.sharefav.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The board activity's sliding panel: the board slides aside to show the chat.
 */
public class BoardPanel extends SlidingPaneLayout {

    public BoardPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openPanel() {
        openPane();
    }

    public void closePanel() {
        closePane();
    }
}
