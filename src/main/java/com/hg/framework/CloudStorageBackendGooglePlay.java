/*
 * Connects the framework's cloud storage manager to Google Play Games saved games (snapshots).
 * Each request from the manager starts an AsyncTask: SnapshotAPI is called in doInBackground, and
 * onPostExecute reads the status and fires CloudStorageManager events tagged with the module
 * identifier. Four maps carry state between calls. The metadata cache is filled by loading or by a
 * UI selection and is read by delete and cover image requests. The open snapshot map is filled by
 * opening or by resolving a conflict and is needed by save. The conflict id and contents pair is
 * kept from a detected conflict until resolveSnapshotConflict. init must run first so that the
 * game helper exists, and the sign-out callback empties every map.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;
import com.hg.framework.manager.CloudStorageBackend;
import com.hg.framework.manager.CloudStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays three roles: backend for the cloud storage manager, listener for GameHelper sign-in and
 * sign-out callbacks, and receiver of the activity result from the snapshot selection UI.
 */
public class CloudStorageBackendGooglePlay implements CloudStorageBackend, GameHelper.GameHelperListener, IActivityResultListener {
		
	/**
	 * Backend Data configuration key to enable debug logs. 
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
		
	/**
	 * Game helper.
	 */
	private GameHelper mGameHelper = null;
	
	/**
	 * Snapshot conflict identifier mapped by snapshot identifier.
	 */
	private HashMap<String, String> mConflictIdentifier = new HashMap<String, String>();
	
	/**
	 * Snapshot conflict contents mapped by snapshot identifier.
	 */
	private HashMap<String, SnapshotContents> mConflictContents = new HashMap<String, SnapshotContents>(); 
	
	/**
	 * Opened snapshots mapped by snapshot identifier.
	 */
	private HashMap<String, Snapshot> mOpenSnapshots = new HashMap<String, Snapshot>();
	
	/**
	 * Cached snapshot metadata mapped by snapshot identifier.
	 */
	private HashMap<String, SnapshotMetadata> mSnapshotMetaData = new HashMap<String, SnapshotMetadata>();
	
	/**
	 * Module identifier.
	 */
	private String mModuleIdentifier;
	
	/**
	 * Whether or not debug logs should be written. 
	 */
	private boolean mEnableDebugLogs;
	
	/**
	 * Request code to identify external activity result.
	 * 
	 * Used for showing snapshot UI.
	 */
	private int mShowSnapshotsRequestCode;
	
	/**
	 * Creates a new Google Play Cloud Storage Backend.
	 * 
	 * @param identifier Module identifier.
	 * @param backendData Backend data.
	 */
	public CloudStorageBackendGooglePlay(String identifier, HashMap<String, String> backendData) {
		// store module identifier
		mModuleIdentifier = identifier;
		
		// check for debug logs
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
		
		// request client api clients
		if ( FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", backendData, false) ) {
			// These flags are static on the wrapper class and are only ever set to true here. A
			// request made by this backend therefore stays set for every other user of that class
			// for the rest of the process.
			GooglePlayServicesWrapper.hasGamesClient = true;
		}					
		// Same pattern as the games flag: a missing or false property leaves the current value
		// untouched rather than clearing it.
		if ( FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", backendData, false) ) {
			GooglePlayServicesWrapper.hasCloudClient = true;
		}			
	}	
	
	/**
	 * Until init runs, mGameHelper is null, so login reports failure at once and isAuthorized is
	 * false. The request code returned by the registry is what showSnapshots passes to
	 * startActivityForResult.
	 */
	@Override
	public void init() {
		// get game helper and attach to it
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);		
		// Keeping the returned code is required, because dispose needs the same value to
		// unregister this listener.
		mShowSnapshotsRequestCode = PluginRegistry.registerActivityResultListener(this);		
	}

	/**
	 * Reverses init in the opposite order. The cached maps are not cleared here, only on the
	 * sign-out callback.
	 */
	@Override
	public void dispose() {
		PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
		GooglePlayServicesWrapper.getInstance().detachClient(this);
		// With the helper null, any later login fires failure and isAuthorized returns false, so
		// save and conflict resolution produce null results.
		mGameHelper = null;		
	}

	@Override
	public void login() {
		// The helper is missing before init or after dispose. In that case failure is reported
		// immediately. Otherwise the outcome arrives later through onSignInSucceeded or
		// onSignInFailed.
		if ( mGameHelper != null ) {		
			mGameHelper.beginUserInitiatedSignIn();
		}
		else {
			// fire failure event
			CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}

	@Override
	public void logout() {
		// Sign-out is only requested while signed in, so a call while logged out does nothing and
		// fires no event.
		if ( isAuthorized() ) {
			mGameHelper.signOut();
		}		
	}

	@Override
	public void onClosedUI() { /* not needed */ }

	/**
	 * Opened snapshots are dropped here without being committed. A later saveSnapshot for such a
	 * name finds no entry and reports save failure.
	 */
	@Override
	public void onSignOut() {
		// purge all cached data
		mConflictIdentifier.clear();
		mConflictContents.clear();
		mOpenSnapshots.clear();
		mSnapshotMetaData.clear();
	}

	@Override
	public void onPlayServicesWillStop() { /* not needed */ }

	@Override
	public boolean isCloudStorageAvailable() {
		// Availability is exactly the sign-in check. saveSnapshot and resolveSnapshotConflict
		// repeat it on the background thread just before they touch the service.
		return isAuthorized();
	}

	@Override
	public void showSnapshots(String title, boolean allowAdd, boolean allowDelete) {
		// get snapshot selection activity intent and invoke it
		Intent intent = SnapshotAPI.getSelectSnapshotIntent(mGameHelper, title, allowAdd, allowDelete);
		// A null intent counts as a UI that could not open. The closed event is still fired, so
		// the caller hears back either way. A shown UI reports back through onActivityResult.
		if ( intent != null ) {
			FrameworkWrapper.getActivity().startActivityForResult(intent, mShowSnapshotsRequestCode);
		}
		else {
			// fire UI closed as UI failed to open
			CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		}
	}

	@Override
	public void loadSnapshots(final boolean forceReload) {
		if ( mEnableDebugLogs ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshots()\n");
			buffer.append("    Force reload: ").append(forceReload?"true":"false").append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// The load runs on a background thread, and onPostExecute runs on the main thread, which
		// is where this method touches the metadata cache. A null result and any status other than
		// the two accepted codes both end in load failure.
		AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult> task = new AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult>() {
			protected Snapshots.LoadSnapshotsResult doInBackground(Void... params) {
				// load snapshots
				return SnapshotAPI.load(mGameHelper, forceReload);								
			}

			protected void onPostExecute(Snapshots.LoadSnapshotsResult result) {
				// check load result
				if ( result == null ) {
					CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
				}
				else {
					// A non-null result is required before reading the status, since the status is
					// read through the result object.
					int statusCode = result.getStatus().getStatusCode();
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");	
						buffer.append("    Status: ").append(statusCode).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());
					}
									
					// status 0 is ok, status 3 still delivers (stale) data
					if ( statusCode == GamesStatusCodes.STATUS_OK || statusCode == 3 ) {
						// get snapshot names
						SnapshotMetadataBuffer buffer = result.getSnapshots();
						ArrayList<String> snapshotList = new ArrayList<String>();						
						// Every unique name in the buffer goes into the returned list, even when
						// its cached metadata is kept unchanged below.
						int n = buffer.getCount();
						for ( int i = 0; i <  n; i++ ) {
							// get snapshot
							SnapshotMetadata element = buffer.get(i);
							
							// append to snapshot list						
							snapshotList.add(element.getUniqueName());
							
							// log details only if debug logs are enabled
							if ( mEnableDebugLogs ) {
								StringBuilder logBuffer = new StringBuilder();
								logBuffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): onSnapshotsLoaded()\n");
								logBuffer.append("    ID: ").append(element.getSnapshotId()).append("\n");
								logBuffer.append("    Name: ").append(element.getUniqueName()).append("\n");
								logBuffer.append("    Title: ").append(element.getTitle()).append("\n");
								logBuffer.append("    Description: ").append(element.getDescription()).append("\n");
								logBuffer.append("    Playtime: ").append(element.getPlayedTime()).append("\n");
								logBuffer.append("    Last Modified: ").append(element.getLastModifiedTimestamp()).append("\n");
								logBuffer.append("    Cover Image URL: ").append(element.getCoverImageUri());
								FrameworkWrapper.logDebug(logBuffer.toString());
							}
							
							// cache snapshot metadata
							SnapshotMetadata data = mSnapshotMetaData.get(element.getUniqueName());
							// A cache entry is replaced when the loaded metadata is as new or
							// newer. Cached 2000, loaded 1500: the old entry stays and no native
							// snapshot event fires. Loaded 2000: the entry is replaced and the
							// event fires. Played time arrives in milliseconds and is passed on as
							// whole seconds, so 90500 becomes 90.
							if ( data == null || data.getLastModifiedTimestamp() <= element.getLastModifiedTimestamp() ) {
								// freeze() makes a copy that stays valid after the buffer is
								// released below. Storing the buffer element itself would leave a
								// dead reference in the cache.
								mSnapshotMetaData.put(element.getUniqueName(), element.freeze());
								
								// create native snapshot
								CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, element.getUniqueName(), element.getDescription(), element.getPlayedTime() / 1000, element.getLastModifiedTimestamp(), null);
							}								
						}
						// Release happens after the loop because every element read and every name
						// copied comes from this buffer.
						buffer.release();

						// build snapshot name array						
						String[] snapshotIdentifiers = new String[snapshotList.size()];
						// toArray fills the pre-sized array, and its length equals the number of
						// snapshots in the buffer, including ones whose cache entry was not
						// replaced.
						snapshotIdentifiers = snapshotList.toArray(snapshotIdentifiers);
						
						// fire success
						CloudStorageManager.fireOnLoadSnapshotsSuccess(mModuleIdentifier, snapshotIdentifiers);
					}
					else {
						CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
					}
				}
			}
		};
		task.execute();	
	}	
	
	@Override
	public void openSnapshot(final String snapshotIdentifier, final boolean createIfNotExists) {
		if ( mEnableDebugLogs ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
			buffer.append("    FileName: ").append(snapshotIdentifier).append("\n");
			buffer.append("    CreateIfNotExists: ").append(createIfNotExists?"true":"false").append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// Opening has three outcomes. OK delivers the data and keeps the snapshot open for saving.
		// A conflict is either settled automatically when creating, or kept for the caller to
		// resolve. Anything else, including a null result, fires open failure.
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				// load snapshot
				return SnapshotAPI.open(mGameHelper, snapshotIdentifier, createIfNotExists);
			}

			protected void onPostExecute (Snapshots.OpenSnapshotResult result) {
				if ( result == null ) {
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else {
					int statusCode = result.getStatus().getStatusCode();		
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");	
						buffer.append("    onPostExecute: ").append(statusCode);	
						FrameworkWrapper.logDebug(buffer.toString());				
					}
					
					// Only this status yields a readable snapshot. The conflict branch below works
					// with two versions instead.
					if ( statusCode == GamesStatusCodes.STATUS_OK ) {
						try {
							// get snapshot contents
							Snapshot snapshot = result.getSnapshot();										
							SnapshotMetadata element = snapshot.getMetadata();
							// If readFully throws, the catch below fires open failure, and the
							// snapshot is not stored as open. The "new" flag passed on success is
							// true only when creating and the contents are null or empty. Creating
							// a fresh slot gives true, while opening an existing 120-byte slot
							// with create allowed gives false.
							byte[] data = snapshot.getSnapshotContents().readFully();

							// log details only if debug logs are enabled
							if ( mEnableDebugLogs ) {
								StringBuilder logBuffer = new StringBuilder();
								logBuffer.append("    ID: ").append(element.getSnapshotId()).append("\n");
								logBuffer.append("    Name: ").append(element.getUniqueName()).append("\n");
								logBuffer.append("    Title: ").append(element.getTitle()).append("\n");
								logBuffer.append("    Description: ").append(element.getDescription()).append("\n");
								logBuffer.append("    Playtime: ").append(element.getPlayedTime()).append("\n");
								logBuffer.append("    Last Modified: ").append(element.getLastModifiedTimestamp()).append("\n");
								logBuffer.append("    Cover Image URL: ").append(element.getCoverImageUri()).append("\n");
								logBuffer.append("    Data Size: ").append((data != null ? data.length : "<null>"));
								FrameworkWrapper.logDebug(logBuffer.toString());
							}
																			
							// store open snapshot
							mOpenSnapshots.put(snapshotIdentifier, snapshot);						
							
							// create native snapshot
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000, snapshot.getMetadata().getLastModifiedTimestamp(), data);
							
							// fire open snapshot success event
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, createIfNotExists && (data == null || data.length == 0));	
						}
						catch (IOException e) {
							// fire open snapshot error event
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						}
					} 
					else if ( statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
						// snapshot conflict
						if ( createIfNotExists ) {																										
							// A conflict during create is settled without the caller, by writing
							// empty data. The caller then receives an open event rather than a
							// conflict event.
							resolveSnapshotCreateConflict(result);																											
						}
						else {
							// keep conflict data
							mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());						
							mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
														
							// fire create native snapshot for both snapshot versions and fire on conflict detected event
							receivedSnapshotConflictData(result, snapshotIdentifier);
							
							// don't close opened snapshot, will be needed later for conflict resolution
						}
					}
					else {
						// Statuses other than OK and conflict end here, and no state is kept for
						// this identifier.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		};
		task.execute();	
	}
	
	@Override
	public void saveSnapshot(final String snapshotIdentifier, final String description, final long duration, final byte[] data) {
		if ( mEnableDebugLogs ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): loadSnapshot()\n");
			buffer.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
			buffer.append("    Description: ").append(description).append("\n");
			buffer.append("    Duration: ").append(duration).append("\n");
			buffer.append("    DataSize: ").append((data != null ? data.length : "<null>")).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// Saving only works on a snapshot that an earlier successful open or resolution put into
		// the open map under this identifier. Without one, or when not signed in, doInBackground
		// returns null and save failure fires.
		AsyncTask<Void, Void, Snapshots.CommitSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.CommitSnapshotResult>() {
			protected Snapshots.CommitSnapshotResult doInBackground(Void... params) {
				// commit snapshot
				Snapshots.CommitSnapshotResult result = null;
				Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
				// Both the snapshot and its contents must be present, because the new bytes are
				// written into those contents before the commit.
				if ( isCloudStorageAvailable() && snapshot != null && snapshot.getSnapshotContents() != null ) {
					// save data to open snapshot
					snapshot.getSnapshotContents().writeBytes(data);
		    	
			    	// build meta data change
			    	SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
			    	builder.setDescription(description); 
			    	// The caller gives seconds and the metadata takes milliseconds, so a duration
			    	// of 90 is stored as 90000.
			    	builder.setPlayedTimeMillis(duration*1000);
			    	// The cover image comes from a PNG in the app's files directory named after
			    	// the identifier. Slashes and backslashes become underscores, so "slot/1"
			    	// reads "_snapshot_slot_1.png". A missing file decodes to null and leaves the
			    	// cover unchanged. Any error is only logged, and the save goes ahead.
			    	try {
				    	// load cover image
				    	String fileName = "_snapshot_" + snapshotIdentifier + ".png";
				    	File filesPath = FrameworkWrapper.getActivity().getFilesDir();
				    	if ( filesPath != null ) {
				    		String internalPath = filesPath.getAbsolutePath() + "/" + fileName.replace("/", "_").replace("\\", "_");					    		
				    		Bitmap bitmap = BitmapFactory.decodeFile(internalPath);
				    		if ( bitmap != null ) {
				    			// set cover image
					    		builder.setCoverImage(bitmap);
				    		}
				    	}
			    	}
			    	catch (Throwable e) {
			    		// failed to load cover image, just log error
			    		FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());		    	
			    	}
			    	SnapshotMetadataChange metaData = builder.build();
					
					// The commit also closes the snapshot. That is why success removes it from the
					// open map, and a later save needs a new open first.
					result = SnapshotAPI.commitAndClose(mGameHelper, snapshot, metaData);
				}
				return result;								
			}

			protected void onPostExecute(Snapshots.CommitSnapshotResult result) {
				if ( result != null ) {
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): saveAndCloseSnapshot()\n");
						buffer.append("    onPostExecute Status: ").append(result.getStatus().getStatusCode()).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());			
					}		
					
					
					// On a non-OK status the entry stays in the open map and only failure is
					// reported.
					if ( result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK ) {										
						SnapshotMetadata element = result.getSnapshotMetadata();
						
						// log details only if debug logs are enabled
						if ( mEnableDebugLogs ) {
							StringBuilder buffer = new StringBuilder();
							buffer.append("    ID: ").append(element.getSnapshotId()).append("\n");
							buffer.append("    Name: ").append(element.getUniqueName()).append("\n");
							buffer.append("    Title: ").append(element.getTitle()).append("\n");
							buffer.append("    Description: ").append(element.getDescription()).append("\n");
							buffer.append("    Playtime: ").append(element.getPlayedTime()).append("\n");
							buffer.append("    Last Modified: ").append(element.getLastModifiedTimestamp()).append("\n");
							buffer.append("    Cover Image URL: ").append(element.getCoverImageUri()).append("\n");										
							FrameworkWrapper.logDebug(buffer.toString());
						}		
						
						// remove opened snapshot from cache, as it is now closed
						mOpenSnapshots.remove(snapshotIdentifier);
				
						// The success event fires after the open map entry is removed.
						CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					}
					else {
						// fire event for failure
						CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
				else {
					// fire event for failure
					CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
			}
		};
		task.execute();	
	}
	
	@Override
	public void deleteSnapshot(final String snapshotIdentifier) {
		if ( mEnableDebugLogs ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
			buffer.append("    SnapshotIdentifier: ").append(snapshotIdentifier).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// Both cache entries are removed on this thread before the delete result is known, so a
		// failed delete also leaves no cached metadata or open snapshot. element is null when the
		// name was never loaded or selected.
		final SnapshotMetadata element = mSnapshotMetaData.remove(snapshotIdentifier);
		mOpenSnapshots.remove(snapshotIdentifier);
		AsyncTask<Void, Void, Snapshots.DeleteSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.DeleteSnapshotResult>() {
			protected Snapshots.DeleteSnapshotResult doInBackground(Void... params) {
				return SnapshotAPI.delete(mGameHelper, element);								
			}

			protected void onPostExecute (Snapshots.DeleteSnapshotResult result) {
				// A null result from the delete call is reported as failure. The cache entries
				// removed above are not restored.
				if ( result == null ) {
					CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else {
					int statusCode = result.getStatus().getStatusCode();				
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): deleteSnapshot()\n");
						buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());			
					}
					
					if ( statusCode == GamesStatusCodes.STATUS_OK ) {										
						// fire delete event
						CloudStorageManager.fireOnDeleteSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					}
					else {
						// fire event for failure
						CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}					
				}
			}
		};
		task.execute();		
	}
	
	/**
	 * Finishes a conflict that an open or an earlier resolution kept. The caller's bytes and
	 * metadata are written into the kept resolution contents and sent with the caller's conflict
	 * id and the kept snapshot id. The outcome is reported through open events, because a
	 * resolution leaves an opened snapshot.
	 */
	@Override
	public void resolveSnapshotConflict(final String snapshotIdentifier, final String conflictIdentifier, final String description, final long duration, final byte[] data) {
		if ( mEnableDebugLogs ) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
			buffer.append("    Snapshot Identifier: ").append(snapshotIdentifier).append("\n");
			buffer.append("    Conflict Identifier: ").append(conflictIdentifier).append("\n");
            buffer.append("    Description: ").append(description).append("\n");
            buffer.append("    Duration: ").append(duration).append("\n");
            buffer.append("    Data Size: ").append((data != null ? data.length : "<null>")).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				Snapshots.OpenSnapshotResult result = null;
				
				// get conflict contents
				SnapshotContents contents = mConflictContents.get(snapshotIdentifier);
				String contentsIdentifier = mConflictIdentifier.get(snapshotIdentifier);
				// Resolution needs sign-in and both kept values. If any of them is missing, the
				// null result becomes open failure and the kept data stays in place.
				if ( isCloudStorageAvailable() && contents != null && contentsIdentifier != null ) {
					contents.writeBytes(data);
					
					SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
					builder.setDescription(description);
					// The long literal keeps the multiply in long arithmetic, so 90 seconds
					// becomes 90000 milliseconds.
					builder.setPlayedTimeMillis(duration*1000L);
							    	
					try {
				    	// load cover image
				    	String fileName = "_snapshot_" + snapshotIdentifier + ".png";
				    	File filesPath = FrameworkWrapper.getActivity().getFilesDir();
				    	if ( filesPath != null ) {
				    		// The cover file name is built the same way as in saveSnapshot, so a
				    		// cover prepared for that identifier applies to both save and
				    		// resolution.
				    		String internalPath = filesPath.getAbsolutePath() + "/" + fileName.replace("/", "_").replace("\\", "_");
				    		
				    		Bitmap bitmap = BitmapFactory.decodeFile(internalPath);
				    		if ( bitmap != null ) {
					    		builder.setCoverImage(bitmap);
				    		}
				    	}
					}
					catch (Throwable e) {
						// failed to load cover image, just log error
						FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());		    	
					}
			    	SnapshotMetadataChange metaData = builder.build();
					
			    	// The conflict id comes from the caller, while the snapshot id comes from the
			    	// map filled when the conflict was detected.
			    	result = SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, contentsIdentifier, metaData, contents);
				}
				return result;								
			}

			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				if ( result == null ) {
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else {
					int statusCode = result.getStatus().getStatusCode();
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotConflict()\n");
						buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());			
					}
					
					// On success the kept conflict data is dropped and the snapshot is stored as
					// open, so a following saveSnapshot can commit it. The "new" flag is always
					// false here.
					if ( statusCode == GamesStatusCodes.STATUS_OK ) {
						// remove cached conflict contents
						mConflictContents.remove(snapshotIdentifier);
						mConflictIdentifier.remove(snapshotIdentifier);
						
						// store open snapshot						
						mOpenSnapshots.put(snapshotIdentifier, result.getSnapshot());
						
						// just fire get events as conflict is resolved. 
						CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, false);
					}					
					else if ( statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
						// keep the new conflict's contents in place of the old ones
						mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
						// A new conflict replaces the previously kept data, so it can be resolved
						// next, and is reported through the conflict events only.
						mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());
						
						// fire create native snapshot for both snapshot versions and fire on conflict detected event
						receivedSnapshotConflictData(result, snapshotIdentifier);
					}
					else {
						// On failure the kept conflict data is left untouched, so the caller can
						// attempt the resolution again.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}					
				}
			}
		};
		task.execute();	
	}
	
	@Override
	public void requestCoverImage(final String snapshotIdentifier) {		
        // get cached snapshot metadata from previous request
        SnapshotMetadata element = mSnapshotMetaData.get(snapshotIdentifier);
        // Metadata is only cached by loadSnapshots and the selection UI. A name never seen there,
        // or one without a cover, gets a null image event straight away. Otherwise ImageManager
        // loads the URI asynchronously and DownloadImageTask fires the event.
        if ( element == null || element.getCoverImageUri() == null ) {                					
        	// element has no cover image - return null image
        	CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, snapshotIdentifier, null);
        }
        else {
        	// start async preparation
        	ImageManager.create(FrameworkWrapper.getActivity()).loadImage(new DownloadImageTask(snapshotIdentifier), element.getCoverImageUri());       	
        }				
	}
	
	/**
	 * Checks if the Google Play API Client is available.
	 * @return <code>true</code> if client is available, else <code>false</code>.
	 */
	private boolean isAuthorized() {
		// Short-circuit order matters: the helper is checked for null before its client and
		// sign-in state are queried.
		return mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn();
	}

	/**
	 * A pending snapshot held by the helper is announced before login success, after its native
	 * snapshot is created. Its metadata is not added to the cache here.
	 */
	@Override
	public void onSignInSucceeded(GameHelper helper) {
		// check for pending snapshot
		if ( helper != null && helper.hasSnapshot() ) {
			SnapshotMetadata element = helper.getSnapshot();
			CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, element.getUniqueName(), element.getDescription(), element.getPlayedTime() / 1000L, element.getLastModifiedTimestamp(), null);
			// The pending flag comes from the helper and tells the caller whether the pending
			// snapshot is a new one.
			CloudStorageManager.fireOnPendingSnapshotReceived(mModuleIdentifier, element.getUniqueName(), helper.isNewSnapshot());
		}
		
		// Login success fires whether or not a pending snapshot was present.
		CloudStorageManager.fireOnLoginSuccess(mModuleIdentifier);			
	}

	@Override
	public void onSignInFailed() {
		CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The closed event fires first for every result, including a cancelled UI. Selection
		// handling follows only for RESULT_OK with metadata in the intent.
		CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		if ( resultCode == Activity.RESULT_OK ) {			
			SnapshotMetadata element = SnapshotAPI.getSnapshotFromBundle(data);			
			// A selected snapshot replaces any cached metadata unconditionally, unlike
			// loadSnapshots, which compares timestamps first.
			if ( element != null ) {
				// The extra reports whether the user picked the add-new entry. It defaults to
				// false when absent.
				boolean isNewSnapshot = data.getBooleanExtra("com.google.android.gms.games.SNAPSHOT_NEW", false);
				
				// add or replace meta data
				mSnapshotMetaData.put(element.getUniqueName(), element);

				// create native snapshot
				CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, element.getUniqueName(), element.getDescription(), element.getPlayedTime() / 1000, element.getLastModifiedTimestamp(), null);
				// The selected event follows native snapshot creation, so the native side already
				// has the snapshot when told about the selection.
				CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, element.getUniqueName(), isNewSnapshot);
			}
		}
	}
	
	/**
	 * Loads the opened and remote snapshot data and fires the CreateNative* 
	 * and OnOpenSnapshotConflictEvents.
	 * 
	 * @param result snapshot open result indicating a conflict.
	 * @param fileName Snapshot name.
	 */
	private void receivedSnapshotConflictData(Snapshots.OpenSnapshotResult result, String fileName) {	
		// The conflicting snapshot is reported as the local version, and the result's snapshot as
		// the remote version. Both carry the same conflict id and the caller's name. A failed read
		// is only logged and sends null data, so both native versions and the conflict event are
		// always fired.
		String conflictIdentifier;
		Snapshot snapshot;
		SnapshotMetadata metaData;
		String description;
		long playtime;
		long timestamp;
		byte[] data;
	
		// local data
		conflictIdentifier = result.getConflictId();
		snapshot = result.getConflictingSnapshot();
		metaData = snapshot.getMetadata();
		description = metaData.getDescription();
		playtime = metaData.getPlayedTime();
		timestamp = metaData.getLastModifiedTimestamp();
		data = null;
		try {
			data = snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			FrameworkWrapper.logError("    Failed to load local snapshot data");
		}
    	catch (NullPointerException e) {
			FrameworkWrapper.logError("    Failed to load local snapshot data:" + e.getMessage());
    	}
		// Played time goes out in whole seconds, for example 61999 milliseconds becomes 61.
		CloudStorageManager.fireCreateNativeConflictDataLocal(mModuleIdentifier, conflictIdentifier, fileName, description, playtime / 1000, timestamp, data);
		
		// remote data
		snapshot = result.getSnapshot();
		// The same variables are reused for the second version after the local event has already
		// consumed the first set.
		metaData = snapshot.getMetadata();
		description = metaData.getDescription();
		playtime = metaData.getPlayedTime();
		timestamp = metaData.getLastModifiedTimestamp();
		data = null;
		try {
		data = snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			FrameworkWrapper.logError("    Failed to load local snapshot data");
		}
		catch(NullPointerException ex){
			FrameworkWrapper.logError("exeption: " + ex.getMessage());
		}
		// The conflict event comes last, after the native side has received both versions.
		CloudStorageManager.fireCreateNativeConflictDataRemote(mModuleIdentifier, conflictIdentifier, fileName, description, playtime / 1000, timestamp, data);
		
		// fire conflict event
		CloudStorageManager.fireOnOpenSnapshotConflict(mModuleIdentifier, fileName, result.getConflictId());
	}
	
	/**
	 * Automatically tries to resolve the snapshot create conflict.
	 * 
	 * @param conflictResult Snapshot open result indicating a conflict during create. 
	 */
	private void resolveSnapshotCreateConflict(final Snapshots.OpenSnapshotResult conflictResult) {
		// The identifier here is the server snapshot id from the conflict result. It is used as
		// the resolution target, the open map key and the event identifier. Each round resolves
		// with empty data, a blank description and zero play time. A repeated conflict status
		// starts another round with a new task, for as long as that status keeps coming back.
		final String snapshotIdentifier = conflictResult.getSnapshot().getMetadata().getSnapshotId();
		
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				String conflictIdentifier = conflictResult.getConflictId();
				SnapshotContents contents = conflictResult.getResolutionSnapshotContents();
				// An empty array makes the resolved snapshot start with no data.
				contents.writeBytes(new byte[0]);
				
				SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();	
				builder.setDescription("");
				builder.setPlayedTimeMillis(0);
		    	SnapshotMetadataChange metaData = builder.build();
		    			    	
		    	return SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, snapshotIdentifier, metaData, contents);
			}

			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				if ( result == null ) {
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				else {
					int statusCode = result.getStatus().getStatusCode();
					if ( mEnableDebugLogs ) {
						StringBuilder buffer = new StringBuilder();
						buffer.append("CloudStorageBackendGooglePlay(").append(mModuleIdentifier).append("): resolveSnapshotCreateConflict()\n");
						buffer.append("    onPostExecute Status: ").append(statusCode).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());			
					}
					
					try {
						// get snapshot contents
						Snapshot snapshot = result.getSnapshot();			
						// The snapshot is stored as open before its contents are read. A read
						// failure then fires open failure, but the map entry stays.
						if ( statusCode == GamesStatusCodes.STATUS_OK ) {
							// store open snapshot						
							mOpenSnapshots.put(snapshotIdentifier, snapshot);
							
							byte[] data = snapshot.getSnapshotContents().readFully();
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getDescription(), snapshot.getMetadata().getPlayedTime() / 1000, snapshot.getMetadata().getLastModifiedTimestamp(), data);
							// The "new" flag is always true here, because this path only runs for
							// a create.
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, true);	
						}					
						else if ( statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {										
							// still in conflict, try again
							resolveSnapshotCreateConflict(result);
						}
						else {
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						}
					} catch (IOException e) {
						// Reached when reading the resolved contents fails after an OK status.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}					
				}
			}
		};
		task.execute();				
	}
	
    /**
     * Listener that converts a loaded cover image to PNG data.
     */
    private class DownloadImageTask implements ImageManager.OnImageLoadedListener {
    	/**
    	 * Names the snapshot the loaded image belongs to, so one listener serves exactly one cover
    	 * request.
    	 */
    	private String mSnapshotIdentifier = "";
    	
    	DownloadImageTask(String fileName) {
    		mSnapshotIdentifier = fileName;
    	}
    	
		/**
		 * A null drawable or one that is not a BitmapDrawable throws inside the try. That is
		 * caught and answered with a null image. Either way, each callback fires exactly one cover
		 * image event. The PNG quality value has no effect, because PNG is lossless.
		 */
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
			try {
				// get bitmap
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		
				// compress bitmap to png
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);
		    	// fire event for success
		    	CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, bout.toByteArray());		    	
			}
			catch (Exception e) {
				FrameworkWrapper.logError("Failed to load snapshot cover image: " + e.getMessage());
				// fire event for success - but without cover image
		    	CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, null);		    			
			}						
		}
		    	
    }
    
}
