/*
 * Shows a fullscreen news gallery. onCreate picks a news XML for the device language, falling back
 * to "en". When a network is up it downloads the XML with NewsDownloader; otherwise it reads the
 * saved copy or the bundled one under the expansion path. ParseNewsXML turns each entry element
 * into a NewsItem in m_NewsItems and, when downloading, starts one image download per accepted
 * entry, counting pending downloads in m_FilesDownloaded. ImageDownloadFinished sizes the window
 * and gallery and binds the items, so it runs only after parsing; tapping an item opens its link.
 */
package com.ixberen.veterinary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NewsView extends Activity {
	
	/**
	 * Base URL for both the language XML and the images; each image name read from the XML is
	 * appended to it.
	 */
	public static String IXBEREN_NEWS_PATH = "http://apps.publisher.example/aruba/mtjta/news/google/";
	public static String IXBEREN_NEWS_FILE = "news_";
	public static String IXBEREN_NEWS_EXT  = ".xml";
	
	/**
	 * Filled in XML entry order by ParseNewsXML; the gallery click handler indexes it by adapter
	 * position, so the two orders must match.
	 */
	public List<NewsItem> m_NewsItems = new ArrayList<NewsItem>();
	
	/**
	 * Pending image downloads: reset at parse start, incremented per started download and
	 * decremented in each callback, and reaching zero shows the gallery.
	 */
	public int m_FilesDownloaded = 0;
	
	/**
	 * Returns the first child node's value of the first descendant named item, or "" when that
	 * element is empty. If the tag is absent, item(0) is null and the call throws, which
	 * ParseNewsXML's catch handles.
	 */
	private String GetNodeValue(Element root, String item)
	{
		NodeList elementlist = root.getElementsByTagName(item);
		Element subitem = (Element) elementlist.item(0);
		NodeList nodelist = subitem.getChildNodes();
		
		return (nodelist.getLength() == 0) ? "" : nodelist.item(0).getNodeValue();
	}
	
	/**
	 * Window width is derived from height, e.g. a 1080 px tall screen gives width 996, gallery
	 * square 846 (0.85 × 996), left margin 69 and top margin 113.
	 */
	private void ImageDownloadFinished()
	{
        Display display     = getWindowManager().getDefaultDisplay();                 
        Point   size        = new Point();
        
        int     windowheight;
        int     dialogwidth;
        
        display.getSize(size);
        
        windowheight 	= size.y;
        dialogwidth 	= (int) (windowheight * 0.923077f);
        
        WindowManager.LayoutParams params = getWindow().getAttributes(); 
        params.x = 0; 
        params.height = windowheight;
        params.width = dialogwidth; 
        params.y = 0; 

        getWindow().setAttributes(params);
        
        NewsGallery gallery = findViewById(R.id.newsgallery);
        
        // The adapter is built on FullscreenActivity.m_This rather than on this activity.
        NewsGalleryAdapter adapter = new NewsGalleryAdapter(FullscreenActivity.m_This);
        adapter.SetNewsItems(m_NewsItems);
        gallery.setAdapter(adapter);
        gallery.setAnimationDuration(1000);
        
        int imagedim = (int) (0.85f * dialogwidth);
		RelativeLayout.LayoutParams galleryparams = new RelativeLayout.LayoutParams(imagedim, imagedim);
		galleryparams.setMargins((int) (0.07f * dialogwidth), (int) (0.105f * windowheight), 0, 0);
		
		gallery.setLayoutParams(galleryparams);
		// Gives the adapter the same square size as the gallery layout.
		adapter.m_ImageDim = imagedim;
        
		gallery.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener() 
    		{
				public void onItemClick(AdapterView parent, View view, int position, long id) 
				{
					NewsItem item = m_NewsItems.get(position);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.m_Link));
					 
					try
					{
						parent.getContext().startActivity(intent);
					} 
					catch (ActivityNotFoundException anfe)
					{
						// Shown when no installed app handles ACTION_VIEW for the item's link.
						Toast.makeText(parent.getContext(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
					}
				}
    		}
		);
	}
	
	/**
	 * Canonical paths resolve ".." and links; appending the separator keeps a sibling such as
	 * "/x/News2" from matching base "/x/News".
	 */
	private boolean isInsideFolder(File base, File file) throws IOException
	{
		String basepath = base.getCanonicalPath();
		String filepath = file.getCanonicalPath();
		return filepath.startsWith(basepath.endsWith(File.separator) ? basepath : basepath + File.separator);
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Appends the platform line separator after every line, so the result ends with one; the
	 * reader is closed even if readLine throws.
	 */
	private String readFile(String filename) throws IOException 
	{
	    BufferedReader reader = new BufferedReader(new FileReader(filename));
	    
	    String line = null;
	    StringBuilder stringBuilder = new StringBuilder();
	    String ls = System.getProperty("line.separator");
	    
	    try
	    {
	        while((line = reader.readLine()) != null) 
	        {
	            stringBuilder.append(line);
	            stringBuilder.append(ls);
	        }
	    }
	    finally
	    {
	        reader.close();
	    }

	    return stringBuilder.toString();
	}
	
	public void ParseNewsXML(String xmlfile, boolean needtodownload)
	{
		// Reset so a count left by an earlier parse cannot block the zero check.
		m_FilesDownloaded = 0;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			String filestream = readFile(xmlfile);
			// Escapes every "&" so bare ampersands in text or links do not stop the parser.
			filestream = filestream.replaceAll("&", "&amp;");
			InputSource is = new InputSource(new StringReader(filestream));
			
			Document doc = db.parse(is);

			// Merges adjacent text nodes so GetNodeValue's first child holds the whole text.
			doc.getDocumentElement().normalize();
		
			NodeList nodeList = doc.getElementsByTagName("entry");
			
			for (int i = 0; i < nodeList.getLength(); i++) 
			{	
				NewsItem node = new NewsItem();
				
				Node entry = nodeList.item(i);
				NamedNodeMap attributes = entry.getAttributes();
				
				// The id and update attributes are required; a missing one throws and ends the
				// loop, keeping the items already added.
				node.m_ID = 		attributes.getNamedItem("id").getNodeValue();
				node.m_Update = 	attributes.getNamedItem("update").getNodeValue();
				 
				Element fstElmnt = (Element) entry;
				
				node.m_Date = 	GetNodeValue(fstElmnt, "date");
				node.m_Title = 	GetNodeValue(fstElmnt, "title");
				node.m_Message = 	GetNodeValue(fstElmnt, "message");
				node.m_Image = 	GetNodeValue(fstElmnt, "image");
				node.m_Link = 	GetNodeValue(fstElmnt, "link");
				
				if (needtodownload == true)
				{
					String fullurl = IXBEREN_NEWS_PATH + node.m_Image;
					String savefile = FullscreenActivity.m_SavegamePath + "/News/" + node.m_Image;
					// Entries whose image name would leave the News folder, e.g. "../x.png", are
					// skipped and not added to m_NewsItems.
					if (!isInsideFolder(new File(FullscreenActivity.m_SavegamePath + "/News/"), new File(savefile)))
						continue;
					// Counted before execute so a fast callback cannot drop the count to zero
					// while later downloads are still to start.
					m_FilesDownloaded++;
					node.m_Image = savefile;
					
					NewsDownloader httpthread = (NewsDownloader) new NewsDownloader().execute(fullurl, savefile);
					httpthread.SetCallback
					( 
						new NewsDownloader.NewsDownloaderCallback()
						{    	
							@Override
							public void DownloadedCallback() 
							{
								// The last download to finish shows the gallery.
								m_FilesDownloaded--;
								if (m_FilesDownloaded == 0)
									ImageDownloadFinished();
							}
						}
					);
				}
				else
				{
					// Offline images sit next to the XML, e.g. ".../news/ipad/news_en.xml" with
					// "a.png" gives ".../news/ipad/a.png".
					node.m_Image = new File(xmlfile).getParentFile() + "/" + node.m_Image;
				}
				
				m_NewsItems.add(node);
			}
		}
		catch (Exception e)
		{
			// Parse failures are only printed; items added before the failure stay in the list.
			System.out.println("XML Pasing Excpetion = " + (e)) ;
		}
		
		// nothing left to download: show the gallery now
		if (needtodownload == true && m_FilesDownloaded == 0)
			ImageDownloadFinished();
	}
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) 
    { 
		super.onCreate(savedInstanceState); 
		
		// Landscape mode for API levels below 9
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Sensor landscape mode from API level 9 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
        
	    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    if (getActionBar() != null)
	    	getActionBar().hide();
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); 
        
	    this.setContentView(R.layout.news_dialog); 
        
	    getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.newsviewbackground));
        
	    ImageButton close = findViewById(R.id.newsclosebutton);
        
	    close.setOnClickListener
	    ( 
	    	new View.OnClickListener() 
	    	{ 
	    		public void onClick(View view) 
	    		{
	    			NewsView.this.finish();
	    		}
	    	}
	    );
	    
	    // A language outside the list, e.g. "pt", falls back to "en", giving "news_en.xml".
	    String language = Locale.getDefault().getLanguage();
	    String[] languages = {"en", "de", "es", "fr", "it", "ja", "zh"};
	    boolean languageexists = false;
	    
	    for (int i = 0; i < languages.length; i++)
	    {
	    	if (languages[i].equals(language))
	    	{
	    		languageexists = true;
	    		break;
	    	}
	    }
	    	
	    if (languageexists == false)
	    	language = languages[0];
	    
	    String filename = IXBEREN_NEWS_FILE + language + IXBEREN_NEWS_EXT;
	    // The download writes here, so later offline launches reuse the last fetched XML.
	    final String savefile = FullscreenActivity.m_SavegamePath + "/News/" + filename;
	    	
	    if (isNetworkAvailable())
	    {
	    	final String fullurl = IXBEREN_NEWS_PATH + filename;
	        
	    	NewsDownloader httpthread = (NewsDownloader) new NewsDownloader().execute(fullurl, savefile);
	        httpthread.SetCallback
	        ( 
	        	new NewsDownloader.NewsDownloaderCallback()
	        	{    	
					@Override
					public void DownloadedCallback() 
					{
						// Parsing waits for the XML download and passes true so images are fetched
						// and the gallery appears when they finish.
						ParseNewsXML(savefile, true);
					}
	        	}
	        );
	    }
	    else
	    {
	    	File file = new File(savefile);
	    	if (file.exists() == false)
	    	{
	    		// Bundled copy used when no XML was ever downloaded.
	    		String defaultpath = FullscreenActivity.m_ExpansionPath + "/news/ipad/news_" + language + ".xml";
	    		ParseNewsXML(defaultpath, false);
	    	}
	    	else
	    		ParseNewsXML(savefile, false);
	     
	    	// Offline parsing starts no downloads and does not show the gallery itself, so it is
	    	// shown here.
	    	ImageDownloadFinished();
	    }
	}
	
	 /**
	  * Adds nothing beyond the superclass call.
	  */
	 @Override
	 protected void onStart() 
	 {
	    super.onStart();  
	 }
}
