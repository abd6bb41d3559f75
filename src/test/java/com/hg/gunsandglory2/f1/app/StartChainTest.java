/*
 * Tests the start chain. StartActivity unpacks a bundled data.cfbe archive when there is one and
 * then hands on to WelcomeActivity, whose countdown badge starts Main after three seconds or as
 * soon as it is tapped. BundledStart swaps in an asset manager that reads the test's own zip, and
 * it redirects the data path into a temporary folder. bundle() fills BundledStart's static fields,
 * so it must run before startBundled.
 */
package com.hg.gunsandglory2.f1.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.gunsandglory2.f1.view.CountDownView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void withoutBundledArchiveStartGoesStraightToWelcome() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	/** A start with data.cfbe bundled: the test's own zip, served through an asset manager of its own */
	public static class BundledStart extends StartActivity {
		/**
		 * Static because Robolectric creates the activity from its class, so values cannot be
		 * handed to it through a constructor.
		 */
		static AssetManager assets;
		static File dataRoot;

		@Override
		public AssetManager getAssets() {
			return assets;
		}

		@Override
		public String getPath(String path) {
			// For example, /data/data/com.hg.gunsandglory2/levels becomes the same path under the
			// temporary data folder.
			return super.getPath(path).replace("/data/data", dataRoot.getPath());
		}
	}

	/** Bundles data.cfbe with levels/level1.dat for BundledStart; returns where that file unpacks to */
	private File bundle() throws Exception {
		File apk = temporaryFolder.newFile("bundle.apk");
		// The outer zip serves as an apk whose assets/data.cfbe entry holds an inner zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/data.cfbe"));
			ByteArrayOutputStream archive = new ByteArrayOutputStream();
			try (ZipOutputStream data = new ZipOutputStream(archive)) {
				data.putNextEntry(new ZipEntry("levels/level1.dat"));
				data.write("level one".getBytes(StandardCharsets.UTF_8));
			}
			// The inner stream is closed first so its central directory is written before the
			// bytes are copied.
			zip.write(archive.toByteArray());
		}
		// The asset manager constructor and addAssetPath are not public API, so both are reached
		// by reflection.
		BundledStart.assets = AssetManager.class.getDeclaredConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(BundledStart.assets, apk.getPath());
		BundledStart.dataRoot = temporaryFolder.newFolder("data");
		return new File(BundledStart.dataRoot, "com.hg.gunsandglory2/levels/level1.dat");
	}

	/** Starts BundledStart and waits until it hands on to the welcome screen */
	private static void startBundled() throws InterruptedException {
		BundledStart start = Robolectric.buildActivity(BundledStart.class).setup().get();
		// The hand-on does not come within setup, so this waits up to 100 rounds of 20 ms, about 2
		// s, idling the looper each time until an activity is started.
		for (int i = 0; i < 100 && shadowOf(start).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(WelcomeActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bundledArchiveIsUnpackedOnlyOnce() throws Exception {
		File unpacked = bundle();

		startBundled();
		assertEquals("level one", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));

		assertTrue(unpacked.delete());
		startBundled();
		// Gives any background unpacking time to write the file before the check that it is
		// absent.
		Thread.sleep(100);
		assertFalse("the second start unpacks nothing", unpacked.exists());
	}

	@Test
	public void anUnpackingThatFailedRunsAgainOnTheNextStart() throws Exception {
		File unpacked = bundle();
		File levels = unpacked.getParentFile();
		assertTrue(levels.getParentFile().mkdirs());
		// A plain file named levels blocks the folder, so writing the entry fails; the next start
		// is expected to try the unpacking again.
		assertTrue("a file where the folder goes stops the entry", levels.createNewFile());

		startBundled();
		assertFalse(unpacked.exists());

		assertTrue(levels.delete());
		startBundled();
		assertEquals("level one", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void countdownEndsInTheConfiguredActivity() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView badge = countDown(welcome);

		// The first tick shows 3s; 2000 ms later it shows 1s and nothing has been started; 1000 ms
		// more reach 0s, and Main is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3s", badge.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("1s", badge.getText().toString());
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0s", badge.getText().toString());
		assertEquals("com.hg.gunsandglory2.Main", shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void tapOnTheBadgeStartsAtOnce() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		countDown(welcome).performClick();

		assertEquals("com.hg.gunsandglory2.Main", shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// Past the full countdown, to check that the timer, left running, does not start Main a
		// second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals("the countdown starts nothing more", null, shadowOf(welcome).getNextStartedActivity());
	}

	private static CountDownView countDown(WelcomeActivity welcome) {
		// The badge is the first child of the root layout in the content view.
		ViewGroup content = welcome.findViewById(android.R.id.content);
		RelativeLayout root = (RelativeLayout) content.getChildAt(0);
		return (CountDownView) root.getChildAt(0);
	}
}
