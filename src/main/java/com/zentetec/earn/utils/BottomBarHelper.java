package com.zentetec.earn.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen's bottom bar: a row of items of which one is selected; a tap on an item goes to
 * the listener.
 */
public class BottomBarHelper implements View.OnClickListener {
    private ViewGroup bar;
    private View.OnClickListener defaultListener;
    private View.OnClickListener listener;
    private int selected;

    public BottomBarHelper(ViewGroup bar, View.OnClickListener defaultListener) {
        this.bar = bar;
        this.defaultListener = defaultListener;
        // Every child sends its taps here first, so the selection is updated before the outside
        // listener runs.
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setOnClickListener(this);
        }
        // The bar starts with the first item marked and taps going to the default listener.
        reset();
    }

    @Override
    public void onClick(View v) {
        selected = bar.indexOfChild(v);
        refresh();
        // After setListener(null), a tap only moves the mark.
        if (listener != null) {
            listener.onClick(v);
        }
    }

    /** Back to the first item selected, taps going to the main screen. */
    public void reset() {
        listener = defaultListener;
        selected = 0;
        refresh();
    }

    /** Marks the item with this id, the screen it opens being the one that shows. */
    public void select(int id) {
        // An id that is not on the bar gives indexOfChild(null), which is -1, so no item is
        // marked.
        selected = bar.indexOfChild(bar.findViewById(id));
        refresh();
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /** Forgets the selected item; the bar shows it at the next refresh. */
    public void clear() {
        // -1 matches no index, so the next refresh marks no item.
        selected = -1;
    }

    /** Shows the selected item on the bar. */
    public void refresh() {
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setSelected(i == selected);
        }
    }

    /** Unmarks every item on the bar, keeping which one is selected. */
    public void deselectAll() {
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setSelected(false);
        }
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        bar.setVisibility(View.GONE);
    }
}
