/*
 * Feeds a gallery with square image views, one per news item, each decoded from that item's image
 * file path.
 */
package com.ixberen.veterinary;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class NewsGalleryAdapter extends BaseAdapter
{
	/**
	 * Side length in pixels for every view; it is set from outside and stays 0 until then.
	 */
	public int m_ImageDim;

	private Context m_Context;
	private List<NewsItem> m_NewsItems;

	public NewsGalleryAdapter(Context context)
	{
		m_Context = context;
	}

	public void SetNewsItems(List<NewsItem> newsitems)
	{
		m_NewsItems = newsitems;
		notifyDataSetChanged();
	}

	/**
	 * SetNewsItems must be called first, because the list is null until then.
	 */
	public int getCount()
	{
		return m_NewsItems.size();
	}

	public Object getItem(int position)
	{
		return m_NewsItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView image = new ImageView(m_Context);
		// decodeFile reads the file again on every call and returns null when it cannot decode it,
		// which leaves the view empty.
		image.setImageBitmap(BitmapFactory.decodeFile(m_NewsItems.get(position).m_Image));
		image.setLayoutParams(new Gallery.LayoutParams(m_ImageDim, m_ImageDim));
		return image;
	}
}
