/*
 * Binds blog posts to rows showing the title, main image and formatted publish date. getView
 * reuses the recycled row when one is passed and otherwise inflates favoritos_section_row, and a
 * new ImageLoader loads the post's image into the row.
 */
package com.pelsavik.coisasdediva.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.coisasdediva.R;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.imageLoader.ImageLoader;

import java.util.ArrayList;

public class FavoritosAdapter extends ArrayAdapter<BlogPost> 
{
	private Context context;
	/**
	 * This is the same list handed to the superclass, so getView reads the adapter's own data by
	 * index.
	 */
	private ArrayList<BlogPost> list;
	
	
	public FavoritosAdapter(Context context, ArrayList<BlogPost> items) 
	{
		super(context, R.layout.favoritos_section_row, items);
		this.list = items;
		this.context = context;
	}
	 
	@Override
	public View getView(int index, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		final BlogPost itemList = list.get(index);
 
		if (view == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.favoritos_section_row, null);
		}
			   
		// A null entry returns the row without filling it.
		if (itemList != null) 
		{
			TextView lblTitle = (TextView) view.findViewById(R.id.lblTitleBlogPostFavoritosRow);

			lblTitle.setText(itemList.getTitle());
			
			final ImageView imgMainImage = (ImageView) view.findViewById(R.id.imgMainImageBlgoPostFavoritosRow);
			
			// A new loader is created each time a row is bound, and it is given the white colour
			// resource along with the context.
			ImageLoader imageLoader = new ImageLoader(context, R.color.white);
		    imageLoader.DisplayImage(itemList.getMainImage(), imgMainImage);
		    
		    TextView lblPublishDate = (TextView) view.findViewById(R.id.lblPublishDateFavoritosRow);

		    lblPublishDate.setText(itemList.getFormatPublishDate());
		}
		
		return view;
	}
	
}
