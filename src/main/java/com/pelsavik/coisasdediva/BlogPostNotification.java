/*
 * Shows one blog post opened from a notification, fetched by the id in the launching intent's
 * "blogPostId" extra. onCreate sets up the WebView. onCreateOptionsMenu keeps the favorite menu
 * item and then starts a worker thread that fetches the post; the worker stores it in blogPost and
 * signals handlerPostLoaded, which renders it on the UI thread through loadPost. Rendering fills
 * an HTML template from assets, marks the post as read, pushes a view event to Tag Manager and
 * sets the favorite icon. Favorite and share taps use the loaded post, and links inside the post
 * open in the in-app Browser activity.
 */
package com.pelsavik.coisasdediva;

import android.annotation.SuppressLint;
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
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class BlogPostNotification extends Activity {
	private LinearLayout layoutSemInternet;
	/**
	 * Id from the intent, used for the fetch, the read mark and the favorite lookup and removal.
	 */
	private int blogPostId;
	private WebView wvContent;
	/**
	 * Written by the fetch thread and read on the UI thread; it stays null until the fetch returns
	 * a post, and the handlers check for null before using it.
	 */
	private BlogPost blogPost;
	/**
	 * Assigned in onCreateOptionsMenu; loadPost and the favorite tap both change its icon.
	 */
	private MenuItem btnFavoritar;
	private Database database;
	private static final String SCREEN_NAME = "Tela Post Notificação";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_post);
        
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_action_bar);
        
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, so a missing extra fetches id 0.
        blogPostId    = bundle.getInt("blogPostId");
        database      = Database.getInstance(getApplicationContext());
        
        layoutSemInternet = (LinearLayout) super.findViewById(R.id.layoutSemInternetBlogPost);
        
        wvContent = (WebView) super.findViewById(R.id.wvContentBlogPost);
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLoadWithOverviewMode(true);
        wvContent.getSettings().setUseWideViewPort(true);
        wvContent.getSettings().setBuiltInZoomControls(false);
        // Every link tapped in the rendered post is handed to the Browser activity; returning true
        // keeps this WebView on the post.
        wvContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	openBrowser(url);
            	return true;
            }
        });
    }
	
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", SCREEN_NAME);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_postagem_notificacao, menu);
		btnFavoritar = menu.findItem(R.id.btnBlogPostNotificacaoFavoritar);
		// The fetch starts only after btnFavoritar is assigned, because loadPost sets its icon
		// once the post arrives; a fetch runs each time the options menu is created.
		sendRequestPost();
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean somethingFound = true;
		
		switch (item.getItemId()) {
		case R.id.btnBlogPostNotificacaoFavoritar:
			btnFavoritarDidTap();
			break;
		
		case R.id.btnBlogPostNotificacaoShare:
			btnShareDidTap();
			break;
			
		case android.R.id.home:
			this.finish();
			break;
		
		default:
			somethingFound = super.onOptionsItemSelected(item);
			break;
		}
		
		return somethingFound;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handlerPostLoaded = new Handler(){
		public void handleMessage(Message msg) {
			if (blogPost != null) {
				loadPost();
			}
		};
	};
	
	private void openBrowser(String url) {
		Intent iBrowser = new Intent(this, Browser.class);
		iBrowser.putExtra("url", url);
		startActivity(iBrowser);
	}
	
	/**
	 * Offline it only shows the no-internet layout and skips rendering, the read mark and the
	 * event; online it builds the page and updates the favorite icon.
	 */
	private void loadPost() {
		boolean isConnected = Utils.isConnected(this);
        if (isConnected) {
        	layoutSemInternet.setVisibility(View.GONE);
        	
        	String content = "";
        	
	        // Open format string
	        try {
				InputStream stream = getAssets().open("post_format.html");
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Reads the template line by line, adding back the newline that readLine strips.
				while ((line = reader.readLine()) != null) {
				    sb.append(line).append("\n");
				}
				
				content = sb.toString();
				
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // Load post data
	        String titulo         = blogPost.getTitle();
	        String data           = blogPost.getFormatPublishDate();
	        String conteudo       = blogPost.getContent();
	        String linkOriginal   = blogPost.getLink();
	        // For writer W this gives "Por W -"; a null or empty writer blanks it below so the
	        // template shows no author.
	        String textoAuthor    = "Por "+blogPost.getWriter()+" -";
	        String textoTodosPosts = "Ver Post Original";
	        
	        if (blogPost.getWriter() == null || blogPost.getWriter().equals("")) {
	        	textoAuthor = "";
	        }
	        
	        // The template's format specifiers are filled in this order: title, author text, date,
	        // content, original link and link label; changing the order on either side puts fields
	        // in the wrong place.
	        content = String.format(content, titulo, textoAuthor,
	        		                          data,
	        		                          conteudo,
	        		                          linkOriginal, 
	        		                          textoTodosPosts);
	        
	        // Load in web view
	        wvContent.loadDataWithBaseURL(null, content, null, "text/html; charset=UTF-8", null);
	        
	        // Add read post to database
			database.addReadPostByIdentifier(blogPostId);
			
			//Send event to Google Analytics
			TagManager tagManager = TagManager.getInstance(this);
			DataLayer data_layer = tagManager.getDataLayer();
			// The label joins title and formatted date as "T (D)", the same form the share event
			// uses.
			data_layer.push(DataLayer.mapOf("event", "viewPost",
					                        "postLabel", blogPost.getTitle()+" ("+blogPost.getFormatPublishDate()+")",
					                        "screenname", SCREEN_NAME));
			
			if (database.isFavoriteByPostIdentifier(blogPost.getId())) {
				btnFavoritar.setIcon(R.drawable.favorito_ativado);
			}
			else {
				btnFavoritar.setIcon(R.drawable.favorito_desativado);
			}
        } 
        else {
            layoutSemInternet.setVisibility(View.VISIBLE);
        }
	}
	
	private void sendRequestPost() {
		// The network call runs on a new thread each time; the message is sent even when the
		// result is null, and handleMessage then ignores it.
		new Thread() {
			public void run() {
				blogPost = WSRequest.GetBlogPostById(blogPostId);
				handlerPostLoaded.sendEmptyMessage(0);
			};
		}.start();
	}
	
	/**
	 * The icon flips before the database write. Adding a favorite stores the whole post object, so
	 * it is done only once blogPost has loaded.
	 */
	private void btnFavoritarDidTap() {
		if (database.isFavoriteByPostIdentifier(blogPostId)) {
			btnFavoritar.setIcon(R.drawable.favorito_desativado);
			database.deleteFavoritePostById(blogPostId);
		}
		else if (blogPost != null) {
			btnFavoritar.setIcon(R.drawable.favorito_ativado);
			database.insertFavoritePost(blogPost);
		}
	}
	
	private void btnShareDidTap() {
		// Nothing is shared until the post has loaded.
		if (blogPost == null) {
			return;
		}
		// Text for every share target but the one package handled separately in the dialog.
		final String shareBody = "Coisas de Diva - "+blogPost.getTitle()+"\n"+blogPost.getLink();
		
		final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		// Lists each activity that accepts plain-text ACTION_SEND; showing them through
		// ShareIntentListAdapter instead of the system chooser lets the tap handler set different
		// extras per target.
		final List<ResolveInfo> shareTargets = getPackageManager().queryIntentActivities(sendIntent, 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Onde você deseja compartilhar?");
		
		final ShareIntentListAdapter adapter = new ShareIntentListAdapter(this, shareTargets);
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				ResolveInfo info = adapter.getItem(item);
				ActivityInfo activity =  info.activityInfo;
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				
				// Each other target gets an explicit component plus subject and title-and-link
				// text; the named package is addressed by package only and gets just the link as
				// text.
				if (!activity.applicationInfo.packageName.equals("com.facebook.katana")) {
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					sendIntent.setComponent(name);
					
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Coisas de Diva - "+blogPost.getTitle());
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				}
				else {
					sendIntent.setPackage("com.facebook.katana");
					sendIntent.putExtra(Intent.EXTRA_TEXT, blogPost.getLink());
				}
				
				startActivity(sendIntent);
				// The share event is pushed right after the target is launched, whether or not the
				// user finishes sharing there.
				countCompartilhamentos();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Pushes a share event with the same title-and-date label as the view event; it is called only
	 * from the share dialog, which opens only after blogPost has loaded.
	 */
	private void countCompartilhamentos() {
		// Count at Google Analytics
		TagManager tagManager = TagManager.getInstance(this);
		DataLayer data_layer = tagManager.getDataLayer();
		data_layer.push(DataLayer.mapOf("event", "compartilhar_android",
				                        "postLabel", blogPost.getTitle()+" ("+blogPost.getFormatPublishDate()+")",
				                        "screenname", SCREEN_NAME));
	}
}
