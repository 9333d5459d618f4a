/*
 * Fetches one page of the channel's uploads in three requests. The channel's contentDetails give
 * the uploads playlist id, playlistItems gives up to 10 videos with title and thumbnail, and one
 * videos call for all their ids fills in the durations. The listener is called on the calling
 * thread, either onReceive with the next page's token or onError, never both. Callers keep the
 * token and pass it back to get the next page.
 */
package com.pelsavik.coisasdediva.ws;

import com.pelsavik.coisasdediva.basicas.YoutubeVideo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The channel's uploads from the YouTube Data API v3, 10 a page. Each call blocks on the network,
 * so callers run it off the main thread.
 */
public class YoutubeApi {

	/**
	 * The API's address; it points at the API's stand-in on this machine.
	 */
	public static final String API_URL = "http://localhost:8089/youtube/v3/";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String CHANNEL_ID = "UCblogchannel";

	private static final int PAGE_SIZE = 10;

	/**
	 * The groups are hours, minutes and seconds, each optional, so PT1H2M matches with seconds
	 * absent; durations with days or fractional seconds don't match.
	 */
	private static final Pattern ISO_DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	public static void getRecentUploads(YoutubeApiListener listener) {
		getUploadsByPageIdentifier("", listener);
	}

	/**
	 * An empty token asks for the first page; a null token, past the last page, gets no videos.
	 */
	public static void getUploadsByPageIdentifier(String pageToken, YoutubeApiListener listener) {
		// Null ends paging: the listener gets an empty page and a null token again, and no request
		// is made.
		if (pageToken == null) {
			listener.onReceive(null, new ArrayList<YoutubeVideo>());
			return;
		}
		ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
		String nextPageToken;
		try {
			// The playlist id is looked up again for every page, since nothing is kept between
			// calls.
			JSONObject channels = get("channels?part=contentDetails&id=" + CHANNEL_ID);
			String uploads = channels.getJSONArray("items").getJSONObject(0)
					.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");

			// maxResults caps the page at PAGE_SIZE; the token is added only when it isn't empty,
			// so the first page is asked for without one.
			JSONObject page = get("playlistItems?part=snippet&maxResults=" + PAGE_SIZE + "&playlistId="
					+ WSRequest.encode(uploads) + (pageToken.isEmpty() ? "" : "&pageToken=" + WSRequest.encode(pageToken)));
			// A missing nextPageToken marks the last page, and the null passed on is what
			// getUploadsByPageIdentifier then treats as past the end.
			nextPageToken = page.has("nextPageToken") ? page.getString("nextPageToken") : null;
			JSONArray items = page.getJSONArray("items");
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < items.length(); i++) {
				JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
				String id = snippet.getJSONObject("resourceId").getString("videoId");
				String thumbnail = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
				videos.add(new YoutubeVideo(id, snippet.getString("title"), thumbnail));
				// Builds a comma list such as a,b,c for a single videos request; the commas are
				// then encoded along with the ids.
				ids.append(i == 0 ? "" : ",").append(id);
			}

			// An empty page skips the durations request, which would have no ids to send.
			if (!videos.isEmpty()) {
				JSONArray details = get("videos?part=contentDetails&id=" + WSRequest.encode(ids.toString())).getJSONArray("items");
				for (int i = 0; i < details.length(); i++) {
					JSONObject detail = details.getJSONObject(i);
					for (YoutubeVideo video : videos) {
						// Matching by id makes the order of the answer irrelevant; a video with no
						// match keeps a null duration.
						if (video.getYoutubeId().equals(detail.getString("id"))) {
							video.setDuration(formatDuration(detail.getJSONObject("contentDetails").getString("duration")));
						}
					}
				}
			}
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		listener.onReceive(nextPageToken, videos);
	}

	private static JSONObject get(String path) throws Exception {
		// Every path here already carries a query, so the key is joined with &.
		return new JSONObject(WSRequest.request("GET", API_URL + path + "&key=" + API_KEY, null));
	}

	/**
	 * An ISO 8601 duration such as PT4M5S as the row shows it: m:ss, or h:mm:ss past an hour.
	 */
	public static String formatDuration(String isoDuration) {
		Matcher matcher = ISO_DURATION.matcher(isoDuration);
		if (!matcher.matches()) {
			// Text of another form, such as P1DT2H, gives an empty string; a bare PT matches with
			// every group absent and gives 0:00.
			return "";
		}
		// Example: PT4M5S gives 0, 4 and 5 and formats as 4:05; PT1H2M3S gives 1:02:03.
		int hours = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
		int minutes = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
		int seconds = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
