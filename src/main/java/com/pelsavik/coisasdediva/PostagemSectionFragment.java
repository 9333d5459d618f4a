/*
 * Shows the blog's posts page by page. loadPosts fetches a page on a worker thread and posts it to
 * handler; handler keeps the full list in blogPosts and calls showMorePosts, which copies the rows
 * the adapter lacks. Near the end of the list the scroll listener calls onListFinish, which asks
 * for the page after the loaded count. Pulling down resets the listener and reloads page 1.
 * finishPosts, shared by these steps, stops paging and hides the footer spinner once a short page
 * has arrived.
 */
package com.pelsavik.coisasdediva;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelsavik.coisasdediva.adapters.PostagensAdapter;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.ws.WSRequest;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Lists the newest posts in a pull-to-refresh list, 10 a page, and fetches the next page when the
 * scroll listener reports the end of the list. A row opens BlogPostActivity on the shared list.
 */
public class PostagemSectionFragment extends Fragment
{
	private MainActivity currentActivity;

	private PullToRefreshListView lvPostagens;
	private ProgressBar pbLoading;
	private ProgressBar pbLoadingMorePosts;
	private LinearLayout layoutSemInternet;

	private PostagensAdapter postagemAdapter;
	private ArrayList<BlogPost> blogPosts;

	/**
	 * True once the last page is in: onListFinish then requests nothing and showMorePosts hides
	 * the footer spinner; page 1 clears it again.
	 */
	private boolean finishPosts;
	// Set when refreshTitle is called before the fragment is attached.
	private boolean titlePending;

	private EndlessScrollListener endlessScrollListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (titlePending)
			refreshTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.postagens_section, container, false);
		// The cast means the fragment works only inside MainActivity; any other host throws
		// ClassCastException here.
		currentActivity = (MainActivity) super.getActivity();
		setHasOptionsMenu(true);

		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoadingPostagens);
		pbLoading.setVisibility(View.VISIBLE);
		layoutSemInternet = (LinearLayout) rootView.findViewById(R.id.layoutSemInternetPostagens);

		lvPostagens = (PullToRefreshListView) rootView.findViewById(R.id.lvPostagens);

		// Counts the list's own items, header and footer included, so it fires when the last
		// visible row is within 2 of that total.
		endlessScrollListener = new EndlessScrollListener(2)
		{
			@Override
			public void finish()
			{
				onListFinish();
			}
		};
		lvPostagens.setOnScrollListener(endlessScrollListener);

		lvPostagens.setVisibility(View.GONE);
		pbLoadingMorePosts = new ProgressBar(currentActivity);
		// The footer spinner stays visible while more pages may come; showMorePosts hides it once
		// finishPosts is set.
		lvPostagens.addFooterView(pbLoadingMorePosts);

		blogPosts = new ArrayList<BlogPost>();
		finishPosts = false;

		DisplayMetrics dm = new DisplayMetrics();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter starts empty and receives posts only through showMorePosts, which copies
		// them from blogPosts; the screen width in pixels is passed to it.
		postagemAdapter = new PostagensAdapter(currentActivity, new ArrayList<BlogPost>(), dm.widthPixels);
		lvPostagens.setAdapter(postagemAdapter);

		lvPostagens.setClickable(true);
		lvPostagens.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The pull-to-refresh header takes position 0.
				gotoBlogPost(position - 1);
			}
		});

		lvPostagens.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			public void onRefresh()
			{
				refreshPosts();
			}
		});

		// The first page is requested at creation; the list stays hidden behind pbLoading until
		// handler receives it.
		loadPosts(1);

		return rootView;
	}

	@Override
	public void onResume()
	{
		// The reader may have read, favorited or fetched more posts into the shared list.
		showMorePosts();

		super.onResume();
	}

	public void refreshTitle()
	{
		MainActivity activity = (MainActivity) getActivity();
		// With no activity the title waits, and onAttach calls back here; a later call that finds
		// an activity clears the flag.
		titlePending = activity == null;
		if (activity != null)
			activity.setActionBarTitle("Postagens");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.btnPesquisarPostagem)
		{
			startActivity(new Intent(currentActivity, PesquisarPostagens.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void gotoBlogPost(int index)
	{
		((BlogApplication) currentActivity.getApplication()).inicioBlogPost = blogPosts;

		// The index is into blogPosts, the list just stored on the application, and already
		// corrected for the header.
		Intent intent = new Intent(currentActivity, BlogPostActivity.class);
		intent.putExtra("currentIndexPost", index);
		intent.putExtra("origem", 1);
		startActivity(intent);
	}

	private void refreshPosts()
	{
		// The reloaded page 1 may hold fewer items than the old list, so the mark goes back to 0
		// or the listener would never fire again.
		endlessScrollListener.setPreviousTotal(0);
		loadPosts(1);
	}

	/**
	 * Page 1 replaces the list; a later page is appended.
	 */
	private void loadPosts(final int pageIndex)
	{
		// Offline, the no-internet layout shows, the first-load spinner goes away and a pending
		// pull refresh closes; no request is made, so the list keeps what it had.
		if (!Utils.isConnected(currentActivity))
		{
			layoutSemInternet.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			lvPostagens.onRefreshComplete();
			return;
		}
		layoutSemInternet.setVisibility(View.GONE);

		// The request blocks on the network, so it runs on a new thread; its result goes to
		// handler, created with the fragment on the main thread, where the views can be touched.
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				msg.arg1 = pageIndex;
				// arg1 carries the page number, so handler knows whether to replace or append; a
				// failed request gives an empty list rather than null.
				msg.obj = WSRequest.GetBlogPostsByPageIndex(pageIndex);
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			@SuppressWarnings("unchecked")
			ArrayList<BlogPost> page = (ArrayList<BlogPost>) msg.obj;

			// Page 1 rebuilds everything: a new blogPosts, which leaves a list already handed to
			// the application as it was, and a cleared adapter.
			if (msg.arg1 == 1)
			{
				blogPosts = new ArrayList<BlogPost>();
				postagemAdapter.clear();
				finishPosts = false;
			}
			// A page shorter than 10 is the last one.
			if (page.size() < 10)
				finishPosts = true;
			// Example: pages of 10, 10 and 4 give 24 posts, and the 4 sets finishPosts; an empty
			// page, which is also what a failed request returns, sets it too.
			blogPosts.addAll(page);
			showMorePosts();

			lvPostagens.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			if (msg.arg1 == 1)
			{
				// After page 1 the list returns to the top and the pull header closes; appended
				// pages keep the scroll position.
				lvPostagens.setSelection(0);
				lvPostagens.onRefreshComplete();
			}
		}
	};

	/**
	 * Adds to the adapter the posts of blogPosts that it lacks, and redraws the rows. A count that
	 * is not a multiple of 10 holds the last, short page, so paging ends.
	 */
	private void showMorePosts()
	{
		// Starts at the adapter's count, so only missing posts are added; this works only while
		// the adapter holds a prefix of blogPosts in the same order.
		for (int i = postagemAdapter.getCount(); i < blogPosts.size(); i++)
			postagemAdapter.add(blogPosts.get(i));
		// Example: 24 posts leave 4, so paging stops; 20 posts keep it going, and a total that is
		// an exact multiple is closed by an empty next page in handler.
		if (blogPosts.size() % 10 != 0)
			finishPosts = true;
		pbLoadingMorePosts.setVisibility(finishPosts ? View.GONE : View.VISIBLE);
		postagemAdapter.notifyDataSetChanged();
	}

	/**
	 * The page to fetch follows from the loaded count, as in BlogPostActivity, since the reader may
	 * have fetched pages into the same list.
	 */
	private void onListFinish()
	{
		// With 20 posts this asks for page 3; an empty list asks for nothing, since page 1 comes
		// only from creation or refresh.
		if (!finishPosts && blogPosts.size() > 0)
			loadPosts((blogPosts.size() / 10) + 1);
	}
}
