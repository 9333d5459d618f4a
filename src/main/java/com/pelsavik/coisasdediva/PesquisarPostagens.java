/*
 * Searches blog posts through the web service and shows them in a paged list. Submitting a new
 * query resets the page state and loads page 1 on a worker thread, after which handler fills the
 * adapter. When the scroll listener reaches the end of the list, onListFinish fetches the next
 * page on another thread. It appends that page to searchResult under the activity lock and hands
 * it to handlerMorePosts, which adds it to the adapter. A page of fewer than 10 posts ends paging
 * for that query, and tapping a row opens the post by its id.
 */
package com.pelsavik.coisasdediva;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.pelsavik.coisasdediva.adapters.PesquisarPostagensAdapter;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.ws.WSRequest;

import java.util.ArrayList;

public class PesquisarPostagens extends Activity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

	private ListView lvPostagens;
	private ArrayList<BlogPost> searchResult;
	private PesquisarPostagensAdapter postagemAdapter;
	private EndlessScrollListener endlessScrollListener;
	
	private ProgressBar pbLoading;
	private ProgressBar pbLoadingMorePosts;
	
	private LinearLayout layoutSemInternet;
	
	/**
	 * Next page to request; set to 1 for each new query and increased after each page received.
	 */
	private int pageIndex;
	/**
	 * Set once a short page arrives; onListFinish then requests nothing more for the current
	 * query.
	 */
	private boolean finishPosts;
	/**
	 * Query of the current results; resubmitting the same query is ignored.
	 */
	private String currentSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pesquisar_postagens);
		
		lvPostagens = (ListView) super.findViewById(R.id.lvPesquisarPostagens);
		lvPostagens.setVisibility(View.GONE);
		// finish is overridden so that reaching the end of the list loads the next page through
		// onListFinish.
		endlessScrollListener = new EndlessScrollListener(2) {
			
			@Override
			public void finish() {
				onListFinish();
			}
			
		};
		lvPostagens.setOnScrollListener(endlessScrollListener);
		
		pbLoading = (ProgressBar) super.findViewById(R.id.pbLoadingPesquisarPostagens);
		pbLoading.setVisibility(View.GONE);
		
        layoutSemInternet = (LinearLayout) super.findViewById(R.id.layoutSemInternetPesquisarPostagens);
        layoutSemInternet.setVisibility(View.GONE);
        
        // Footer spinner shown while more pages may come; it is hidden once a short page ends
        // paging.
        pbLoadingMorePosts = new ProgressBar(this);
        lvPostagens.addFooterView(pbLoadingMorePosts);
		
		searchResult = new ArrayList<BlogPost>();
		
		pageIndex = 1;
		finishPosts = false;
		
		postagemAdapter = new PesquisarPostagensAdapter(this, searchResult);
		lvPostagens.setAdapter(postagemAdapter);
		lvPostagens.setClickable(true);
		lvPostagens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				gotoBlogPost(position - 1);
			}
		});
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.icon_action_bar);
		
	}
	
	public boolean onCreateOptionsMenu (Menu menu){
		getMenuInflater().inflate(R.menu.menu_pesquisar_postagens, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.btnPesquisarPostagens);
		searchMenuItem.setOnActionExpandListener(this);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(this);
		// The search view opens expanded with its hint, so the user can type at once.
		searchView.setIconified(false);
		searchView.setQueryHint("Pesquise por um post");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	 
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Returning false keeps the search view from collapsing.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searching happens only on submit; text changes are consumed without action.
		return true;
	}

	@Override
	public synchronized boolean onQueryTextSubmit(String query) {
		
		if(!TextUtils.equals(query, this.currentSearch)){
			
			this.pbLoading.setVisibility(View.VISIBLE);
			this.lvPostagens.setVisibility(View.GONE);
			
			this.searchResult = new ArrayList<BlogPost>();
			this.currentSearch = query;
			this.pageIndex = 1;
			this.finishPosts = false;
			this.endlessScrollListener.setPreviousTotal(0);
			// A page of the previous query that arrived but is not yet shown is dropped.
			this.handlerMorePosts.removeCallbacksAndMessages(null);
			
			new Thread() {

				public void run() {
					PesquisarPostagens.this.loadingBlogPostBySearchText();
				}
			}.start();
		}
		
		return true;
	}
	
	private void gotoBlogPost(int index) {
		BlogPost currentPost = searchResult.get(index);
		
		final Intent intent = new Intent(this, BlogPostNotification.class);
		intent.putExtra("blogPostId", currentPost.getId());
		startActivity(intent);
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			postagemAdapter.clear();

			if (searchResult != null) {
				for (int i = 0; i < searchResult.size(); i++) {
					postagemAdapter.add(searchResult.get(i));
				}
			}

			postagemAdapter.notifyDataSetChanged();
			lvPostagens.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			lvPostagens.setSelection(0);
		}

	};
	
	private void loadingBlogPostBySearchText(){
		try {
			boolean connected = Utils.isConnected(this);
			// This runs on a worker thread, so the views are changed on the UI thread.
			if(connected){
				
				runOnUiThread(new Runnable() { public void run() { layoutSemInternet.setVisibility(View.GONE); } });
				searchResult = WSRequest.GetBlogPostsBySearch(currentSearch, pageIndex);
				
				if(searchResult != null){
					handler.sendEmptyMessage(0);
					// After page 1, pageIndex is 2, which is the page onListFinish asks for next.
					pageIndex++;
				}
				
			} else {
				runOnUiThread(new Runnable() { public void run() {
					layoutSemInternet.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
				} });
			}
		} catch (Exception e) {
			// On any exception the handler still runs, hiding the spinner and showing whatever
			// searchResult holds at that point.
			handler.sendEmptyMessage(0);
		}
	}
	
	private void onListFinish(){
		if(!finishPosts){
			boolean connected = Utils.isConnected(this);
			
			if(connected){
				layoutSemInternet.setVisibility(View.GONE);
				
				new Thread() {
					
					// The results and query of the search whose end was reached; a new search
					// replaces both while this page loads.
					final ArrayList<BlogPost> results = searchResult;
					final String search = currentSearch;

					public void run() {
						
						// An empty first page means no further page is requested.
						if (results.size() > 0) {
							
							ArrayList<BlogPost> novosPosts = WSRequest.GetBlogPostsBySearch(
									search,
									pageIndex);

							synchronized (PesquisarPostagens.this) {
								// A page of a replaced search is dropped.
								if (results != searchResult) {
									return;
								}

								if (novosPosts != null) {
									searchResult.addAll(novosPosts);
								}
								
								// Increased even when the call returned null, so that page number
								// is skipped rather than requested again.
								pageIndex++;

								Message msg = new Message();
								msg.obj = novosPosts;

								handlerMorePosts.sendMessage(msg);
							}
						}
					}
				}.start();
			} else {
				layoutSemInternet.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private Handler handlerMorePosts = new Handler() {

		public void handleMessage(Message msg) {
			
			@SuppressWarnings("unchecked")
			ArrayList<BlogPost> novosPosts = (ArrayList<BlogPost>) msg.obj;

			if (novosPosts != null) {
				// Fewer than 10 posts marks the last page. For example, 7 posts hide the footer
				// and stop further requests, while exactly 10 keep paging.
				if(novosPosts.size() < 10){
					pbLoadingMorePosts.setVisibility(View.GONE);
					finishPosts = true;
				}
				
				for (int i = 0; i < novosPosts.size(); i++) {
					postagemAdapter.add(novosPosts.get(i));
				}
			}

			postagemAdapter.notifyDataSetChanged();
		}

	};

}
