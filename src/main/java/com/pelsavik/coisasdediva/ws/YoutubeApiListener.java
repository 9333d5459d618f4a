/*
 * Callback that YoutubeApi calls once per request, either onReceive with a page and the token to
 * pass back for the next page, or onError with the failure.
 */
package com.pelsavik.coisasdediva.ws;

import com.pelsavik.coisasdediva.basicas.YoutubeVideo;

import java.util.ArrayList;

/**
 * Gets one page of the channel's uploads, with the next page's token (null on the last page).
 */
public interface YoutubeApiListener {

	void onReceive(String nextPageToken, ArrayList<YoutubeVideo> videos);

	void onError(Exception ex);
}
