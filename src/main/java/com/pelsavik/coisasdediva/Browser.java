/*
 * Displays a web page passed in the "url" extra inside a WebView, with back, forward, reload and
 * share actions in the action bar. onCreate configures the view. onCreateOptionsMenu keeps the
 * back and forward items, loads the page when online and installs a WebViewClient whose callbacks
 * enable those items to match the history and record the page title. Each link tap checks
 * connectivity and toggles the no-internet layout, and sharing sends the recorded title with the
 * starting URL.
 */
package com.pelsavik.coisasdediva;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelsavik.coisasdediva.basicas.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

@SuppressLint("SetJavaScriptEnabled")
public class Browser extends Activity {
	private LinearLayout layoutSemInternet;
	private WebView wvContent;
	private MenuItem btnVoltar;
	private MenuItem btnAvancar;
	/**
	 * Updated on each page start and finish; null until the first callback sets it.
	 */
	private String pageTitle;
	/**
	 * The URL from the intent; navigation inside the page does not change it, since the client
	 * callbacks use their own url parameter.
	 */
	private String url;
	private static final String SCREEN_NAME = "Tela Browser";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        
        ActionBar actionBar = getActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_action_bar);
        
        Bundle bundle = getIntent().getExtras();
        url           = bundle.getString("url");
        
        layoutSemInternet = (LinearLayout) super.findViewById(R.id.layoutSemInternetBrowser);
        
        wvContent = (WebView) super.findViewById(R.id.wvContentBrowser);
        wvContent.setWebChromeClient(new WebChromeClient());
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLoadWithOverviewMode(true);
        wvContent.getSettings().setUseWideViewPort(true);
        wvContent.getSettings().setBuiltInZoomControls(true);
    }
	
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", SCREEN_NAME);
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_browser, menu);
		btnVoltar  = menu.findItem(R.id.btnBrowserVoltar);
		btnAvancar = menu.findItem(R.id.btnBrowserAvancar);
		
		boolean isConnected = Utils.isConnected(this);
        // Offline, no page is loaded and the no-internet layout covers the view.
        if (isConnected) {
        	wvContent.loadUrl(url);
        	layoutSemInternet.setVisibility(View.GONE);
        } else {
            layoutSemInternet.setVisibility(View.VISIBLE);
        }
        
        // Installed here rather than in onCreate because its callbacks use btnVoltar and
        // btnAvancar, which are assigned only above.
        wvContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Each link tap checks connectivity again: online it loads the link and hides the
            	// no-internet layout, offline it shows the layout.
            	boolean isConnected = Utils.isConnected(Browser.this);
                if (isConnected) {
                	view.loadUrl(url);
                	layoutSemInternet.setVisibility(View.GONE);
                } else {
                    layoutSemInternet.setVisibility(View.VISIBLE);
                }
            	
            	// Returning false leaves the navigation to the WebView itself.
            	return false;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageTitle = view.getTitle();
                
            	// Each arrow is enabled only when the history has an entry in that direction;
            	// after following one link, for example, back turns on and forward stays off.
            	if (wvContent.canGoBack()) {
            		btnVoltar.setEnabled(true);
            	}
            	else {
            		btnVoltar.setEnabled(false);
            	}
            	
            	if (wvContent.canGoForward()) {
            		btnAvancar.setEnabled(true);
            	}
            	else {
            		btnAvancar.setEnabled(false);
            	}
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                pageTitle = view.getTitle();
            }
        });
        
        // Before any page has loaded the history is empty, so both arrows start disabled.
        if (!wvContent.canGoBack()) {
        	btnVoltar.setEnabled(false);
        }
        
        if (!wvContent.canGoForward()) {
        	btnAvancar.setEnabled(false);
        }
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean somethingFound = true;
		
		switch (item.getItemId()) {
		case R.id.btnBrowserVoltar:
			btnPreviousTapped();
			break;
			
		case R.id.btnBrowserAvancar:
			btnNextTapped();
			break;
			
		case R.id.btnBrowserRefresh:
			btnReloadTapped();
			break;
		
		case R.id.btnBrowserShare:
			btnShareTapped();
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
	
	private void btnPreviousTapped() {
		// The history is checked again here, so a tap does nothing when there is no entry in that
		// direction.
		boolean canGoBack = wvContent.canGoBack();
		if (canGoBack) {
			wvContent.goBack();
		}
	}
	
	private void btnNextTapped() {
		boolean canGoForward = wvContent.canGoForward();
		if (canGoForward) {
			wvContent.goForward();
		}
	}
	
	private void btnReloadTapped() {
		wvContent.reload();
	}
	
	private void btnShareTapped() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// For page title T and start URL U the text is "T\nU"; a null title is written as "null"
		// by string concatenation.
		String shareBody = pageTitle+"\n"+url;
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, pageTitle);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Onde você deseja compartilhar?"));
	}
}
