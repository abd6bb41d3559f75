/*
 * Serves as the base activity group for the game. On creation it records itself as the shared
 * instance, keeps the launching intent, and places an empty RelativeLayout over the content area
 * for views shown on top of the game surface. It then starts the framework and checks the content
 * provider authority before the platform's own onCreate runs. Each lifecycle callback and activity
 * result goes to the superclass first and then to PluginRegistry, so plugins see each event after
 * the activity has handled it.
 */
package com.hg.android.cocos2dx;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.PluginRegistry;
import com.hg.framework.core.R;

/** Base class for platform specific main applications */
public abstract class Application extends ActivityGroup {
	
	/**
	 * Set in onCreate and returned by getInstance; it stays null until an instance has been
	 * created.
	 */
	protected static Application instance;
	private RelativeLayout layout;
	private ViewGroup mLayout;
	/**
	 * Holds the intent that started the game and is replaced on each onNewIntent, so
	 * getApplicationIntent returns the latest intent delivered.
	 */
	private Intent mApplicationIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Application.instance = this;
		mApplicationIntent = getIntent();
		
        // Create a view to hold all views that will be displayed
        // on top of the cocos2dx GLSurfaceView that will be created
        // in a derived class
        layout = new RelativeLayout(this);
        // The overlay spans the full width but is only as tall as its children, and it is pinned
        // to the top edge.
        FrameLayout.LayoutParams paramFill = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramFill.gravity = Gravity.TOP;
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		addContentView(layout, paramFill);

		// The framework is started before the authority check below, so a failed check throws
		// after the managers are already configured.
		FrameworkWrapper.startup();

		/* Check whether content provider is configured correctly. */
		if(!getResources().getString(R.string.contentprovider_authority).equals(FrameworkWrapper.getPackageName()+".fileprovider")) {
			// The authority string must equal the package name plus ".fileprovider". For a package
			// a.b the expected value is a.b.fileprovider, and any other value is logged here with
			// both strings.
			StringBuffer sb = new StringBuffer();
			sb.append("Error verifying content provider authority:\n");
			sb.append("Expected: ").append(FrameworkWrapper.getPackageName()).append(".fileprovider\n");
			sb.append("Found: ").append(getResources().getString(R.string.contentprovider_authority)).append("\n");
			sb.append("\n");
			sb.append("###################################################################");
			sb.append("###################################################################");
			sb.append("### Error verifying content provider authority:                 ###");
			sb.append("###                                                             ###");
			sb.append("### To resolve this error, create a res/values/provider.xml     ###");
			sb.append("### with a string named contentprovider_authority.              ###");
			sb.append("### The value of that string must be <packagename>.fileprovider ###");
			sb.append("###                                                             ###");
			sb.append("### See the CoreFramework plugin for an example of this file.   ###");
			sb.append("###################################################################");
			sb.append("###################################################################");
			Log.e("HG-Framework", sb.toString());

			// Throwing here stops startup before super.onCreate is reached.
			throw new RuntimeException("Error verifying content provider authority, see logcat for more information");

		}

        // Called last, after the overlay view, framework startup and provider check have all run.
        super.onCreate(savedInstanceState);
	}

	/** Returns the intent from the onCreate event, that started the first Activity of this game */
	public Intent getApplicationIntent(){
		return mApplicationIntent;
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		// Only stores the new intent, which getApplicationIntent returns from then on.
		mApplicationIntent = intent;
	}
	
	public static Application getInstance() {
		return instance;
	}
	
	/**
	 * Replaces only the field. The view added in onCreate stays in the content view.
	 */
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	public RelativeLayout getLayout() {
		return layout;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PluginRegistry.onStop();
	}

	@Override
	protected void onPause(){
		super.onPause();
		PluginRegistry.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		PluginRegistry.onResume();
	}
	
	@Override
	protected void onRestart(){
		super.onRestart();
		PluginRegistry.onRestart();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		PluginRegistry.onDestroy();
	}
	
}
