/*
 * Member list for the group chat screen. It adds a progress header that starts hidden and redraws
 * its rows when an avatar becomes ready. Because a header exists, ListView wraps the adapter in a
 * HeaderViewListAdapter, which getWrappedAdapter unwraps.
 */
package com.dormeto.vkmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import unnamed.AvatarCallback;
import unnamed.MultichatUserAdapter;

public class MultichatList extends ListView implements AvatarCallback
{
	private View progressContent;
	private TextView progressLabel;

	public MultichatList(Context context) {
		super(context);
		initView(context);
	}

	public MultichatList(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setVerticalFadingEdgeEnabled(false);
		setDividerHeight(1);
		setCacheColorHint(getResources().getColor(R.color.list_bg));

		// The header is added during construction, ahead of any setAdapter call, which older
		// platform versions require for header views.
		View header = LayoutInflater.from(context).inflate(R.layout.wait_list_header, null);
		this.progressContent = header.findViewById(R.id.wait_progress_content);
		progressLabel = ((TextView) header.findViewById(R.id.wait_progress_label));
		progressLabel.setText(R.string.update);
		progressContent.setVisibility(View.GONE);
		addHeaderView(header);
	}

	@Override
	public void onAvatarReady(long uid) {
		getWrappedAdapter().notifyDataSetChanged();
	}

	/**
	 * Assumes an adapter has been set. With none, getAdapter returns null and this call throws.
	 */
	public MultichatUserAdapter getWrappedAdapter() {
		return (MultichatUserAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
	}

	public void setProgressVisible(boolean visible) {
		// Toggles only the progress content inside the header; the header row itself stays in the
		// list.
		if (progressContent != null) progressContent.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
