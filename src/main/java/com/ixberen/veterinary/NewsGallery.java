/*
 * A Gallery with only the constructor that layout inflation uses, so layout XML can name it.
 */
package com.ixberen.veterinary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class NewsGallery extends Gallery
{
	public NewsGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
