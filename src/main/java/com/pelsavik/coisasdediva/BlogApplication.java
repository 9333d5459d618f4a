/*
 * Application object that keeps the loaded post list and a category index for activities to share.
 */
package com.pelsavik.coisasdediva;

import android.app.Application;

import com.pelsavik.coisasdediva.basicas.BlogPost;

import java.util.ArrayList;

public class BlogApplication extends Application {

	public ArrayList<BlogPost> inicioBlogPost;
	public int currentCategoryIndex;
	
}
