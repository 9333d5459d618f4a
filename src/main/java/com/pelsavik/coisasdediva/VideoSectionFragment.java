/*
 * Shows a pull-to-refresh list of videos, filling it with a first page fetched on a worker thread
 * and appending further pages as the user scrolls to the end. Worker threads call YoutubeApi and
 * hand results back through two Handlers, which alone touch the adapter: handler replaces the list
 * and handlerMoreVideos appends to it. The videos list, nextPageToken and finishVideos are shared
 * between the main thread and these workers. refreshVideos resets paging state before loading
 * again, and tapping a row opens the video in a YouTube app or, failing that, in a browser.
 */
package com.pelsavik.coisasdediva;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelsavik.coisasdediva.adapters.VideosAdapter;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.basicas.YoutubeVideo;
import com.pelsavik.coisasdediva.ws.YoutubeApi;
import com.pelsavik.coisasdediva.ws.YoutubeApiListener;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;

public class VideoSectionFragment extends Fragment
{	
	private MainActivity currentActivity;

	private PullToRefreshListView lvVideos;
	private ProgressBar pbLoading;
	private ProgressBar pbLoadingMoreVideos;
	private LinearLayout layoutSemInternet;

	private VideosAdapter videoAdapter;
	private ArrayList<YoutubeVideo> videos;

	/**
	 * Token returned with the last page, sent to getUploadsByPageIdentifier to ask for the page
	 * after it.
	 */
	private String nextPageToken;
	/**
	 * Set once a further page comes back with fewer than 10 videos, after which onListFinish
	 * requests nothing until refreshVideos clears it.
	 */
	private boolean finishVideos;	

	private EndlessScrollListener endlessScrollListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.video_section, container, false);
		currentActivity = (MainActivity) super.getActivity();
		setHasOptionsMenu(true);

		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoadingVideos);
		pbLoading.setVisibility(View.VISIBLE);
		layoutSemInternet = (LinearLayout) rootView.findViewById(R.id.layoutSemInternetVideos);

		lvVideos = (PullToRefreshListView) rootView.findViewById(R.id.lvVideos);

		// When the scroll listener reports the end of the list, finish() asks onListFinish for the
		// next page; refreshVideos resets the listener's previous total to 0.
		endlessScrollListener = new EndlessScrollListener(2)
		{
			@Override
			public void finish() 
			{
				onListFinish();
			}
		};
		lvVideos.setOnScrollListener(endlessScrollListener);

		lvVideos.setVisibility(View.GONE);
		// The footer spinner marks that more pages may follow and is hidden once a short page
		// arrives.
		pbLoadingMoreVideos = new ProgressBar(currentActivity);
		lvVideos.addFooterView(pbLoadingMoreVideos);

		videos = new ArrayList<YoutubeVideo>();
		// An empty token requests the first page, and refreshVideos resets it the same way.
		nextPageToken = "";
		finishVideos = false;

		DisplayMetrics dm = new DisplayMetrics();
		currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter gets the screen width in pixels so each row can size its thumbnail to fit.
		videoAdapter = new VideosAdapter(currentActivity, videos, dm.widthPixels);
		lvVideos.setAdapter(videoAdapter);

		lvVideos.setClickable(true);
		lvVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
			{
				// Position is offset by one to skip the header row that the pull-to-refresh list
				// shows first.
				int index = position - 1;
				watchVideo(index);
			}
		});

		lvVideos.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
		{
			public void onRefresh() 
			{   
				// Passing true keeps the list on screen during a pull refresh instead of swapping
				// it for the full-screen spinner.
				refreshVideos(true);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() 
	{
		videoAdapter.notifyDataSetChanged();

		super.onResume();
	}   

	private void watchVideo(int index) 
	{
		YoutubeVideo currentVideo = videos.get(index);

		try 
		{
			// The vnd.youtube scheme is tried first for an installed app; if no activity handles
			// it, ActivityNotFoundException falls through to the web watch URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + currentVideo.getYoutubeId()));
			currentActivity.startActivity(intent);
		} 
		catch (ActivityNotFoundException ex) 
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + currentVideo.getYoutubeId()));
			currentActivity.startActivity(intent);
		}
	}

	private void loadingRecentsVideos() 
	{
		try
		{
			boolean connected = Utils.isConnected(currentActivity);
			// This runs on a worker thread, so the views are changed on the UI thread.
			if (connected)
			{
				currentActivity.runOnUiThread(new Runnable() { public void run() { layoutSemInternet.setVisibility(View.GONE); } });

				YoutubeApi.getRecentUploads(new YoutubeApiListener()
				{
					public void onReceive(String nextToken, ArrayList<YoutubeVideo> videos)
					{
						// The field now points at the API's list, and handler copies it into the
						// adapter on the thread that owns the handler.
						VideoSectionFragment.this.videos = videos;
						nextPageToken = nextToken;

						// A null page posts no message, so the views stay as they are.
						if (VideoSectionFragment.this.videos != null)
							handler.sendEmptyMessage(0);
					}

					public void onError(Exception ex)
					{
						// The handler hides the spinner and ends the refresh, keeping the videos shown.
						handler.sendEmptyMessage(0);
					}
				});
			}
			else
			{
				currentActivity.runOnUiThread(new Runnable() { public void run() {
					layoutSemInternet.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
				} });
			}
		}
		catch (Exception e)
		{
			// Any exception, including one from the connectivity check, still posts to handler so
			// the spinner is hidden and the refresh ends.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the thread that creates the fragment.
	 * It clears the adapter and refills it from videos, leaving it empty when videos is null, then
	 * shows the list at the top and ends the pull animation.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			videoAdapter.clear();

			if (videos != null)
			{
				for (int i = 0; i < videos.size(); i++) 
					videoAdapter.add(videos.get(i));
			}

			videoAdapter.notifyDataSetChanged();

			lvVideos.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			lvVideos.setSelection(0);
			lvVideos.onRefreshComplete();
		}
	};

	/**
	 * If paging had stopped, clearing finishVideos and showing the footer again lets scrolling
	 * fetch more. The scroll count and token are reset so paging starts over from the new first
	 * page.
	 */
	private void refreshVideos(boolean showList)
	{
		if (finishVideos)
		{
			finishVideos = false;
			pbLoadingMoreVideos.setVisibility(View.VISIBLE);
		}

		endlessScrollListener.setPreviousTotal(0);
		nextPageToken = "";

		if (!showList)
		{
			lvVideos.setVisibility(View.GONE);
			pbLoading.setVisibility(View.VISIBLE);
		}

		loadVideos();
	}

	public void loadVideos() 
	{
		Thread loadRecentsVideos = new Thread() 
		{
			@Override
			public void run() 
			{
				loadingRecentsVideos();
			}
		};
		loadRecentsVideos.start();
	}

	/**
	 * msg.obj carries the new page. A page of 7 sets finishVideos, hides the footer and appends 7
	 * rows; a page of 10 appends 10 and leaves paging on; a null page only redraws.
	 */
	private Handler handlerMoreVideos = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			ArrayList<YoutubeVideo> novosVideos = (ArrayList<YoutubeVideo>)msg.obj;

			if (novosVideos != null)
			{
				if (novosVideos.size() < 10)
				{
					pbLoadingMoreVideos.setVisibility(View.GONE);
					finishVideos = true;
				}

				for (int i=0; i<novosVideos.size(); i++)
					videoAdapter.add(novosVideos.get(i));
			}
			videoAdapter.notifyDataSetChanged();
		}
	};


	/**
	 * It checks connectivity before starting a worker, and the worker asks for a further page only
	 * when a first page is already loaded.
	 */
	private void onListFinish()
	{
		if (!finishVideos)
		{
			boolean connected = Utils.isConnected(currentActivity);
			if (connected)
			{
				layoutSemInternet.setVisibility(View.GONE);

				Thread loadMoreVideos = new Thread()
				{
					public void run()
					{
						if (videos != null && videos.size() > 0)
						{
							YoutubeApi.getUploadsByPageIdentifier(nextPageToken, new YoutubeApiListener()
							{
								public void onReceive(String nextToken, ArrayList<YoutubeVideo> videos)
								{
									// The field keeps every loaded video, so watchVideo's index
									// lookup still matches rows appended later.
									if (videos != null)
										VideoSectionFragment.this.videos.addAll(videos);
									nextPageToken = nextToken;

									Message msg = new Message();
									msg.obj = videos;
									handlerMoreVideos.sendMessage(msg);
								}

								// Errors post no message, so the adapter and the footer are left
								// unchanged.
								public void onError(Exception ex)
								{
								}
							});
						}
					}
				};
				loadMoreVideos.start();
			}
			else
				layoutSemInternet.setVisibility(View.VISIBLE);
		}
	}

}
