/*
 * Holds one video from YoutubeApi. The id, title and thumbnail come from the playlist page, and
 * the duration is set afterwards from a second request, so it stays null when that request has no
 * entry for the video.
 */
package com.pelsavik.coisasdediva.basicas;

/**
 * One uploaded video of the channel, with its duration as the row shows it.
 */
public class YoutubeVideo {

	private String youtubeId;
	private String title;
	private String thumbnailUrl;
	private String duration;

	public YoutubeVideo(String youtubeId, String title, String thumbnailUrl) {
		this.youtubeId = youtubeId;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
