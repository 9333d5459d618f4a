/*
 * Lists the apps that can handle a share, one row each with the app's label and icon taken from
 * PackageManager. getView reuses or inflates share_list_row and loads the label and icon on every
 * bind.
 */
package com.pelsavik.coisasdediva.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.coisasdediva.R;

import java.util.List;

public class ShareIntentListAdapter extends ArrayAdapter<ResolveInfo> 
{
	private Context context;
	private List<ResolveInfo> items;
	
	public ShareIntentListAdapter(Context context, List<ResolveInfo> items) 
	{
		super(context, R.layout.share_list_row, items);
		this.context = context;
		this.items = items;
	}
	 
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{		
		View view = convertView;
		// Entries are read from the list passed to the constructor, which is also the superclass's
		// data.
		ResolveInfo resolveInfo = items.get(pos);
 
		if (view == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.share_list_row, null);
		}
			   
		// A null entry returns the row without filling it.
		if (resolveInfo != null) 
		{
			final PackageManager manager = context.getPackageManager();			
			// Label and icon come from the owning application rather than the single activity, so
			// two share targets in one app show the same name and icon.
			ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;			
			String name = appInfo.loadLabel(manager).toString();
			
			TextView lblName = (TextView) view.findViewById(R.id.lblNameShareListRow);
			lblName.setText(name);
			
			ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogoShareListRow);
			Drawable logo = appInfo.loadIcon(manager);
			imgLogo.setImageDrawable(logo);
		}
		 
		return view;
	}
}
