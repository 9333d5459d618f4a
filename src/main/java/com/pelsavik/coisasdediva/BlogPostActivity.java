/*
 * Shows one blog post at a time in a WebView, taken from a list picked by the "origem" extra.
 * Value 1 uses the shared list in BlogApplication, which is paged and can grow. Value 0 uses the
 * favorites read from the database, a fixed list. Action bar items step backward and forward,
 * toggle the favorite and share. Near the end of an incomplete paged list, a worker thread fetches
 * the next page of 10 and appends it to the same list, and a main-thread Handler then reloads the
 * post if the user was waiting on the last one. Each shown post is filled into an HTML asset
 * template, marked as read and pushed as an event to the Tag Manager data layer.
 */
package com.pelsavik.coisasdediva;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelsavik.coisasdediva.adapters.ShareIntentListAdapter;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.database.Database;
import com.pelsavik.coisasdediva.ws.WSRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BlogPostActivity extends Activity {

	private final static String SCREEN_NAME = "Tela Postagem";
	
	private BlogApplication application;
	private Database database;
	private MenuItem btnPrevious, btnNext, btnFavoritar;
	
	/**
	 * currentIndexPost is the position in blogPosts, pageIndex is the next page number to request,
	 * and origem selects the list source.
	 */
	private int currentIndexPost, pageIndex, origem;
	/**
	 * finishPosts means no further page exists, lastPost means the user is on the last loaded post
	 * waiting for more, and loadingMorePosts keeps a second fetch from starting while one is
	 * running.
	 */
	private boolean finishPosts, lastPost, loadingMorePosts;
	/**
	 * For origem 1 this is the same list object as application.inicioBlogPost, so pages appended
	 * here also show up there.
	 */
	private ArrayList<BlogPost> blogPosts;
	private BlogPost currentPost;
	
	private LinearLayout layoutSemInternet;
	private WebView wvContent;
	
	private DataLayer dataLayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.blog_post);
		
		application = (BlogApplication) super.getApplication();
		dataLayer = TagManager.getInstance(this).getDataLayer();
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.icon_action_bar);
		
		Bundle bundle = super.getIntent().getExtras();
		
		origem =  bundle.getInt("origem");
		
		database = Database.getInstance(getApplicationContext());
		
		if (origem == 1) {
			blogPosts = application.inicioBlogPost;
			// The shared list is gone when the process was restarted with this screen on top; it
			// closes back to the posts tab, which loads the list again.
			if (blogPosts == null) {
				finish();
				return;
			}
		}
		else if (origem == 0) {
			blogPosts = database.getAllFavoritePost();
		}
		
		// currentPost must be set here, because loadPost and onCreateOptionsMenu both read it.
		setCurrentIndexPost(bundle.getInt("currentIndexPost"));
		// Assumes pages of 10. For example, 20 loaded posts give 20/10+1 = 3, so the next request
		// asks for page 3.
		pageIndex = (blogPosts.size()/10)+1;
		
		layoutSemInternet = (LinearLayout) super.findViewById(R.id.layoutSemInternetBlogPost);
		wvContent = (WebView) super.findViewById(R.id.wvContentBlogPost);
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setLoadWithOverviewMode(true);
		wvContent.getSettings().setUseWideViewPort(true);
		wvContent.getSettings().setBuiltInZoomControls(false);
		wvContent.setWebViewClient(new WebViewClient() {
			// Links tapped inside the post open in the app's Browser activity. Returning true
			// keeps this WebView on the post.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openBrowser(url);
				return true;
			};
		});
		loadPost();
		
		lastPost = false;
		// When the opened post is the last one loaded, this flag makes the Handler reload it once
		// the next page arrives.
		if (currentIndexPost == (blogPosts.size() - 1)) {
			lastPost = true;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Tracker
		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.set("&cd", SCREEN_NAME);
		tracker.send(MapBuilder.createAppView().build());
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_blog_post, menu);
		
		btnPrevious = menu.findItem(R.id.btnBlogPostAnterior);
		btnNext = menu.findItem(R.id.btnBlogPostProximo);
		btnFavoritar = menu.findItem(R.id.btnBlogPostFavoritar);
		
		if (database.isFavoriteByPostIdentifier(currentPost.getId())) {
			btnFavoritar.setIcon(R.drawable.favorito_ativado);
		} else {
			btnFavoritar.setIcon(R.drawable.favorito_desativado);
		}
				
		// This only disables the button; btnNextDidTap enables it again when leaving index 0.
		if (currentIndexPost == 0) {
			btnPrevious.setIcon(R.drawable.btn_blog_post_anterior);
			btnPrevious.setEnabled(false);
		}
		
		// Favorites are a fixed list. The shared list counts as complete when its count is not a
		// multiple of 10, since a short page is the last one.
		if (origem == 0) {
			finishPosts = true;
		} else {
			if (blogPosts.size() % 10 != 0) {
				finishPosts = true;
			}
		}
		
		// Next is disabled only on the last post of a complete list. On an incomplete list it
		// stays enabled, because more posts may still arrive.
		if ((blogPosts.size()-1) == currentIndexPost && finishPosts) {
			btnNext.setIcon(R.drawable.btn_blog_post_proximo);
			btnNext.setEnabled(false);
		}
		// Fetches the next page of a list not yet complete when the opened post is within the last
		// three, e.g. index 7 or later in a list of 10.
		if (!finishPosts && currentIndexPost >= blogPosts.size() -3) {
			sendRequestMorePosts();
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void setCurrentIndexPost(int currentIndexPost) {
		
		this.currentIndexPost = currentIndexPost;
		// An index outside the list leaves currentPost unchanged.
		if (blogPosts != null && blogPosts.size() > this.currentIndexPost) {
			currentPost = blogPosts.get(currentIndexPost);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home: finish(); break;
		case R.id.btnBlogPostAnterior : btnPreviousDidTap(); break;
		case R.id.btnBlogPostProximo : btnNextDidTap(); break;
		case R.id.btnBlogPostFavoritar : btnFavoritarDidTap(); break;
		case R.id.btnBlogPostShare : btnShareDidTap(); break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void openBrowser(String url) {
		Intent i = new Intent(this, Browser.class);
		i.putExtra("url", url);
		startActivity(i);
	}
	
	private void loadPost() {
		boolean isConnected = Utils.isConnected(this);
		if (isConnected) {
			layoutSemInternet.setVisibility(View.GONE);
			
			String htmlContent = "";
			
			try {
				// The template is read again on every load. If reading fails, htmlContent stays
				// empty, so the formatted page is empty too.
				InputStream input = getAssets().open("post_format.html");
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				StringBuilder sb = new StringBuilder();   
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				
				htmlContent = sb.toString();
				reader.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String title = currentPost.getTitle();
			String publishDate = currentPost.getFormatPublishDate();
			String content = currentPost.getContent();
			String link = currentPost.getLink();
			String writer = currentPost.getWriter();
			if (writer == null || writer.equals("")) {
				writer = "";
			} else {
				writer = "Por " + writer + " -";
			}
			
			// The template's format specifiers take these six arguments in this order: title,
			// writer line, date, content, link and link text. Any literal % in the template has to
			// be written as %%.
			htmlContent = String.format(htmlContent, title, writer, publishDate, content, link, "Ver Post Original");
			wvContent.loadDataWithBaseURL(null, htmlContent, null, "text/html; charset=UTF-8", null);
			// The post is marked read each time it is shown, including reloads of the same post.
			database.addReadPostByIdentifier(currentPost.getId());
			
			dataLayer.push(DataLayer.mapOf("event", "viewPost", 
					"postLabel", this.currentPost.getTitle() + " (" + this.currentPost.getFormatPublishDate() + ")",
					"screenname", SCREEN_NAME));
		} else {
			// Offline, only the overlay is shown; the WebView keeps its previous content and the
			// post is not marked read.
			layoutSemInternet.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Favorites (origem 0) never fetch more posts.
	 */
	private void sendRequestMorePosts(){
		if (origem == 1) {
			sendRequestMoreFromMeusPosts();
		} 
		
	}
	
	private void sendRequestMoreFromMeusPosts() {
		// Callers run on the UI thread, and the Handler clears this flag on the UI thread, so only
		// one fetch runs at a time.
		if (!loadingMorePosts) {
			loadingMorePosts = true;
			
			new Thread(){
				@Override
				public void run() {
					ArrayList<BlogPost> morePosts = WSRequest.GetBlogPostsByPageIndex(pageIndex);
					// A page shorter than 10 marks the list complete. For example, 4 returned
					// posts are appended and no further pages are requested.
					if (morePosts.size() < 10) {
						finishPosts = true;
					}
					blogPosts.addAll(morePosts);
					pageIndex++;
					
					// The message moves control back to the main thread, where the Handler may
					// touch the views.
					handlerMorePostsLoaded.sendEmptyMessage(0);
				};
			}.start();
			
		}
	}
	  
	/**
	 * The field is initialised when the activity is constructed, so this Handler uses the main
	 * thread's looper.
	 */
	private Handler handlerMorePostsLoaded = new Handler() {	
		
		@Override
		public void handleMessage(Message msg) {
			// Only the current post is reloaded here; the buttons are not updated.
			if (lastPost) {
				loadPost();
				lastPost = false;
			}
			loadingMorePosts = false;
		}
	};
	
	private void btnPreviousDidTap() {
		// A tap at index 0 is ignored.
		if ((currentIndexPost-1) >= 0) {
			setCurrentIndexPost((currentIndexPost-1));
			loadPost();
			if (currentIndexPost == 0) {
				btnPrevious.setIcon(R.drawable.btn_blog_post_anterior);
				btnPrevious.setEnabled(false);
			} else {
				btnPrevious.setIcon(R.drawable.btn_blog_post_anterior);
				btnPrevious.setEnabled(true);
			}
			
			// Index size-2 on a complete list means the user just left the last post, so next
			// becomes usable again.
			if (finishPosts && currentIndexPost == (blogPosts.size()-2)) {
				btnNext.setIcon(R.drawable.btn_blog_post_proximo);
				btnNext.setEnabled(true);
			}
			
			if (database.isFavoriteByPostIdentifier(currentPost.getId())) {
				btnFavoritar.setIcon(R.drawable.favorito_ativado);
			} else {
				btnFavoritar.setIcon(R.drawable.favorito_desativado);
			}
		}
	}
	
	
	private void btnNextDidTap() {
		// Leaving index 0 makes previous usable again.
		if (currentIndexPost == 0) {
			btnPrevious.setIcon(R.drawable.btn_blog_post_anterior);
			btnPrevious.setEnabled(true);
		} 
		if ((currentIndexPost+1) < blogPosts.size()) {
			setCurrentIndexPost((currentIndexPost+1));
			
			loadPost();
			btnNext.setIcon(R.drawable.btn_blog_post_proximo);
			if (finishPosts && currentIndexPost == (blogPosts.size()-1)) {
				btnNext.setEnabled(false);
			} else {
				
				btnNext.setIcon(R.drawable.btn_blog_post_proximo);
				btnNext.setEnabled(true);
				// Within the last three posts of an incomplete list the next page is fetched, for
				// example at index 17 of 20. At index 19 lastPost is also set so the arriving page
				// reloads the view.
				if (!finishPosts && currentIndexPost >= blogPosts.size() -3) {
					if (currentIndexPost == (blogPosts.size()-1)) {
						lastPost = true;
					}
					sendRequestMorePosts();
				}
			}
			
			if (database.isFavoriteByPostIdentifier(currentPost.getId())) {
				btnFavoritar.setIcon(R.drawable.favorito_ativado);
			} else {
				btnFavoritar.setIcon(R.drawable.favorito_desativado);
			}
		}
	}
	
	private void btnFavoritarDidTap() {
		// The favorite state is read from the database on each tap. The icon changes before the
		// insert or delete.
		if (database.isFavoriteByPostIdentifier(currentPost.getId())) {
			btnFavoritar.setIcon(R.drawable.favorito_desativado);
			
			database.deleteFavoritePostById(currentPost.getId());
		} else {
			btnFavoritar.setIcon(R.drawable.favorito_ativado);
			
			database.insertFavoritePost(currentPost);
		}
	}
	
	private void btnShareDidTap() {
		final String shareBody = "Coisas de Diva - " + currentPost.getTitle() + "\n" + currentPost.getLink();
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// Lists every activity that handles a plain-text ACTION_SEND and shows them through a
		// custom adapter instead of the system chooser.
		final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sendIntent, 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Onde você deseja compartilhar?");
		final ShareIntentListAdapter adapter = new ShareIntentListAdapter(this, activities);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = adapter.getItem(which);
				ActivityInfo activity = info.activityInfo;
				
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				
				// Every app except the Facebook package is addressed by the exact chosen activity
				// and gets a subject plus the title-and-link text. Facebook is addressed by
				// package and receives only the link.
				if (!activity.applicationInfo.packageName.equals("com.facebook.katana")) {
					
				    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				    i.setComponent(name);

				    i.putExtra(Intent.EXTRA_SUBJECT, "Coisas de Diva - " + currentPost.getTitle());
				    i.putExtra(Intent.EXTRA_TEXT, shareBody);
				    
				} else {
					i.setPackage("com.facebook.katana");
					i.putExtra(Intent.EXTRA_TEXT, currentPost.getLink());
				}
				
				startActivity(i);
				
				// The share event is pushed once the target activity has been started, whether or
				// not the user finishes the share.
				countCompartilhamentos();
			}
		});
		builder.create().show();
	}
	
	private void countCompartilhamentos() {
		dataLayer.push(DataLayer.mapOf("event", "compartilhar_android", 
				"postLabel", this.currentPost.getTitle() + " (" + this.currentPost.getFormatPublishDate() + ")",
				"screenname", SCREEN_NAME));
	}
	
}
