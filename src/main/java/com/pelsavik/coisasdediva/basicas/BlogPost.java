/*
 * Holds one post, built by WSRequest from JSON and by Database from a favorite_post row; every
 * field is set once in the constructor and only read afterwards.
 */
package com.pelsavik.coisasdediva.basicas;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A blog post as the blog service returns it and as the favorites table stores it. The content is
 * HTML and the writer may be empty.
 */
public class BlogPost {

	private int id;
	private String title;
	private String content;
	private String link;
	private String writer;
	private String mainImage;
	/**
	 * WSRequest and Database always supply a date; getFormatPublishDate throws
	 * NullPointerException without one.
	 */
	private Date publishDate;

	public BlogPost(int id, String title, String content, String link, String writer, String mainImage, Date publishDate) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.link = link;
		this.writer = writer;
		this.mainImage = mainImage;
		this.publishDate = publishDate;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getLink() {
		return link;
	}

	public String getWriter() {
		return writer;
	}

	public String getMainImage() {
		return mainImage;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	/**
	 * The date as the rows and the reader show it, dd/MM/yyyy.
	 */
	public String getFormatPublishDate() {
		// Uses a new formatter on each call because SimpleDateFormat is not thread-safe; the
		// device's time zone applies, so a time near midnight can show a different day than the
		// server's.
		return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(publishDate);
	}
}
