/*
 * DisplayImage serves a bitmap from the memory cache, or sets the stub and queues a download on a
 * pool of three threads; the worker caches the result and posts it to the main looper. imageViews
 * remembers the url each view was last asked to show, so a recycled list row that has moved on to
 * another url ignores a late download. The cache, the map and the pool are static, so every loader
 * shares them.
 */
package com.pelsavik.coisasdediva.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the stub resource at once, then the image at the url, loaded off the main thread and kept
 * in a memory cache shared by every loader. The image is set only if the view still shows that url.
 */
public class ImageLoader {

	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view that is no longer referenced elsewhere drop out; the value is the url
	 * last requested for that view.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final int stubResource;

	public ImageLoader(Context context, int stubResource) {
		this.stubResource = stubResource;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded first, so a download still running for this view's previous url sees the change
		// and doesn't set its bitmap.
		imageViews.put(imageView, url);
		Bitmap cached = url == null ? null : memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(stubResource);
		// A null or empty url leaves the stub and starts no download.
		if (url == null || url.isEmpty()) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				// A failed download caches nothing, so the next DisplayImage for that url tries
				// again.
				memoryCache.put(url, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// Runs on the main thread; the equals check skips views that have since
						// been given another url or null.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return bitmap;
		} catch (Exception e) {
			// Any failure, such as a 15 s timeout, yields null, and so does a body BitmapFactory
			// can't decode; either way the stub stays.
			return null;
		}
	}
}
