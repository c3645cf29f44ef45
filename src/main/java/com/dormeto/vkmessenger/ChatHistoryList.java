/*
 * Displays a chat's message history without dividers or fading edges, and reacts to scrolling only
 * after setInitialized(true). While initialized, each scroll keeps the list pinned to the newest
 * message when the last row is visible and stops pinning otherwise. Reaching the top of a list
 * longer than the screen asks the registered ChatRefreshable to load more. Avatar and attachment
 * callbacks redraw the rows through the wrapped ChatHistoryAdapter.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.Attachment;
import unnamed.AttachmentListener;
import unnamed.AvatarCache;
import unnamed.AvatarCallback;
import unnamed.ChatHistoryAdapter;
import unnamed.ChatRefreshable;
import unnamed.MessengerApp;

public class ChatHistoryList extends ListView implements AbsListView.OnScrollListener, AttachmentListener, AvatarCallback {
    private AvatarCache imageCache;
    private AtomicBoolean initialized;
    private ChatRefreshable listener;

    public ChatHistoryList(Context context) {
        super(context);
        this.initialized = new AtomicBoolean(false);
        setupList(context);
    }

    public ChatHistoryList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialized = new AtomicBoolean(false);
        setupList(context);
    }

    /**
     * Without the app instance nothing is styled and no scroll listener is set, so onScroll never
     * runs.
     */
    private void setupList(Context context) {
        if (MessengerApp.getInstance() != null) {
            this.imageCache = MessengerApp.getInstance().getImageLoader();
            setVerticalFadingEdgeEnabled(false);
            setDividerHeight(0);
            setDivider(null);
            setCacheColorHint(context.getResources().getColor(R.color.list_bg));
            setOnScrollListener(this);
        }
    }

    @Override // unnamed.AvatarCallback
    public void onAvatarReady(long uid) {
        getWrappedAdapter().notifyDataSetChanged();
    }

    @Override // unnamed.AttachmentListener
    public void onLoaded(Attachment attachment) {
        getWrappedAdapter().notifyDataSetChanged();
    }

    /**
     * Assumes the list's adapter is a ChatHistoryAdapter, since both callbacks above use it
     * through this cast.
     */
    public ChatHistoryAdapter getWrappedAdapter() {
        return (ChatHistoryAdapter) getAdapter();
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int transcriptMode;
        if (this.initialized.get()) {
            // Example: first 10, visible 5, total 15 ends on the last row, so new rows keep
            // scrolling into view; first 4 on the same list selects normal mode. The mode is set
            // only when it changes.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                transcriptMode = TRANSCRIPT_MODE_ALWAYS_SCROLL;
            } else {
                transcriptMode = TRANSCRIPT_MODE_NORMAL;
            }
            if (getTranscriptMode() != transcriptMode) {
                setTranscriptMode(transcriptMode);
            }
            // Scrolled to the top of a list that doesn't fit the screen: load older history.
            if (firstVisibleItem == 0 && visibleItemCount < totalItemCount && this.listener != null) {
                try {
                    // A failing refresh is logged and does not interrupt scrolling.
                    this.listener.refresh();
                } catch (Throwable e) {
                    Log.e("ChatHistoryList", "Failed to send load-history request!", e);
                }
            }
        }
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setListener(ChatRefreshable listener) {
        this.listener = listener;
    }

    public void setInitialized(boolean initialized) {
        this.initialized.set(initialized);
    }
}
