/*
 * A vertical RecyclerView that holds a selected position and an item listener in public fields. It
 * sets up its own LinearLayoutManager, so callers only need to supply an adapter.
 */
package com.pelterio.tool.printer.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.SelectionListener;

public class SingleChoiceListRecyclerView extends RecyclerView {
    /**
     * Starts at -1, below any adapter position.
     */
    public int selectedPosition = -1;
    public SelectionListener itemListener = null;

    public SingleChoiceListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
    }
}
