/*
 * Binds blog posts to rows sized to the screen width, with the main image kept at a 310 by 180
 * ratio and two buttons backed by Database. The constructor works out the pixel sizes once;
 * getView applies them, fills the title, image and date, and queries the database for each row to
 * set the read marker and favourite icon. Clicks on those buttons write straight to the database
 * and update only the button.
 */
package com.pelsavik.coisasdediva.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavik.coisasdediva.R;
import com.pelsavik.coisasdediva.basicas.BlogPost;
import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.database.Database;
import com.pelsavik.coisasdediva.imageLoader.ImageLoader;

import java.util.ArrayList;

public class PostagensAdapter extends ArrayAdapter<BlogPost> 
{
	private Context context;
	private ArrayList<BlogPost> list;
	
	/**
	 * Obtained through getInstance, so it is the shared database object and not one made per
	 * adapter.
	 */
	private Database database;
	
	private int itemWidth;
	private int widthPx;
	private int heightPx;
	private int screenWidthPixels;
	
	public PostagensAdapter(Context context, ArrayList<BlogPost> items, int screenWidthPixels) 
	{
		super(context, R.layout.postagens_section_row, items);
		this.list = items;
		this.context = context;
		this.screenWidthPixels = screenWidthPixels;
		
		this.database = Database.getInstance(context);

		// 8dp is converted to pixels and rounded by adding 0.5 before the cast. If the conversion
		// gives 16.0, itemBoard is 16 and a 720-pixel screen gives an itemWidth of 704.
		int itemBoard = (int) (Utils.dipToPixels(context, 8.0f) + 0.5);
		this.itemWidth = this.screenWidthPixels - itemBoard;
		
		int imgWidthProporcoao = 310;
		int imgHeightProporcoao = 180;
		
		this.widthPx = this.itemWidth;
		// Integer division truncates: 704 * 180 / 310 = 126720 / 310, giving 408 pixels.
		this.heightPx = (this.itemWidth * imgHeightProporcoao) / imgWidthProporcoao; 
	}
	 
	@Override
	public View getView(int index, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		BlogPost itemList = list.get(index);
 
		if (view == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.postagens_section_row, null);
		}
			   
		if (itemList != null) 
		{
			TextView lblTitle = (TextView) view.findViewById(R.id.lblTitleBlogPostPostagemRow);

			lblTitle.setText(itemList.getTitle());
			    
			FrameLayout layoutInicioItem = (FrameLayout) view.findViewById(R.id.listBlogPostItemPostagemRow);
			// The row container's width is set on every bind, so recycled rows also get the
			// computed width.
			LinearLayout.LayoutParams layoutInicioItemLayout = new LinearLayout.LayoutParams(this.itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutInicioItem.setLayoutParams(layoutInicioItemLayout);
			
			final ImageView imgMainImage = (ImageView) view.findViewById(R.id.imgMainImageBlgoPostPostagemRow);
			
			LinearLayout.LayoutParams imgMainImageLayout = new LinearLayout.LayoutParams(this.widthPx, this.heightPx);
			imgMainImage.setLayoutParams(imgMainImageLayout);
			
			ImageLoader imageLoader = new ImageLoader(context, R.color.white);
		    imageLoader.DisplayImage(itemList.getMainImage(), imgMainImage);
		    
		    TextView lblPublishDate = (TextView) view.findViewById(R.id.lblPublishDatePostagemRow);

		    lblPublishDate.setText(itemList.getFormatPublishDate());
		    
		    
		    ImageButton btnLido = (ImageButton) view.findViewById(R.id.btnPostLidoPostagens);
		    // The read marker shows only for posts the database reports as recently read; tapping
		    // it deletes that record and hides the button.
		    if (database.wasReadRecentlyByIdentifier(itemList.getId()))
				btnLido.setVisibility(View.VISIBLE);
			else
				btnLido.setVisibility(View.GONE);
		    
		    // The post travels in the tag and is read back on click, so the handler acts on
		    // whichever post the row shows at that moment.
		    btnLido.setTag(itemList);
		    btnLido.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					ImageButton btn = (ImageButton) v;
					
					BlogPost post = (BlogPost) btn.getTag();
					database.deleteReadPostByIdentifier(post.getId());
					btn.setVisibility(View.GONE);
				}
			});
		    
		   
		    ImageButton btnFavoritar = (ImageButton) view.findViewById(R.id.btnFavoritarPostagemRow);
		    if (database.isFavoriteByPostIdentifier(itemList.getId()))
		    	btnFavoritar.setImageResource(R.drawable.btn_favoritar_selected);
		    else
		    	btnFavoritar.setImageResource(R.drawable.btn_favoritar);
		    
		    btnFavoritar.setTag(itemList);
		    btnFavoritar.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					ImageButton btn = (ImageButton) v;
					
					BlogPost post = (BlogPost) btn.getTag();					    	
					
					// The toggle checks the database at click time rather than the icon, so it
					// follows the stored state; the icon is switched before the insert or delete.
					if (database.isFavoriteByPostIdentifier(post.getId()))
					{
						btn.setImageResource(R.drawable.btn_favoritar);
						database.deleteFavoritePostById(post.getId());
					}
					else
					{
						btn.setImageResource(R.drawable.btn_favoritar_selected);
						database.insertFavoritePost(post);
					}
				}
			});
		    
		}
		
		return view;
	}
	
}
