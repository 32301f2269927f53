/*
 * Drives the gallery under Robolectric the way a host app would. It fills a Widget, marks the
 * device online and starts the activity the plug-in names. It then pumps the main looper until the
 * grid has an adapter and the cache marker appears, and prints what it finds. ImagesPluginTest
 * reuses its start, online and waitFor helpers.
 */
package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.GridView;

import com.peldelin.u45921p83045.R;
import com.peldelin.u45921p83045.Widget;
import com.peldelin.u45921p83045.plugin.PluginInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The start: plays the host app. Run by name with -Dtest=GalleryExample (-Dxml=FILE picks the
 * plug-in XML; stubs/web/gallery.xml by default), with the sample server up.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {

	@Test
	public void run() throws Exception {
		Widget widget = new Widget();
		widget.setAppName("Sample");
		widget.setCachePath(new File("target/example-cache").getAbsolutePath());
		// The XML path comes from the xml system property, relative to the working directory, and
		// is read as UTF-8.
		widget.setPluginXmlData(new String(Files.readAllBytes(Paths.get(System.getProperty("xml", "stubs/web/gallery.xml"))), "UTF-8"));
		online(true);

		final GridView grid = start(widget).get().findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null, "the grid");
		System.out.println("Title: " + ((Activity) grid.getContext()).getTitle());
		System.out.println("Grid: " + grid.getAdapter().getCount() + " images in " + grid.getNumColumns() + " columns");
		// ImagesAdapter writes cache.md5 only after every item has its file and at least one was
		// fetched. Its presence therefore means all images are on disk. Order is never set, so the
		// folder is gallery-0.
		waitFor(() -> new File(widget.getCachePath(), "gallery-0/cache.md5").exists(), "every image");
		for (int count = 0; count < grid.getAdapter().getCount(); count++) {
			ImageItem item = (ImageItem) grid.getAdapter().getItem(count);
			System.out.println("  " + item.getTitle(50) + " <- " + item.getUrl() + " in " + item.getPath());
		}
	}

	/** The host's part: asks the plug-in for its main activity and starts it with the widget. */
	static ActivityController<? extends Activity> start(Widget widget) throws Exception {
		PluginInterface plugin = new ImagesPluginInterface();
		// The loader is a lambda returning 0; ImagesPluginInterface only stores it.
		plugin.SetPluginLoader((activity, pluginPath, name, prefix, className) -> 0);
		plugin.SetApplicationPackage("com.peldelin.u45921p83045");
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), plugin.getPluginMainActivityName());
		// A null widget starts the activity with no Widget extra, the failure case
		// ImagesPluginTest uses.
		if (widget != null) {
			intent.putExtra("Widget", widget);
		}
		// setup() runs create, start and resume, so the activity has already run onCreate when
		// returned.
		return Robolectric.buildActivity(Class.forName(plugin.getPluginMainActivityName()).asSubclass(Activity.class), intent).setup();
	}

	/** Being online is the host's state. */
	static void online(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until done holds, for 15 s at most. */
	static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
		// Checks the condition before each looper pass and sleeps 20 ms between passes. This lets
		// background fetch threads progress while posted main-thread work such as
		// notifyDataSetChanged runs.
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last pass runs tasks posted after the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
