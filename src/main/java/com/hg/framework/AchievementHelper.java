/*
 * Keeps a local copy of the Google Play Games achievements configured for the game and turns
 * progress calls into Play Games unlock or step updates. The constructor builds the entries from
 * numbered properties. Any progress call or achievement request made before the first successful
 * load is queued while a single load request runs. The load callback copies remote state into the
 * entries, replays queued progress calls and answers a waiting request; on failure it reports each
 * queued call as failed and lets the next call retry. Outcomes reach the game through
 * SocialGamingManager events tagged with the backend's module identifier.
 */
package com.hg.framework;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;

class AchievementHelper {
	
	// general instance fields
	private SocialGamingBackendGooglePlay 	mBackend = null;
	// basic setup
	private boolean							mEnableDebugLogs = false;
	
	//achievements
	/** flag indicating whether we've got a copy of the achievements cached locally */
	private boolean 						mAchievementCacheLoaded = false;
	/** flag indicating whether the first request for achievements already was send */
	private boolean 						mAchievementCacheRequested = false;
	/** cached achievement definitions, that will be updated by {@link #requestAchievementCache()} */
	private ArrayList<SocialGamingAchievement>			mAchievementCache = null;
	/** collects function calls on {@link #setAchievementProgress(String, int)}, that were received, before the local achievement cache was loaded */
	private ArrayList<CachedAchievmentCall>		mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();
	/** flag indicating whether {@link #requestAchievements()} was called, before the local achievement cache was loaded */
	private boolean							mHasPendingRequestAchievementCall = false;
	/** Maps original achievement IDs to their corresponding SocialGamingAchievement instances*/
	private HashMap<String, SocialGamingAchievement>	mAchievementMappings = new HashMap<String, SocialGamingAchievement>();
	
	// constructor
	
	AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> pParameter, boolean enableLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableLogs;
		StringBuilder displayData = null;
		
		if(mEnableDebugLogs) {
			displayData = new StringBuilder();
			displayData.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): Achievement Data:");
		}
		
		// Properties are read as googleplay.achievement.N.* for N = 0, 1, 2 and onward. The loop
		// stops at the first index without a gameId, so with entries 0, 1 and 3 defined, entry 3
		// is never read.
		mAchievementCache = new ArrayList<SocialGamingAchievement>();
		int index = 0;
		do {
			String localID = 	FrameworkWrapper.getStringProperty("googleplay.achievement."+index+".gameId",pParameter,null);
			if(localID == null) break;
			// The store id falls back to the local id when none is given. A type other than
			// "default" or "incremental" leaves the type null, and the step count defaults to 1.
			String remoteID = 	FrameworkWrapper.getStringProperty("googleplay.achievement."+index+".storeId",pParameter,localID);
			String type =		FrameworkWrapper.getStringProperty("googleplay.achievement."+index+".type",pParameter,null);
			SocialGamingAchievement.AchievementType achievementType = null;
			
			if ( "default".equals(type) ) achievementType = SocialGamingAchievement.AchievementType.DEFAULT;
			else if ( "incremental".equals(type) ) achievementType = SocialGamingAchievement.AchievementType.INCREMENTAL;
		
			int numSteps = 		FrameworkWrapper.getIntegerProperty("googleplay.achievement."+index+".steps",pParameter,1);
			
			SocialGamingAchievement a = new SocialGamingAchievement( localID, remoteID, achievementType, numSteps );
			mAchievementCache.add( a );
			// A duplicate local id adds a second list entry, but the map keeps only the last one
			// for local lookups.
			mAchievementMappings.put(localID, a);
			
			if(mEnableDebugLogs && displayData!=null) {
				displayData.append("\n    Local Identifier:").append(localID);
				displayData.append("\n    Remote Identifier:").append(remoteID);
				displayData.append("\n    Type:").append(achievementType);
				displayData.append("\n    Steps:").append(numSteps);
			}
			
			++index;
		} while(true);
		if(mEnableDebugLogs && displayData!=null) FrameworkWrapper.logDebug(displayData.toString());
		
	}
	
	void clearAchievementCache() {
		// Resetting both flags means the next progress call or request starts a fresh load. Queued
		// calls are dropped without any failure event.
		mBackend.assertUIThread();
		// clear achievement cache
		mAchievementCacheLoaded = false;
		mAchievementCacheRequested = false;
		int numAchievements = mAchievementCache.size();
		for(int i=0;i<numAchievements;++i) {
			// Each entry's own clear() runs, but the entries stay in the list and the map, so
			// local and remote lookups keep working.
			mAchievementCache.get(i).clear();
		}
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}
	
	void unlockAchievement(String localAchievementID) {
		// Passes 1 as progress, so the entry is only marked unlocked where its totalProgress is 1
		// or less.
		setAchievementProgress(localAchievementID, 1);
	}
	
	void setAchievementProgress(String localAchievementID, int newProgress) {
		// Until the first successful load, calls go to the else branch and are replayed later from
		// the load callback.
		if ( mAchievementCacheLoaded ) {
			// An unknown local id yields null, and the field access below then throws into the
			// catch, which reports the call as failed. A null type does the same through the
			// switch.
			SocialGamingAchievement a = getAchievementFromLocalId(localAchievementID);
			try{
				if ( !a.isUnlocked ) {
					switch ( a.achievementType ) {
						case INCREMENTAL:
							int remoteProgress = newProgress;
							if(a.remoteTotalProgress != a.totalProgress) {
								// Local progress is scaled to the remote step count when the two
								// totals differ. With totalProgress 10, remoteTotalProgress 100
								// and newProgress 3, 3 / 10 × 100 gives 30 remote steps; the float
								// result is truncated toward zero.
								remoteProgress = (int)((float)newProgress / (float)a.totalProgress * (float)a.remoteTotalProgress);
							}
							
							SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), localAchievementID);
							FrameworkWrapper.logDebug(""+remoteProgress);
							// Steps are only sent when they exceed the last known remote value.
							// Equal or lower progress sends nothing and changes no local state,
							// though the submitted event above has already fired.
							if(remoteProgress > a.remoteProgress) {
								if(mEnableDebugLogs) {
									StringBuilder displayData = new StringBuilder();
									displayData.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): Games.Achievements.increment()\n");
									displayData.append("    AchievementID: ").append(localAchievementID).append("\n");
									displayData.append("    Google AchievementID: ").append(a.remoteIdentifier).append("\n");
									displayData.append("    NumSteps: ").append(newProgress).append("\n");
									displayData.append("    NumInterpolatedSteps: ").append(remoteProgress).append("\n");
									displayData.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
									FrameworkWrapper.logDebug(displayData.toString());
								}
								// setSteps is given the absolute step count, not a delta.
								Games.Achievements.setSteps(mBackend.getApiClient(), a.remoteIdentifier, remoteProgress);
								a.currentProgress = newProgress;
								a.remoteProgress = remoteProgress;
								// Unlocking is judged on local progress against the local total,
								// not on remote steps.
								if ( newProgress >= a.totalProgress ) {
									a.isUnlocked = true;
									SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), localAchievementID);
								}
							}
							break;
						case DEFAULT:
							SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), localAchievementID);
							if ( newProgress >= a.totalProgress ) {
								if(mEnableDebugLogs) {
									StringBuilder displayData = new StringBuilder();
									displayData.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): Games.Achievements.unlock()\n");
									displayData.append("    AchievementID: ").append(localAchievementID).append("\n");
									displayData.append("    Google AchievementID: ").append(a.remoteIdentifier).append("\n");
									displayData.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
									FrameworkWrapper.logDebug(displayData.toString());
								}
								a.isUnlocked = true;
								Games.Achievements.unlock(mBackend.getApiClient(), a.remoteIdentifier);
								SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), localAchievementID);
							}
							break;
					}
				}else{
					// An entry already unlocked still reports a submit, without contacting the
					// service.
					SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), localAchievementID);
				}
			}catch (Exception e) {
				// Any exception inside this block ends in a failed-submit event for this id,
				// including one from a missing entry.
				SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), localAchievementID);
			}
		} else {
			// The queued call keeps the id and progress as given and is replayed through this
			// method once loading succeeds.
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(localAchievementID,newProgress));
			// Only the first queued call starts a load; later ones wait for the same result.
			if ( !mAchievementCacheRequested ) {
				requestAchievementCache();
			}
		}
	}
	
	void showAchievements() {
		Intent achievementIntent;
        achievementIntent = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());     
        int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
        FrameworkWrapper.getActivity().startActivityForResult(achievementIntent, requestCode);
	}
	
	void requestAchievements() {
		// Before the first load only a flag is set, so several requests still produce a single
		// event when loading finishes. After loading, the cached list is delivered right away.
		if ( !mAchievementCacheLoaded ) {
			mHasPendingRequestAchievementCall = true;
			if ( !mAchievementCacheRequested ) {
				requestAchievementCache();
			}
		} else {
			SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
		}
	}
	
	private void requestAchievementCache() {
		// Set before the asynchronous load starts, so calls arriving meanwhile do not start
		// another load.
		mAchievementCacheRequested = true;
		// The true argument asks Play Games for fresh data rather than its locally cached copy.
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mBackend.getApiClient(), true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			
			@Override
			public void onResult(@NonNull Achievements.LoadAchievementsResult result) {
				StringBuilder logStatusData = null;
				if(mEnableDebugLogs) {
					logStatusData = new StringBuilder();
					logStatusData.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onAchievementsLoaded()\n");
					logStatusData.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
					logStatusData.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				}
				
				int statusCode =  result.getStatus().getStatusCode();
				AchievementBuffer achievementBuffer = result.getAchievements();
				// A null cache list ends handling early, but the buffer is still released.
				if(mAchievementCache==null) {
					// the SocialGamingManager was already disposed
					FrameworkWrapper.logInfo("Disposed");
					achievementBuffer.release();
					return;
				}
				// On any other status nothing is marked loaded. Queued calls and a waiting request
				// are answered as failed, and the next call requests a new load.
				if ( statusCode == GamesStatusCodes.STATUS_OK ) {
					int num_achievements = achievementBuffer.getCount();
					if(mEnableDebugLogs && logStatusData!=null) {
						logStatusData.append("\n    AchievementCount: ").append(num_achievements);
					}
					for (int i=0;i<num_achievements;++i) {
						Achievement achievement = achievementBuffer.get(i);
						// Remote entries are matched by store id. Remote entries with no
						// configured local entry are only logged.
						SocialGamingAchievement a = getAchievementFromRemoteId(achievement.getAchievementId());
						if( a==null ) {
							FrameworkWrapper.logWarning("No achievement matches the remote id: "+achievement.getAchievementId());
						} else {
							a.isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
							if ( achievement.getType() == Achievement.TYPE_INCREMENTAL ) {
								// normalize the progress to the specified achievement's goal
								if(achievement.getTotalSteps() != a.totalProgress) {
									a.remoteTotalProgress = achievement.getTotalSteps();
									a.remoteProgress = achievement.getCurrentSteps();
									// Remote steps are rescaled to the local total with integer
									// division. Remote 25 of 50 steps against a local total of 10
									// gives 25 × 10 / 50 = 5, and 24 of 50 gives 4.
									a.currentProgress = (achievement.getCurrentSteps()*a.totalProgress)/achievement.getTotalSteps();
								} else {
									a.remoteTotalProgress = a.totalProgress;
									a.remoteProgress = achievement.getCurrentSteps();
									a.currentProgress = achievement.getCurrentSteps();
								}
								// A type that differs from the configuration is logged, but the
								// remote data is still applied.
								if ( a.achievementType != SocialGamingAchievement.AchievementType.INCREMENTAL ) {
									FrameworkWrapper.logWarning("Achievement "+a.localIdentifier+" has wrong type: "+a.achievementType+" Expected: "+SocialGamingAchievement.AchievementType.INCREMENTAL);
								}
								if(mEnableDebugLogs && logStatusData!=null) {
									logStatusData.append("\n    Incremental Achievement: ").append(achievement.getName());
									logStatusData.append("\n      Achievement Identifier: ").append(achievement.getAchievementId());
									logStatusData.append("\n      Progress: ").append(achievement.getCurrentSteps()).append("/").append(achievement.getTotalSteps());
									logStatusData.append("\n      Status: ").append(achievement.getState());
								}
							} else {
								if ( a.achievementType != SocialGamingAchievement.AchievementType.DEFAULT ) {
									FrameworkWrapper.logWarning("Achievement "+a.localIdentifier+" has wrong type: "+a.achievementType+" Expected: "+SocialGamingAchievement.AchievementType.DEFAULT);
								}
								// Non-incremental entries get progress 1 when unlocked and 0
								// otherwise.
								a.currentProgress = a.isUnlocked ? 1 : 0;
								if(mEnableDebugLogs && logStatusData!=null) {
									logStatusData.append("\n    Standard Achievement: ").append(achievement.getName());
									logStatusData.append("\n      Achievement Identifier: ").append(achievement.getAchievementId());
									logStatusData.append("\n      Status: ").append(achievement.getState());
								}
							}
						}
					}
					// Marked loaded before replaying, so each replayed call takes the loaded
					// branch instead of being queued again.
					mAchievementCacheLoaded = true;
					// once the achievements are loaded call all pending achievement calls
					for ( int i = 0; i < mPendingSetAchievementProgressCalls.size(); ++i ) {
						// Calls are replayed in the order they were received, so the latest
						// progress for an id is applied last.
						mPendingSetAchievementProgressCalls.get(i).execute();
					}
					mPendingSetAchievementProgressCalls.clear();
					if ( mHasPendingRequestAchievementCall ) {
						// Delivers the now-filled list through the loaded branch of
						// requestAchievements.
						requestAchievements();
					}
					mHasPendingRequestAchievementCall = false;
				} else {
					// Clearing this flag lets the next progress call or request start a new load.
					mAchievementCacheRequested = false;
					for ( int i = 0; i < mPendingSetAchievementProgressCalls.size(); ++i ) {
						SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), mPendingSetAchievementProgressCalls.get(i).mAchievementId);
					}
					mPendingSetAchievementProgressCalls.clear();
					if ( mHasPendingRequestAchievementCall ) {
						SocialGamingManager.fireOnFailedToReceiveAchievements(mBackend.getModuleIdentifier());
					}
					mHasPendingRequestAchievementCall = false;
				}
				if(mEnableDebugLogs && logStatusData!=null) FrameworkWrapper.logDebug(logStatusData.toString());
				// The buffer is released on both status paths once its data has been copied into
				// the entries.
				achievementBuffer.release();
			}
		});
	}
	
	private SocialGamingAchievement getAchievementFromLocalId( String originalAchievementId ) {
		return mAchievementMappings.get( originalAchievementId );
	}
	
	private SocialGamingAchievement getAchievementFromRemoteId( String mappedAchievementId ) {
		// A linear scan that returns the first entry whose store id matches, or null if none does.
		int numAchievements = mAchievementCache.size();
		for (int i=0;i<numAchievements;++i) {
			SocialGamingAchievement a = mAchievementCache.get(i);
			if( a.remoteIdentifier.equals(mappedAchievementId) ) return a;
		}
		return null;
	}
	
	/**
	 * An inner class, so execute calls setAchievementProgress on the owning helper.
	 */
	private class CachedAchievmentCall {
		
		private final String	mAchievementId;
		private final int		mSteps;
		
		CachedAchievmentCall( String originalAchievementId, int steps ) {
			mAchievementId = originalAchievementId;
			mSteps = steps;
		}
		
		public void execute() {
			setAchievementProgress(mAchievementId, mSteps);
		}
	}
}
