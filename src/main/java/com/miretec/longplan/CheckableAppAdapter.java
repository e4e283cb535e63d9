/*
 * Same row recycling as the plain app adapter, plus a checkbox that mirrors each AppInfo's
 * selected flag. The checkbox only displays state; taps are left to the ListView's item click
 * listener.
 */
package com.miretec.longplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CheckableAppAdapter extends BaseAdapter
{

	/**
	 * Found once per inflated row and kept in the row's tag.
	 */
	public class CheckableViewHolder
	{
		public ImageView icon;
		public TextView title;
		public CheckBox checkBox;
	}
	
	private List<AppInfo> items;
	private LayoutInflater inflater;


	public CheckableAppAdapter(Context context, List<AppInfo> sourceList)
	{
		super();
		items = sourceList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not tied to a particular app.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckableAppAdapter.CheckableViewHolder holder = null;
		if (convertView == null)
		{
			holder = new CheckableViewHolder();
			convertView = inflater.inflate(R.xml.list_item, null);
			holder.icon = convertView.findViewById(R.id.ItemImage);
			holder.title = convertView.findViewById(R.id.ItemTitle);
			holder.checkBox = convertView.findViewById(R.id.item_select);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (CheckableViewHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position).label);
		holder.icon.setImageDrawable(items.get(position).icon);
		// Set on every call so a recycled row never shows the previous item's mark.
		holder.checkBox.setChecked(items.get(position).selected);
		// With focus and clicks turned off, the checkbox cannot swallow the tap, so the row's item
		// click fires and the listener decides the new state.
		holder.checkBox.setFocusable(false);
		holder.checkBox.setClickable(false);
		holder.checkBox.setFocusableInTouchMode(false);
		return convertView;
	}
}
