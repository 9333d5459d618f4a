/*
 * Binds YouTube videos to rows showing the title, a thumbnail and the duration, sized to the
 * screen width in the same way as PostagensAdapter. The constructor works out the row width and a
 * 310 by 180 thumbnail height once, and getView applies them to each recycled or newly inflated
 * video_section_row.
 */
package com.pelsavik.coisasdediva.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavik.coisasdediva.R;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.basicas.YoutubeVideo;
import com.pelsavik.coisasdediva.imageLoader.ImageLoader;

import java.util.ArrayList;

public class VideosAdapter extends ArrayAdapter<YoutubeVideo> 
{
	private Context context;
	/**
	 * This is the same list passed to the superclass, so index lookups match the adapter's data.
	 */
	private ArrayList<YoutubeVideo> list;

	private int itemWidth;
	private int widthPx;
	private int heightPx;
	private int screenWidthPixels;
	
	public VideosAdapter(Context context, ArrayList<YoutubeVideo> items, int screenWidthPixels) 
	{
		super(context, R.layout.video_section_row, items);
		this.list = items;
		this.context = context;
		this.screenWidthPixels = screenWidthPixels;
		
		// An 8dp margin in pixels, rounded by adding 0.5 before the cast, is taken off the screen
		// width. With 16.0 pixels on a 1080-pixel screen the row is 1064 pixels wide.
		int itemBoard = (int) (Utils.dipToPixels(context, 8.0f) + 0.5);
		this.itemWidth = this.screenWidthPixels - itemBoard;
		
		int imgWidthProporcoao = 310;
		int imgHeightProporcoao = 180;
		
		this.widthPx = this.itemWidth;
		// Integer division truncates: 1064 * 180 / 310 = 191520 / 310, giving 617 pixels.
		this.heightPx = (this.itemWidth * imgHeightProporcoao) / imgWidthProporcoao;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		YoutubeVideo itemList = list.get(index);

		if (view == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.video_section_row, null);
		}
		
		// A null entry returns the row without filling it.
		if (itemList != null) 
		{
			TextView lblTitle = (TextView) view.findViewById(R.id.lblTitleVideoRow);

			lblTitle.setText(itemList.getTitle());

			FrameLayout layoutInicioItem = (FrameLayout) view.findViewById(R.id.listVideoItemVideoRow);
			// Widths are set again on each bind, so recycled rows also take the computed sizes.
			LinearLayout.LayoutParams layoutInicioItemLayout = new LinearLayout.LayoutParams(this.itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutInicioItem.setLayoutParams(layoutInicioItemLayout);

			final ImageView imgMainImage = (ImageView) view.findViewById(R.id.imgMainImageVideoRow);

			LinearLayout.LayoutParams imgMainImageLayout = new LinearLayout.LayoutParams(this.widthPx, this.heightPx);
			imgMainImage.setLayoutParams(imgMainImageLayout);
			
			ImageLoader imageLoader = new ImageLoader(context, R.color.white);
			// A new loader fetches the thumbnail URL into the image view each time the row is
			// bound.
			imageLoader.DisplayImage(itemList.getThumbnailUrl(), imgMainImage);

			TextView lblDuration = (TextView) view.findViewById(R.id.lblDurationVideoRow);

			// The duration string is shown exactly as the video object returns it.
			lblDuration.setText(itemList.getDuration());
		}

		return view;
	}

}
