package com.hg.gunsandglory2.f1.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.hg.gunsandglory2.f1.view.CountDownView;

/**
 * Welcome screen with the count down badge, which starts the game and closes this screen.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		CountDownView.add2Layout(this, layout);
	}
}
