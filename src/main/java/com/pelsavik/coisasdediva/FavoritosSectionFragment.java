/*
 * Lists the posts saved as favorites in the local database, with a title search in the action bar.
 * onResume starts a worker thread when the favorites tab is selected; it reads all favorites into
 * blogPosts and signals a Handler, which refills the adapter on the UI thread from either the full
 * list or the search result and toggles the loading and empty-state views. Search text changes
 * query favorites by title and reuse the same handler, and expanding or collapsing the search item
 * switches which list is shown. Tapping a row opens BlogPostActivity at that post's index in the
 * full list.
 */
package com.pelsavik.coisasdediva;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.pelsavik.coisasdediva.adapters.FavoritosAdapter;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.database.Database;

import java.util.ArrayList;

public class FavoritosSectionFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    private LinearLayout layoutSemInternet;
    private FrameLayout layoutSemCherry;
	private ListView lvFavoritos;
	/**
	 * Full favorites list, replaced by each background load; the empty-state view and gotoBlogPost
	 * use it even while searching.
	 */
	private ArrayList<BlogPost> blogPosts;
	/**
	 * Latest title search result, shown only while isSearching is true.
	 */
	private ArrayList<BlogPost> searchResult;
	private FavoritosAdapter favoritosAdapter;
	private ProgressBar pbLoading;
	private Database database;
	private Activity currentActivity;
	/**
	 * Set when the search item expands and cleared when it collapses; it chooses which list the
	 * handler shows.
	 */
	private boolean isSearching;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favoritos_section, container, false);
        
        //Initialize
        currentActivity = super.getActivity();
        database        = Database.getInstance(currentActivity.getApplicationContext());
        setHasOptionsMenu(true);
        
        //Loading Progress Bar
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoadingMeusCherries);
        pbLoading.setVisibility(View.VISIBLE);
        
        //Layout Sem Internet
        layoutSemInternet = (LinearLayout) rootView.findViewById(R.id.layoutSemInternetMeusCherries);
        
        //Layout Sem Cherry
        layoutSemCherry = (FrameLayout) rootView.findViewById(R.id.layoutSemCherryMeusCherries);
        
        //ListView
        lvFavoritos   = (ListView) rootView.findViewById(R.id.lvMeusCherries);
        blogPosts     = new ArrayList<BlogPost>();
        favoritosAdapter = new FavoritosAdapter(currentActivity, blogPosts);
        lvFavoritos.setAdapter(favoritosAdapter);
        lvFavoritos.setClickable(true);
        lvFavoritos.setOnItemClickListener(onItemListClickListener);
        
        isSearching = false;
        // The list stays hidden until the first handler run, which shows it and hides the progress
        // bar.
        lvFavoritos.setVisibility(View.GONE);
        
        return rootView;
    }
	
	@Override
	public void onResume() {
		ActionBar actionBar = currentActivity.getActionBar();
		// Loads only while the favorites tab is selected, so resuming with another tab shown
		// skips the database read.
		if (actionBar.getSelectedNavigationIndex() == MainActivity.TAB_INDEX_FAVORITOS) {
			loadFavoritosInBackground();
		}
		
		super.onResume();
	}
	
	public void loadFavoritosInBackground() {
		// Each call starts a new thread; its results reach the views only through handler messages
		// or runOnUiThread.
		new Thread() { public void run() { loadingBlogPosts(); } }.start();
	}
	
	private AdapterView.OnItemClickListener onItemListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int currentIndexPost, long id) {
			gotoBlogPost(currentIndexPost);
		}
	};
	
	private void gotoBlogPost(int currentIndexPost) {
		Intent iBlogPostActivity = new Intent(currentActivity.getApplicationContext(), BlogPostActivity.class);
		// During a search the position is in the filtered results; the reader takes the index in
		// the full list.
		int postId = favoritosAdapter.getItem(currentIndexPost).getId();
		// If a search shows post id 7 at position 0 and that post sits at index 3 of blogPosts,
		// index 3 is sent; if no id matches, the tapped position is sent unchanged.
		for (int i = 0; i < blogPosts.size(); i++) {
			if (blogPosts.get(i).getId() == postId) currentIndexPost = i;
		}
		iBlogPostActivity.putExtra("currentIndexPost", currentIndexPost);
		iBlogPostActivity.putExtra("origem", 0);
		startActivity(iBlogPostActivity);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (!isSearching) {
				reloadListAdapter(blogPosts);
			}
			else {
				reloadListAdapter(searchResult);
			}
			favoritosAdapter.notifyDataSetChanged();
			lvFavoritos.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.GONE);
			
			// The empty state depends on the full list, so while favorites exist a search with no
			// matches shows an empty list rather than the empty-state view.
			if (blogPosts.size() == 0) {
                layoutSemCherry.setVisibility(View.VISIBLE);
            }
            else {
            	layoutSemCherry.setVisibility(View.GONE);
            }
		};
	};
	
	private void reloadListAdapter(ArrayList<BlogPost> arrayList) {
		// Clearing first keeps repeated messages from duplicating rows; a null list leaves the
		// adapter empty.
		favoritosAdapter.clear();
		
		if (arrayList != null) {
			for (int i = 0; i < arrayList.size(); i++) {
				favoritosAdapter.add(arrayList.get(i));
			}
		}
	}
	
	private void loadingBlogPosts() {
		try {
			boolean isConnected = Utils.isConnected(currentActivity);
			// This runs on a worker thread, so the views are changed on the UI thread.
			if (isConnected) {
				currentActivity.runOnUiThread(new Runnable() { public void run() { layoutSemInternet.setVisibility(View.GONE); } });
				
				// The fresh list replaces the field; when the read returns null no message is sent
				// and the loading indicator stays visible.
				blogPosts = database.getAllFavoritePost();
				
				if (blogPosts != null) {
					handler.sendEmptyMessage(0);
				}
			} else {
				currentActivity.runOnUiThread(new Runnable() { public void run() {
					layoutSemInternet.setVisibility(View.VISIBLE);
					pbLoading.setVisibility(View.GONE);
				} });
			}
		} catch (Exception e) {
			// Any exception still sends a message, so the handler redraws from whatever lists it
			// holds and hides the loading indicator.
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String searchText) {
		// Runs on the UI thread for every text change, querying the database directly and
		// redrawing through the handler.
		searchResult = database.getAllFavoritePostByTitle(searchText);
		handler.sendEmptyMessage(0);
		
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only prints the query; returning true consumes the event, since results
		// already follow each text change.
		System.out.println(query);
		return true;
	}
	
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing returns to the full list; expanding only sets the flag, and the first text
		// change fills searchResult.
		isSearching = false;
		handler.sendEmptyMessage(0);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		isSearching = true;
		return true;
	}
}
