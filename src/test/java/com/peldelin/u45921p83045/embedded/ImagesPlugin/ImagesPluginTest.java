/*
 * Exercises the gallery end to end under Robolectric against a local HTTP server that serves
 * stubs/web, taking the host side from GalleryExample. Helpers build a Widget, load a gallery
 * until its cache marker exists, list titles, tap a thumbnail into the viewer and fake swipes.
 * Each test then checks the grid, cache, dialogs, toasts or viewer timing by advancing the main
 * looper's clock in measured steps.
 */
package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import static com.peldelin.u45921p83045.embedded.ImagesPlugin.GalleryExample.online;
import static com.peldelin.u45921p83045.embedded.ImagesPlugin.GalleryExample.start;
import static com.peldelin.u45921p83045.embedded.ImagesPlugin.GalleryExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldelin.u45921p83045.R;
import com.peldelin.u45921p83045.Widget;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImagesPluginTest {

	/**
	 * Started once for the class and shared by every test.
	 */
	private static HttpServer server;

	/** Serves stubs/web on a free port, its XML pointed at that port. */
	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which server.getAddress().getPort() reports
		// afterwards.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .xml go through sample so the URLs inside point back at this server.
			// Other paths, such as images, are sent as raw bytes from stubs/web.
			byte[] body = path.endsWith(".xml") ? sample(path).getBytes("UTF-8") : Files.readAllBytes(Paths.get("stubs/web", path));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	static String sample(String name) throws java.io.IOException {
		// The stub files name localhost:8000, and each occurrence is swapped for the real port.
		// For example, localhost:8000/red.png becomes localhost:54321/red.png when the server got
		// 54321.
		return new String(Files.readAllBytes(Paths.get("stubs/web", name)), "UTF-8")
				.replace("localhost:8000", "localhost:" + server.getAddress().getPort());
	}

	static Widget widget(String xml) {
		Widget widget = new Widget();
		widget.setAppName("Sample");
		widget.setTitle("Holiday");
		// Order 3 puts this gallery's cache in gallery-3 under the cache dir, which several tests
		// open directly.
		widget.setOrder(3);
		widget.setBackgroundColor(Color.BLUE);
		widget.setCachePath(RuntimeEnvironment.getApplication().getCacheDir().getPath());
		widget.setPluginXmlData(xml);
		return widget;
	}

	/** Starts the gallery and waits until every image is fetched and cached. */
	static GridView load(Widget widget) throws Exception {
		GridView grid = start(widget).get().findViewById(R.id.gridview);
		// On a first load this returns with every image on disk. If an earlier load in the same
		// test already wrote cache.md5, it returns as soon as the grid has its adapter.
		waitFor(() -> grid.getAdapter() != null && new File(widget.getCachePath(), "gallery-" + widget.getOrder() + "/cache.md5").exists(), "the cache");
		return grid;
	}

	static String titles(GridView grid) {
		String titles = "";
		for (int count = 0; count < grid.getAdapter().getCount(); count++) {
			// getTitle(10) cuts each title to ten characters, so a long one shows as, for example,
			// A green pi.
			titles += ((ImageItem) grid.getAdapter().getItem(count)).getTitle(10) + ";";
		}
		return titles;
	}

	@Test
	public void hostStartsThePluginMainActivity() throws Exception {
		assertTrue(start(null).get() instanceof ImagesPlugin);
	}

	@Test
	public void galleryFromXml() throws Exception {
		online(true);
		GridView grid = load(widget(sample("gallery.xml")));
		assertEquals("Holiday", ((Activity) grid.getContext()).getTitle());
		// The latest dialog is the loading dialog; by the time the cache exists it has been
		// dismissed.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading...", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		assertEquals("Red;A green pi;Blue;", titles(grid));
		assertEquals(4, grid.getNumColumns());
		assertEquals(Color.BLUE, ((ColorDrawable) grid.getBackground()).getColor());
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-3");
		// Files are named image-<index>, so image-2 holds the third item.
		assertTrue(new File(folder, "image-2").length() > 0);
		// Lets posted notifyDataSetChanged calls run so the first thumbnail has been decoded and
		// set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
	}

	@Test
	public void galleryFromFeedWithDefaultTitleAndBackground() throws Exception {
		online(true);
		Widget widget = widget(sample("feed-gallery.xml"));
		widget.setTitle("");
		widget.setBackgroundColor(0);
		GridView grid = load(widget);
		assertEquals("Blue from ;Red from t;", titles(grid));
		// An empty title and a background of 0 are expected to fall back to Photo Gallery and
		// black.
		assertEquals("Photo Gallery", ((Activity) grid.getContext()).getTitle());
		assertEquals(Color.BLACK, ((ColorDrawable) grid.getBackground()).getColor());
	}

	@Test
	public void cacheServesTheSameXmlAndAChangedXmlReloads() throws Exception {
		online(true);
		load(widget(sample("gallery.xml")));
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-3");
		// The first load has written cache.md5 for this XML; image-0 is deleted so a later refetch
		// can be seen.
		new File(folder, "image-0").delete();

		// Offline, the same XML is served from cache.data. Because cached items keep their paths,
		// image-0 is not fetched again.
		online(false);
		GridView grid = load(widget(sample("gallery.xml")));
		assertEquals("Red;A green pi;Blue;", titles(grid));
		assertFalse(new File(folder, "image-0").exists());
		String changed = sample("gallery.xml").replace("<title>Red</title>", "<title>Rose</title>");
		// Still offline, a changed XML also gets the old cached titles: Red, not Rose.
		assertEquals("Red;A green pi;Blue;", titles(load(widget(changed))));

		// Online, the changed XML is parsed again: Rose appears, image-0 is refetched, and
		// cache.md5 holds the changed XML's digest.
		online(true);
		grid = load(widget(changed));
		assertEquals("Rose;A green pi;Blue;", titles(grid));
		assertTrue(new File(folder, "image-0").exists());
		assertEquals(((ImagesPlugin) grid.getContext()).md5(changed), new String(Files.readAllBytes(new File(folder, "cache.md5").toPath())));
	}

	@Test
	public void offlineWithoutCacheAsksForConnectionAndCloses() throws Exception {
		online(false);
		assertClosesAfterToast(widget(sample("gallery.xml")), "To retrieve data, you must have an Internet connection.");
	}

	@Test
	public void noWidgetOrEmptyXmlCannotInitialize() throws Exception {
		online(true);
		assertClosesAfterToast(null, "Cannot initialize Web plugin.");
		// An empty XML string fails the same way as a missing widget.
		assertClosesAfterToast(widget(""), "Cannot initialize Web plugin.");
	}

	static void assertClosesAfterToast(Widget widget, String toast) throws Exception {
		Activity activity = start(widget).get();
		// The toast is up after 100 ms. At 4900 ms the activity is not yet finishing, and at 5100
		// ms it is, so it closes about five seconds after starting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingTheLoadingDialogClosesTheGallery() throws Exception {
		online(true);
		Activity activity = start(widget(sample("gallery.xml"))).get();
		// Cancelling the loading dialog and running the posted work must finish the activity.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void parsersSkipItemsWithoutImagesAndKeepWhatPrecedesAFault() {
		// The first item has no image URL and is dropped. The second takes its url element and
		// ignores the enclosure, since a URL is already set. The third item is never closed, so
		// the parse fails before adding it. No feed element leaves the feed URL empty.
		EntityParser parser = new EntityParser("<gallery><item><title>No image</title></item>"
				+ "<item><url>http://localhost/1.png</url><enclosure url=\"http://localhost/2.png\"/></item><item><url>http://localhost/3.png</url>");
		parser.parse();
		assertEquals(1, parser.getItems().size());
		assertEquals("http://localhost/1.png", parser.getItems().get(0).getUrl());
		assertEquals("", parser.getFeedUrl());
		// A PNG is not XML, so parsing fails and FeedParser returns an empty list.
		assertEquals(0, new FeedParser("http://localhost:" + server.getAddress().getPort() + "/red.png").parseFeed().size());
	}

	/** Taps a thumbnail of the loaded gallery and starts the viewer from the Intent that the tap sends. */
	static ActivityController<ImagesDetails> tap(Widget widget, int position) throws Exception {
		online(true);
		GridView grid = load(widget);
		// The position doubles as the item id, matching ImagesAdapter.getItemId.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent intent = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(ImagesDetails.class, intent).setup();
	}

	static void swipe(Activity details, float fromX, float toX) {
		View image = details.findViewById(R.id.gallery_image);
		// The whole gesture is a down at fromX and an up at toX on the same row, with no move
		// events between.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void viewerShowsTheTappedImageAndItsPanelHidesAfterFiveSeconds() throws Exception {
		ImagesDetails details = tap(widget(sample("gallery.xml")), 1).get();
		// Position 1 shows as 2 from 3, with the long title cut to its first 50 characters.
		assertEquals("2 from 3", details.getTitle());
		assertEquals("A green picture whose title runs on past fifty cha", ((TextView) details.findViewById(R.id.gallery_image_title)).getText());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.gallery_image_info).getVisibility());
		// The save button stays gone here; the save test adds save_picture before using it.
		assertEquals(View.GONE, details.findViewById(R.id.gallery_btn_save_image).getVisibility());
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) details.findViewById(R.id.gallery_image)).getDrawable()).getBitmap();
		assertEquals(0xFF2E7D32, bitmap.getPixel(0, 0));

		View panel = details.findViewById(R.id.images_bottom_panel);
		// The panel is still visible at 4900 ms and hidden by 5100 ms; a 20 px move then shows it
		// again.
		idle(4900);
		assertEquals(View.VISIBLE, panel.getVisibility());
		idle(200);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		swipe(details, 100, 120);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void swipesSlideWithinTheEndsAndThePositionSurvivesRecreation() throws Exception {
		ActivityController<ImagesDetails> controller = tap(widget(sample("gallery.xml")), 0);
		// From item 1, a rightward move stays put and two leftward moves reach 3. A third leftward
		// move stays at the last item, and a rightward move returns to 2.
		String[] expected = {"1 from 3", "2 from 3", "3 from 3", "3 from 3", "2 from 3"};
		float[] moves = {200, -200, -200, -200, 200};
		for (int count = 0; count < moves.length; count++) {
			swipe(controller.get(), 150, 150 + moves[count]);
			idle(600);
			assertEquals(expected[count], controller.get().getTitle());
		}
		swipe(controller.get(), 200, 100);
		// After one task the slide animation is running and the title still reads 2 from 3; 600 ms
		// later it reads 3 from 3.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(controller.get().findViewById(R.id.gallery_image).getAnimation() instanceof TranslateAnimation);
		assertEquals("2 from 3", controller.get().getTitle());
		idle(600);
		assertEquals("3 from 3", controller.get().getTitle());

		controller.recreate();
		assertEquals("3 from 3", controller.get().getTitle());
	}

	@Test
	public void infoButtonTogglesTheDescriptionWhichHidesAfterTenSeconds() throws Exception {
		ImagesDetails details = tap(widget(sample("gallery.xml")), 0).get();
		View info = details.findViewById(R.id.gallery_image_info);
		View description = details.findViewById(R.id.gallery_image_description_panel);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("A plain red picture.", ((TextView) details.findViewById(R.id.gallery_image_description)).getText());

		// Info shows the description, and tapping the description hides it. A second info tap
		// shows it for 10 s: visible at 9900 ms, hidden at 10000 ms.
		info.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, description.getVisibility());
		description.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, description.getVisibility());
		info.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		idle(9900);
		assertEquals(View.VISIBLE, description.getVisibility());
		idle(100);
		assertEquals(View.INVISIBLE, description.getVisibility());
	}

	@Test
	public void saveWritesAPngOnYesAndNothingOnNo() throws Exception {
		// Storage is marked mounted so saving can write under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Widget widget = widget(sample("gallery.xml"));
		widget.addParameter("save_picture", "1");
		ImagesDetails details = tap(widget, 2).get();
		View save = details.findViewById(R.id.gallery_btn_save_image);
		// Saved pictures go to images/<appName>; Sample comes from widget().
		File folder = new File(Environment.getExternalStorageDirectory(), "images/Sample");

		save.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(folder.exists());

		save.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("image \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.png"));
		assertEquals(240, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}
}
