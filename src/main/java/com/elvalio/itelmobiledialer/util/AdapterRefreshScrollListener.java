/*
 * Refreshes the wrapped CursorAdapter once a fling comes to rest, by tracking the list's scroll
 * state across onScrollStateChanged calls; onScroll does nothing.
 */
package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import androidx.cursoradapter.widget.CursorAdapter;

public class AdapterRefreshScrollListener implements OnScrollListener {
    private CursorAdapter adapter;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public int getScrollState() {
        return scrollState;

    }

    private boolean flinging = false;

    public AdapterRefreshScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            flinging = true;
        }
        else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // The field still holds the previous state here, so only an idle that directly follows
            // a fling refreshes; a fling ended by a touch scroll leaves flinging set and waits for
            // a later fling followed by idle.
            if (this.scrollState == OnScrollListener.SCROLL_STATE_FLING && flinging) {
                flinging = false;
                adapter.notifyDataSetChanged();
            }
        }
        this.scrollState = scrollState;
    }
}
