package com.hg.gunsandglory2.f1.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.gunsandglory2.f1.view.CountDownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	@Test
	public void withoutBundledArchiveStartGoesStraightToWelcome() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void countdownEndsInTheConfiguredActivity() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView badge = countDown(welcome);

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
	}

	private static CountDownView countDown(WelcomeActivity welcome) {
		ViewGroup content = welcome.findViewById(android.R.id.content);
		RelativeLayout root = (RelativeLayout) content.getChildAt(0);
		return (CountDownView) root.getChildAt(0);
	}
}
