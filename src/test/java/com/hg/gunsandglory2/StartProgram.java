/*
 * Follows the launcher's start chain on Robolectric. StartActivity's started intent is used to
 * build WelcomeActivity. The looper is then advanced one second at a time while the countdown text
 * is printed, until the welcome screen starts the game. Main is built from that intent, run for
 * three seconds, and printed and drawn. Native graphics mode makes drawing produce real pixels for
 * the saved image.
 */
package com.hg.gunsandglory2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hg.android.cocos2d.CCDirector;
import com.hg.gunsandglory2.f1.app.StartActivity;
import com.hg.gunsandglory2.f1.app.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program on Robolectric the way the launcher does, follows the started activities to
 * the game, lets it run and prints what is on screen; the window is saved as target/screen.png.
 * Not a test: run it with mvn test -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		System.out.println("Activity: " + start.getClass().getName());

		// StartActivity starts the next activity itself; its intent is taken and built by hand,
		// since Robolectric does not follow it.
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		System.out.println("Activity: " + welcome.getClass().getName());
		Intent game = null;
		while (game == null) {
			// findText returns the first text view, which here is the countdown badge, the first
			// child of the root layout.
			System.out.println("  count down: " + findText(welcome.getWindow().getDecorView()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			game = shadowOf(welcome).getNextStartedActivity();
		}
		System.out.println("  count down: " + findText(welcome.getWindow().getDecorView()));
		System.out.println("Starting PSTART activity: " + game.getComponent().getClassName());

		// Built from the welcome screen's own intent, so Main receives whatever that intent
		// carries.
		Main main = Robolectric.buildActivity(Main.class, game).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		printScreen(main);

		// The screen.png system property overrides the output path.
		File png = new File(System.getProperty("screen.png", "target/screen.png"));
		savePng(main, png);
		System.out.println("Window saved as " + png.getAbsolutePath());
	}

	private static void printScreen(Main main) {
		System.out.println("Activity: " + main.getClass().getName());
		// The list also holds dismissed dialogs, so only the ones still showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
				printTexts(dialog.getWindow().getDecorView(), "    ");
			}
		}
		System.out.println("  running scene: " + CCDirector.sharedDirector().runningScene().getClass().getName());
		// Tells whether the loading view is still shown after the three seconds.
		System.out.println("  loader visible: " + (main.findViewById(R.id.Default).getVisibility() == View.VISIBLE));
	}

	private static void printTexts(View view, String indent) {
		// Empty and hidden texts are skipped; buttons are text views too, so they are labelled
		// apart.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
			System.out.println(indent + (view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/**
	 * Depth-first, returns the first text view's text even when it is empty, or null when there is
	 * none.
	 */
	private static String findText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = findText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** The activity's window with the shown dialogs' windows drawn over it */
	private static void savePng(Main main, File file) throws Exception {
		View decor = main.getWindow().getDecorView();
		// Sized from the decor view, so the window must already be laid out, which setup did.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View dialogDecor = dialog.getWindow().getDecorView();
				canvas.save();
				// Each dialog is centred: a 1080 px window and an 800 px dialog give an offset of
				// 140 px.
				canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
				dialogDecor.draw(canvas);
				canvas.restore();
			}
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
