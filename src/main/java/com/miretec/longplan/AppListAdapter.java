/*
 * Feeds a list of AppInfo entries to a ListView, showing each entry's label and icon in a row
 * inflated from a layout resource. Rows are recycled, and the child views of each row are found
 * once and kept in a holder stored in the row's tag.
 */
package com.miretec.longplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//适配器决定组件显示什么样的信息
public class AppListAdapter extends BaseAdapter
{
	//实现一个适配器，只需继承BaseAdapter类明确一下三个步骤就行了：
	//1、getCount()：返回你将要在listView中显示的数据条数。
	//2、getItem(int position) : 返回position这一行对应的数据对象，一般直接即可取得position对应listitem里面的对象。
	//3、getView(int position, View convertView, ViewGroup parent)主要用来展示position这一行的View布局。
	private List<AppInfo> items;  //用来显示在listView上的数据
	private LayoutInflater inflater;   //布局填充器，将xml布局文件转换为View对象
	

	public AppListAdapter(Context context, List<AppInfo> sourceList)
	{
		super();
		// The caller's list itself is kept, so later changes to it show once notifyDataSetChanged
		// is called.
		items = sourceList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return items.size();   //返回集合中的条目数
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);  //返回在集合指定索引位置的元素
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id follows the slot, not the app, if the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		AppListAdapter.AppViewHolder holder = null;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder is attached.
		if (convertView == null)
		{
			holder = new AppViewHolder();
			convertView = inflater.inflate(R.xml.white_list_item, null);
			holder.icon = convertView.findViewById(R.id.appIcon);
			holder.name = convertView.findViewById(R.id.appName);
			convertView.setTag(holder);
		}
		else
		{
			holder = (AppViewHolder) convertView.getTag();
		}
		// Label and icon are set on every call, so a recycled row never keeps the previous item's
		// data.
		holder.name.setText(items.get(position).label);
		holder.icon.setImageDrawable(items.get(position).icon);

		return convertView;
	}

	/**
	 * Caches a row's two child views so recycled rows skip findViewById.
	 */
	public class AppViewHolder
	{
		public ImageView icon;
		public TextView name;
	}
}
