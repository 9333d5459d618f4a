/*
 * Hosts the app's five-section tab screen. An action bar in tab mode is kept in step with a
 * ViewPager whose adapter holds one fragment per section. Selecting a tab changes the title, the
 * tab icon and the options menu, and sends a screen view to Google Analytics. On creation it also
 * opens a Tag Manager container. When Google Play Services is usable, it gets a GCM registration
 * id, registering in the background when none is stored or the app version changed. The token
 * lives in the shared Database, and the app version it was stored under lives in the user_prefs
 * preferences.
 */
package com.pelsavik.coisasdediva;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;

import com.pelsavik.coisasdediva.database.Database;
import com.pelsavik.coisasdediva.ws.WSRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	
	/**
	 * Request code passed with the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Tab positions; they index both the action bar tabs and the pager pages, and every switch in
	 * this class is keyed on them.
	 */
	public static final int TAB_INDEX_POSTS = 0;
	public static final int TAB_INDEX_VIDEOS = 1;
	public static final int TAB_INDEX_FAVORITOS = 2;
	public static final int TAB_INDEX_SOBRE = 3;
	public static final int TAB_INDEX_AJUSTES = 4;
	
    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	
	private ViewPager mViewPager;

	/**
	 * Position of the last selected tab; onTabSelected writes it, and onResume and
	 * onCreateOptionsMenu read it.
	 */
	private int currentTabPosition;
	
	public Database database;
	
	private GoogleCloudMessaging gcm;
    /**
     * Registration id in use; getRegistrationId writes it on the UI thread and the registration
     * task writes it on a background thread.
     */
    private String regid;
	
    /**
     * True only from onCreate to the end of the first onResume, so that resume sends no screen
     * view of its own; the tab selected while the tabs are built already sends one from
     * onTabSelected.
     */
    private boolean init;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TagManager mTagManager = TagManager.getInstance(this);
		// The notifier callback is empty, so the opened container is not read anywhere in this
		// class.
		ContainerOpener.openContainer(
		    mTagManager,           // TagManager instance.
		    "GTM-XXXXXX",          // Container ID.
		    ContainerOpener.OpenType.PREFER_FRESH,  // Prefer non-default container, if one exists.
		    null,                  // Time to wait for saved container to load (ms).
		    new ContainerOpener.Notifier() {  // Called when container loads.
		        @Override
		        public void containerAvailable(Container container) {
		        }
		    });
		
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setIcon(R.drawable.icon_action_bar);
		
		database = Database.getInstance(getApplicationContext());
		
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// Swiping the pager selects the matching tab, which runs onTabSelected; that then sets the
		// pager to the page it is already on.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
			
		});

		// One tab per adapter page, with an empty title and the inactive icon. The first tab added
		// becomes the selected one, so onTabSelected already runs here for position 0.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			ActionBar.Tab tabTemp = actionBar.newTab();
			tabTemp.setText(mAppSectionsPagerAdapter.getPageTitle(i));
			tabTemp.setIcon(mAppSectionsPagerAdapter.getResIcon(i));
			tabTemp.setTabListener(this);
			actionBar.addTab(tabTemp);
		}
		
		// If Play Services is not usable, registration is skipped; checkPlayServices may already
		// have shown a dialog or finished the activity.
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(getApplicationContext());

            // An empty id means either no token is stored or it was stored under another app
            // version, so a new registration is requested.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            System.out.println("No valid Google Play Services APK found.");
        }
        
		init = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On later resumes the screen view for the tab that was showing is sent again, because a
		// plain resume selects no tab.
		if(!init){
			EasyTracker tracker = EasyTracker.getInstance(this);
			
			switch (currentTabPosition) {
			case TAB_INDEX_POSTS:
				tracker.set("&cd", "Tela Postagens");
				tracker.send(MapBuilder.createAppView().build());
				break;
			case TAB_INDEX_VIDEOS:
				tracker.set("&cd", "Tela Videos");
				tracker.send(MapBuilder.createAppView().build());
				break;
			case TAB_INDEX_FAVORITOS:
				tracker.set("&cd", "Tela Favoritos");
				tracker.send(MapBuilder.createAppView().build());
				break;
			case TAB_INDEX_SOBRE:
				tracker.set("&cd", "Tela Sobre");
				tracker.send(MapBuilder.createAppView().build());
				break;
			case TAB_INDEX_AJUSTES:
				tracker.set("&cd", "Tela Ajustes");
				tracker.send(MapBuilder.createAppView().build());
				break;
			default:
				break;
			}
		}
		
		// Checked on every resume, so the error dialog appears again if Play Services has become
		// unusable.
		checkPlayServices();
		
		init = false;
	}
	
	public void setActionBarTitle(String title){
		setTitle(title);
	}
	
	public String getActionBarTitle(){
		return getTitle().toString();
	}
	
	
	/**
	 * Returns the stored token only when the app version saved with it still matches; otherwise it
	 * returns an empty string to force registration. Example: saved version 3 with installed
	 * version 4 gives "".
	 */
	private String getRegistrationId(Context context) {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = database.getMostRecentToken();
        
        if (registrationId.isEmpty()) {
        	System.out.println("Registration not found.");
            
            return "";
        }

        // Check if app was updated; if so, clear the registration ID.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
        	System.out.println("App version changed.");
            return "";
        }
        return registrationId;
    }
	
	private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }
	
	/**
	 * Reads versionCode from the package manager; failing to find its own package is turned into a
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	 /**
	  * Runs in an AsyncTask because gcm.register blocks. On success the id is stored and then sent
	  * to the backend. An IOException skips both steps and only changes the message the task
	  * returns.
	  */
	 private void registerInBackground() {
	        new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";
	                try {
	                    // Created here if onCreate did not set it.
	                    if (gcm == null) {
	                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	                    }
	                    regid = gcm.register("YOUR_GCM_SENDER_ID");
	                    msg = "Device registered, registration ID=" + regid;
	                    
	                    // Persist the regID - no need to register again.
	                    storeRegistrationId(getApplicationContext(), regid);
	                    
	                    sendRegistrationIdToBackend();
	                } catch (IOException ex) {
	                    msg = "Error :" + ex.getMessage();
	                }
	                return msg;
	            }
	        }.execute(null, null, null);
	    }
	 
	 /**
	  * Saves the current app version to user_prefs and the token to the database;
	  * getRegistrationId later checks against both.
	  */
	 private void storeRegistrationId(Context context, String regId) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        int appVersion = getAppVersion(context);
	        System.out.println("Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("appVersion", appVersion);
	        // commit writes synchronously; this method is reached from the background task.
	        editor.commit();
	        
	        database.addDeviceToken(regId);
	    }
	 
	 /**
	  * Syncs with the web service according to the notifications preference, which defaults to
	  * off. When it is on, the newest token is inserted, and every older token is deleted remotely
	  * and then from the database. When it is off, the newest token is deleted remotely.
	  */
	 private void sendRegistrationIdToBackend() {
		 SharedPreferences notificationPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		 boolean notificationActive = notificationPrefs.getBoolean("notifications", false);
		 
		 String currentDeviceToken = database.getMostRecentToken();
		 
		 if(notificationActive){
		 
			 ArrayList<String> oldDeviceTokens = database.getOldTokens();
			 
			 WSRequest.InsertAndroidDeviceToken(currentDeviceToken);
			 
			 if(oldDeviceTokens.size() > 0){
				 for (String deviceTokenTemp : oldDeviceTokens) {
					 WSRequest.DeleteAndroidDeviceToken(deviceTokenTemp, getApplicationContext());
					 // Each local token is removed only after its remote delete call.
					 database.deleteDeviceToken(deviceTokenTemp);
				 }
				 return;
			 }
		 
		 }else{
			WSRequest.DeleteAndroidDeviceToken(currentDeviceToken, getApplicationContext());
		 }
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The menu depends on the tab, and the videos, sobre and ajustes tabs get no menu of their
		// own. For favoritos, the fragment becomes both the expand listener and the query listener
		// of the search view.
		switch (currentTabPosition) {
		case TAB_INDEX_POSTS:
			inflater.inflate(R.menu.menu_postagem, menu);
			break;
		case TAB_INDEX_FAVORITOS:
			inflater.inflate(R.menu.menu_favoritos, menu);
			
			MenuItem searchMenuItem = menu.findItem(R.id.btnPesquisarFavoritos);
			searchMenuItem.setOnActionExpandListener(mAppSectionsPagerAdapter.getFavoritosSectionFragment());
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setOnQueryTextListener(mAppSectionsPagerAdapter.getFavoritosSectionFragment());
			break;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Restores the inactive icon of the tab being left; onTabSelected sets the active variant.
		switch (tab.getPosition()) {
		case TAB_INDEX_POSTS:
			tab.setIcon(R.drawable.posts);
			break;
		case TAB_INDEX_VIDEOS:
			tab.setIcon(R.drawable.video);
			break;
		case TAB_INDEX_FAVORITOS:
			tab.setIcon(R.drawable.favoritos);
			break;
		case TAB_INDEX_SOBRE:
			tab.setIcon(R.drawable.sobre);
			break;
		case TAB_INDEX_AJUSTES:
			tab.setIcon(R.drawable.ajustes);
			break;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The pager moves first, then the position is stored, then the per-tab work runs.
		// invalidateOptionsMenu at the end rebuilds the menu from currentTabPosition, so the
		// position must be stored before it.
		mViewPager.setCurrentItem(tab.getPosition());
		currentTabPosition = tab.getPosition();
		
		EasyTracker tracker = EasyTracker.getInstance(this);

		switch (tab.getPosition()) {
		case TAB_INDEX_POSTS:
			// getItem returns the instance the adapter constructor kept, so calls act on the
			// fragment the pager shows.
			PostagemSectionFragment postagemSection = (PostagemSectionFragment) mAppSectionsPagerAdapter.getItem(TAB_INDEX_POSTS);
			if(postagemSection != null){
				postagemSection.refreshTitle();
			}else{
				// Fallback title if the posts fragment is missing.
				setTitle("Postagens");
			}
			
			tab.setIcon(R.drawable.posts_ativo);
			
			tracker.set("&cd", "Tela Postagens");
			tracker.send(MapBuilder.createAppView().build());
			
			break;
		case TAB_INDEX_VIDEOS:
			
			VideoSectionFragment videoSection = (VideoSectionFragment) mAppSectionsPagerAdapter.getItem(TAB_INDEX_VIDEOS);
			if(videoSection != null){
				// Videos are loaded again on every selection of this tab.
				videoSection.loadVideos();
			}
			
			setTitle("Vídeos");
			tab.setIcon(R.drawable.video_ativo);
			
			tracker.set("&cd", "Tela Videos");
			tracker.send(MapBuilder.createAppView().build());
			
			break;
		case TAB_INDEX_FAVORITOS:
			setTitle("Favoritos");
			
			FavoritosSectionFragment favoritosSection = (FavoritosSectionFragment) mAppSectionsPagerAdapter.getItem(TAB_INDEX_FAVORITOS);
			// Favourites are reloaded in the background on every selection of this tab.
			favoritosSection.loadFavoritosInBackground();
			
			tab.setIcon(R.drawable.favoritos_ativo);
			
			tracker.set("&cd", "Tela Favoritos");
			tracker.send(MapBuilder.createAppView().build());
			
			break;
		case TAB_INDEX_SOBRE:
			setTitle("Sobre");
			tab.setIcon(R.drawable.sobre_ativo);
			
			tracker.set("&cd", "Tela Sobre");
			tracker.send(MapBuilder.createAppView().build());
			
			break;
		case TAB_INDEX_AJUSTES:
			setTitle("Ajustes");
			tab.setIcon(R.drawable.ajustes_ativo);
			
			tracker.set("&cd", "Tela Ajustes");
			tracker.send(MapBuilder.createAppView().build());
			
			break;
		}
		
		invalidateOptionsMenu();
	}

	/**
	 * Reselecting a tab does nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * All five fragments are created once, or taken from those restored, and reused, so the
	 * activity can call into them through the getters. getItem returns null outside 0–4.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		
		private PostagemSectionFragment postagemSectionFragment;
		public PostagemSectionFragment getPostagemSectionFragment() {
			return postagemSectionFragment;
		}

		private VideoSectionFragment videoSectionFragment;
		public VideoSectionFragment getVideoSectionFragment() {
			return videoSectionFragment;
		}

		private FavoritosSectionFragment favoritosSectionFragment;
		public FavoritosSectionFragment getFavoritosSectionFragment() {
			return favoritosSectionFragment;
		}

		private SobreSectionFragment sobreSectionFragment;
		public SobreSectionFragment getSobreSectionFragment() {
			return sobreSectionFragment;
		}

		private AjustesSectionFragment ajustesSectionFragment;
		public AjustesSectionFragment getAjustesSectionFragment() {
			return ajustesSectionFragment;
		}

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			postagemSectionFragment = (PostagemSectionFragment) restored(fm, TAB_INDEX_POSTS, new PostagemSectionFragment());
			videoSectionFragment = (VideoSectionFragment) restored(fm, TAB_INDEX_VIDEOS, new VideoSectionFragment());
			favoritosSectionFragment = (FavoritosSectionFragment) restored(fm, TAB_INDEX_FAVORITOS, new FavoritosSectionFragment());
			sobreSectionFragment = (SobreSectionFragment) restored(fm, TAB_INDEX_SOBRE, new SobreSectionFragment());
			ajustesSectionFragment = (AjustesSectionFragment) restored(fm, TAB_INDEX_AJUSTES, new AjustesSectionFragment());
		}

		/**
		 * After a recreation the pager shows the fragments that the manager restored, found under
		 * the tag FragmentPagerAdapter gives each page, so those are kept instead of new ones.
		 */
		private static Fragment restored(FragmentManager fm, int position, Fragment created) {
			Fragment fragment = fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
			return fragment != null ? fragment : created;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragmentReturned = null;
			switch (i) {
			case TAB_INDEX_POSTS:
				fragmentReturned = getPostagemSectionFragment();
				break;
			case TAB_INDEX_VIDEOS:
				fragmentReturned = getVideoSectionFragment();
				break;
			case TAB_INDEX_FAVORITOS:
				fragmentReturned = getFavoritosSectionFragment();
				break;
			case TAB_INDEX_SOBRE:
				fragmentReturned = getSobreSectionFragment();
				break;
			case TAB_INDEX_AJUSTES:
				fragmentReturned = getAjustesSectionFragment();
				break;
			}

			return fragmentReturned;
		}

		@Override
		public int getCount() {
			// Five pages, one per TAB_INDEX constant.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tabs show icons only, so every title is empty.
			return "";
		}

		/**
		 * Inactive icon for a position; unknown positions get the launcher icon.
		 */
		public int getResIcon(int position) {
			int resIcon = 0;

			switch (position) {
			case TAB_INDEX_POSTS:
				resIcon = R.drawable.posts;
				break;
			case TAB_INDEX_VIDEOS:
				resIcon = R.drawable.video;
				break;
			case TAB_INDEX_FAVORITOS:
				resIcon = R.drawable.favoritos;
				break;
			case TAB_INDEX_SOBRE:
				resIcon = R.drawable.sobre;
				break;
			case TAB_INDEX_AJUSTES:
				resIcon = R.drawable.ajustes;
				break;
			default:
				resIcon = R.drawable.ic_launcher;
				break;
			}

			return resIcon;
		}
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
	 * resolution dialog, and any other error finishes the activity; both cases return false.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean returnValue = true;
        
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                System.out.println("This device is not supported.");
                finish();
            }
            returnValue = false;
        }
        
        return returnValue;
    }
}
