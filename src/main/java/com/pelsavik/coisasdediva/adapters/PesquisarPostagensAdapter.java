/*
 * Binds blog posts to search-result rows showing the title, main image, publish date and a short
 * plain-text extract of the content. getView reuses or inflates pesquisar_postagens_row, loads the
 * image through a new ImageLoader and builds the extract on each bind.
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

public class PesquisarPostagensAdapter extends ArrayAdapter<BlogPost> 
{
	private Context context;
	/**
	 * This is the same list passed to the superclass, so index lookups match the adapter's data.
	 */
	private ArrayList<BlogPost> list;
	
	
	public PesquisarPostagensAdapter(Context context, ArrayList<BlogPost> items) 
	{
		super(context, R.layout.pesquisar_postagens_row, items);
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
			view = inflater.inflate(R.layout.pesquisar_postagens_row, null);
		}
			   
		// A null entry returns the row without filling it.
		if (itemList != null) 
		{
			TextView lblTitle = (TextView) view.findViewById(R.id.lblTitleBlogPostPesquisarPostgensRow);

			lblTitle.setText(itemList.getTitle());
			
			final ImageView imgMainImage = (ImageView) view.findViewById(R.id.imgMainImageBlgoPostPesquisarPostagensRow);
			
			ImageLoader imageLoader = new ImageLoader(context, R.color.white);
		    imageLoader.DisplayImage(itemList.getMainImage(), imgMainImage);
		    
		    TextView lblPublishDate = (TextView) view.findViewById(R.id.lblPublishDatePesquisarPostgensRow);

		    lblPublishDate.setText(itemList.getFormatPublishDate());
		    
		    TextView lblConteudo = (TextView) view.findViewById(R.id.lblConteudoPostPesquisarPostgensRow);
		    // The lazy pattern removes each span from a '<' to the nearest '>', so "<p>Olá</p>"
		    // becomes "Olá". Text longer than 200 characters keeps its first 197 plus "...", which
		    // is exactly 200, while text of exactly 200 is left whole.
		    String resumoConteudo = itemList.getContent().replaceAll("\\<.*?>", "");
		    if (resumoConteudo.length() > 200)
		    	resumoConteudo = resumoConteudo.substring(0, 197) + "...";
		    
		    lblConteudo.setText(resumoConteudo);
		}
		
		return view;
	}
	
}
