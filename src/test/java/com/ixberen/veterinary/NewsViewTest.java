/*
 * Robolectric tests that drive the news screen from game start. A local JDK HTTP server serves the
 * files under stubs/news, and the intent FullscreenActivity records is replayed into a NewsView.
 * The tests check the gallery, the window setup, the saved and expansion news folders, item taps
 * and XML parsing. Helpers return the started intent, optionally with the network cleared, and
 * copy news_en.xml into a chosen folder before a NewsView is opened.
 */
package com.ixberen.veterinary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsViewTest
{
	/**
	 * Shared by every test in the class, so the server is bound and started once and later tests
	 * reuse its port.
	 */
	private static HttpServer s_NewsServer;

	// The publisher's news server's stand-in: the JDK's server gives the files of stubs/news/ on 127.0.0.1.
	@Before
	public void ServeStubNews() throws Exception
	{
		if (s_NewsServer == null)
		{
			// Port 0 lets the system choose a free port, which is read back below through
			// getAddress.
			s_NewsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s_NewsServer.createContext("/", exchange ->
			{
				// The request path is resolved under stubs/news relative to the working directory,
				// so /news_en.xml maps to stubs/news/news_en.xml; a missing file gets 404 with
				// length -1, which sends no body.
				File file = new File("stubs/news" + exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
				if (file.isFile())
					Files.copy(file.toPath(), exchange.getResponseBody());
				exchange.close();
			});
			s_NewsServer.start();
		}
		// Set before every test, pointing the news view's downloads at this server's root.
		NewsView.IXBEREN_NEWS_PATH = "http://127.0.0.1:" + s_NewsServer.getAddress().getPort() + "/";
	}

	private Intent Start()
	{
		// setupActivity runs FullscreenActivity through onCreate, which sets the static paths and
		// starts NewsView; Robolectric records that intent instead of launching it, and Open
		// replays it.
		return shadowOf(Robolectric.setupActivity(FullscreenActivity.class)).getNextStartedActivity();
	}

	private NewsView Open(Intent intent)
	{
		return Robolectric.buildActivity(NewsView.class, intent).setup().get();
	}

	private Intent StartOffline()
	{
		Context context = RuntimeEnvironment.getApplication();
		// With no active network info, the connectivity manager reports no connection to the
		// NewsView opened afterwards.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return Start();
	}

	private void CopyStubNews(String folder) throws Exception
	{
		new File(folder).mkdirs();
		// Files.copy without options fails if news_en.xml already exists there, so each folder can
		// be filled only once per test.
		Files.copy(new File("stubs/news/news_en.xml").toPath(), new File(folder, "news_en.xml").toPath());
	}

	private NewsGallery Gallery(NewsView news)
	{
		return news.findViewById(R.id.newsgallery);
	}

	@Test
	public void StartOpensNewsViewWithDownloadedImages() throws Exception
	{
		Intent intent = Start();
		assertEquals(NewsView.class.getName(), intent.getComponent().getClassName());

		NewsView news = Open(intent);
		NewsGallery gallery = Gallery(news);
		// Downloads finish on background threads and their results arrive through the main looper,
		// so this waits up to 100 rounds of 100 ms, about ten seconds, idling the looper each
		// round until the gallery has an adapter.
		for (int i = 0; i < 100 && gallery.getAdapter() == null; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// the entry whose image would be saved outside News/ is left out
		assertEquals(2, gallery.getAdapter().getCount());
		String folder = FullscreenActivity.m_SavegamePath + "/News/";
		assertTrue(new File(folder + "news_en.xml").isFile());
		// Image names from the XML are resolved into the saved News folder.
		assertEquals(folder + "one.png", news.m_NewsItems.get(0).m_Image);
		assertEquals(folder + "two.png", news.m_NewsItems.get(1).m_Image);
		// No x.png may appear at the savegame root, outside News/.
		assertFalse(new File(FullscreenActivity.m_SavegamePath + "/x.png").exists());
		for (NewsItem item : news.m_NewsItems)
			System.out.println("News gallery shows " + item.m_Title + ": " + item.m_Image);
		// getView decodes two.png from disk, so an intrinsic width of 64 shows that the downloaded
		// file was stored and is readable.
		ImageView image = (ImageView) gallery.getAdapter().getView(1, null, gallery);
		assertEquals(64, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void NewsScreenOpensFullScreenWithItsViews()
	{
		NewsView news = Open(StartOffline());

		assertNotNull(Gallery(news));
		assertNotNull((ImageButton) news.findViewById(R.id.newsclosebutton));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, news.getRequestedOrientation());
		assertTrue((news.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(news.getActionBar());
		assertEquals(R.drawable.newsviewbackground, shadowOf(news.getWindow().getDecorView().getBackground()).getCreatedFromResId());
		Point size = new Point();
		news.getWindowManager().getDefaultDisplay().getSize(size);
		// Window width is display height times 0.923077, truncated by the int cast; for example, a
		// height of 480 gives 443.
		assertEquals((int) (size.y * 0.923077f), news.getWindow().getAttributes().width);
	}

	@Test
	public void CloseButtonFinishesNewsView()
	{
		NewsView news = Open(StartOffline());
		news.findViewById(R.id.newsclosebutton).performClick();
		assertTrue(news.isFinishing());
	}

	@Test
	public void OfflineReadsSavedNewsElseExpansionNews() throws Exception
	{
		Intent intent = StartOffline();
		String expansion = FullscreenActivity.m_ExpansionPath + "/news/ipad";
		CopyStubNews(expansion);
		// Only news_en.xml exists in the folder while the default locale is xx, and the test still
		// expects its three entries, with images under the expansion folder.
		Locale.setDefault(new Locale("xx"));

		NewsView news = Open(intent);
		assertEquals(3, Gallery(news).getAdapter().getCount());
		assertEquals(expansion + "/one.png", news.m_NewsItems.get(0).m_Image);

		// Once a saved copy exists under News, a newly opened NewsView takes it over the expansion
		// copy.
		CopyStubNews(FullscreenActivity.m_SavegamePath + "/News");
		news = Open(intent);
		assertEquals(FullscreenActivity.m_SavegamePath + "/News/one.png", news.m_NewsItems.get(0).m_Image);
	}

	@Test
	public void TappingAnItemOpensItsLinkOrSaysSo() throws Exception
	{
		Intent intent = StartOffline();
		CopyStubNews(FullscreenActivity.m_SavegamePath + "/News");
		NewsView news = Open(intent);
		NewsGallery gallery = Gallery(news);

		// Position 2 is the third entry, and its market link comes back as an ACTION_VIEW intent
		// that Robolectric records.
		gallery.performItemClick(null, 2, 2);
		Intent view = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.example.farm", view.getDataString());

		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, so the first entry's link ends in the toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		gallery.performItemClick(null, 0, 0);
		assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ParseNewsXMLReadsEntriesAndStopsAtABadFile() throws Exception
	{
		NewsView news = Open(StartOffline());
		// Parses the stub straight from the working directory, and the assertion joins the first
		// entry's fields with spaces.
		news.ParseNewsXML("stubs/news/news_en.xml", false);
		NewsItem item = news.m_NewsItems.get(0);
		assertEquals("1 2 2026-11-02 Cats & Dogs The new clinic is open. market://details?id=com.example.clinic",
			item.m_ID + " " + item.m_Update + " " + item.m_Date + " " + item.m_Title + " " + item.m_Message + " " + item.m_Link);

		File bad = new File(FullscreenActivity.m_SavegamePath, "bad.xml");
		// The document ends inside the start tag of entry 4, so the parser fails partway through.
		Files.write(bad.toPath(), "<news><entry id=\"4\"".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped for a buffer to capture the message ParseNewsXML prints on
		// failure, then restored before the asserts.
		System.setOut(new PrintStream(out));
		news.ParseNewsXML(bad.getPath(), false);
		System.setOut(console);
		// The three entries from the first parse remain, and the unfinished entry adds none.
		assertEquals(3, news.m_NewsItems.size());
		assertTrue(out.toString().startsWith("XML Pasing Excpetion = "));
	}
}
