/*
 * Fires finish() once per growth of the list: onScroll checks whether the end of the visible
 * window, plus visibleThreshold, reaches the item count, and records the count it fired at.
 * setPreviousTotal lowers that mark so the listener can fire again.
 */
package com.pelsavik.coisasdediva;

import android.widget.AbsListView;

/**
 * Calls finish() once each time the list's end comes within visibleThreshold rows while the list
 * holds more items than at the previous call.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold;
	private int previousTotal;

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	public void setPreviousTotal(int previousTotal) {
		this.previousTotal = previousTotal;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example with threshold 2 and 20 items: rows 12 to 17 visible give 12+6+2=20, which
		// reaches the count, so it fires and stores 20; more scrolling at 20 items does nothing
		// until the list grows.
		if (totalItemCount > previousTotal && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			previousTotal = totalItemCount;
			finish();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void finish();
}
