/*
 * Downloads one URL's body to a local file on a background thread, then runs a callback on the
 * main thread when the task ends.
 */
package com.ixberen.veterinary;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class NewsDownloader extends AsyncTask<String, Void, Void>
{
	public interface NewsDownloaderCallback
	{
		void DownloadedCallback();
	}

	private NewsDownloaderCallback m_Callback;

	/**
	 * Must be set before execute, since onPostExecute calls the callback without a null check.
	 */
	public void SetCallback(NewsDownloaderCallback callback)
	{
		m_Callback = callback;
	}

	// params: the url, then the file its body is saved to
	@Override
	protected Void doInBackground(String... params)
	{
		try
		{
			File file = new File(params[1]);
			// Creates any missing folders above the target file so FileOutputStream can create it.
			file.getParentFile().mkdirs();

			try (InputStream input = new URL(params[0]).openStream(); OutputStream output = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				int count;

				// Copies in 8 KiB chunks until read returns -1 at the end of the stream.
				while ((count = input.read(buffer)) != -1)
					output.write(buffer, 0, count);
			}
		}
		catch (Exception e)
		{
			// A failure is only printed, and the callback still runs afterwards.
			System.out.println("Download Exception = " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		m_Callback.DownloadedCallback();
	}
}
