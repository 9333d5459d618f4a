// Stand-in for com.markupartist.android.widget.PullToRefreshListView (not served by any registry):
// a ListView whose first row is a header that is not clickable; pulling the list down at its top
// (the header or the first row in view) calls OnRefreshListener.onRefresh() until
// onRefreshComplete().
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String PULL_TEXT = "Puxe para atualizar";

	private final TextView header;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		header.setPadding(padding, padding, padding, padding);
		header.setText(PULL_TEXT);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() <= 1 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && getFirstVisiblePosition() <= 1 && event.getY() - downY > header.getHeight()) {
				refresh();
			}
			downY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void refresh() {
		if (!refreshing && onRefreshListener != null) {
			refreshing = true;
			header.setText("Carregando...");
			onRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(PULL_TEXT);
	}
}
