// Stand-in for the game's start, reduced to what the news view needs: it sets the paths and opens the news.
package com.ixberen.veterinary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FullscreenActivity extends Activity
{
	public static FullscreenActivity m_This;
	public static String m_SavegamePath;
	public static String m_ExpansionPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Static fields are filled before the news view is started, so it can read them as soon as
		// it opens.
		m_This = this;
		m_SavegamePath = getFilesDir().getPath();
		m_ExpansionPath = getExternalFilesDir(null).getPath();

		startActivity(new Intent(this, NewsView.class));
	}
}
