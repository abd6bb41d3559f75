/*
 * Shows a small grey circular badge that counts down from three seconds, then opens the activity
 * named by the app's PSTART meta-data entry and closes the hosting Activity. add2Layout builds the
 * view, pins it to the top right of a RelativeLayout and starts the timer. runTimer reposts itself
 * once a second and keeps the pending tick in mTick, so a tap can cancel it and jump straight to
 * finish. The context passed in must be an Activity, because finish casts it to one.
 */
package com.hg.gunsandglory2.f1.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.gunsandglory2.f1.utils.DisplayUtils;

public class CountDownView extends TextView {
	private Paint mPaint = new Paint();
	private int mIndex;
	/** The next tick, removed when a tap finishes first */
	private Runnable mTick;

	public CountDownView(Context context) {
		super(context);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.LTGRAY);
		this.setGravity(Gravity.CENTER);
		this.setTextSize(14);
		this.setTextColor(getResources().getColor(android.R.color.white));
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the pending tick keeps the countdown from calling finish a second time
				// after the tap.
				removeCallbacks(mTick);
				finish();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The circle's radius is half the width, so it fills the square 35dp view; drawing it
		// before super.onDraw puts the countdown text on top.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2,
				mPaint);
		canvas.restore();
		super.onDraw(canvas);
	}

	public final static CountDownView add2Layout(Context context,
			ViewGroup layout) {
		CountDownView countDownView = new CountDownView(context);
		countDownView.mIndex = 3;
		// A delay of 0 posts the first tick at once, so the text reads 3s, 2s, 1s and 0s one
		// second apart, and finish runs on the 0s tick about three seconds after the view is
		// added.
		countDownView.runTimer(countDownView.mIndex, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DisplayUtils.dip2px(context, 35),
				DisplayUtils.dip2px(context, 35));
		params.rightMargin = DisplayUtils.dip2px(context, 25);
		params.topMargin = DisplayUtils.dip2px(context, 25);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(countDownView, params);

		return countDownView;
	}

	private void runTimer(final int index, long delayTime) {
		this.postDelayed(mTick = new Runnable() {

			@Override
			public void run() {
				mIndex = index;
				CountDownView.this.setText(index + "s");
				if (index > 0)
					runTimer(index - 1, 1000);
				else
					finish();
			}
		}, delayTime);
	}

	private void finish() {
		String mainActivity = "";
		try {
			ApplicationInfo appInfo = this
					.getContext()
					.getPackageManager()
					.getApplicationInfo(getContext().getPackageName(),
							PackageManager.GET_META_DATA);
			mainActivity = appInfo.metaData.getString("PSTART");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setClassName(this.getContext(), mainActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getContext().startActivity(intent);
		((Activity) this.getContext()).finish();
	}
}
