/*
 * Bridges the framework's turn-based multiplayer interface to the Google Play Games turn-based
 * API. Each framework call, such as starting, resuming, taking a turn, finishing, leaving,
 * cancelling or rematching, becomes a Games API request or a system UI activity, and every
 * asynchronous outcome goes back as a MultiplayerManager fire* event tagged with the module
 * identifier. Sign-in runs through the GameHelper obtained in init, and the first successful
 * sign-in registers the match-update and invitation listeners. Every match the backend receives is
 * stored in knownMatches and mirrored to the framework through createNativeMatch and
 * createNativePlayer. Later calls such as sendTurnData, finishTurnBasedGame, leaveTurnBasedGame
 * and canRematch read that cache, so a match must have arrived through one of these paths first.
 * init must run before anything else, because until then mGameHelper is null and every signed-in
 * path fails.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.games.GameHelper;
import com.hg.framework.manager.MultiplayerBackend;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerMatchStatus;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerParticipantState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Takes part in three protocols at once: the framework drives it through MultiplayerBackend, the
 * shared GameHelper reports sign-in state through GameHelperListener, and the opponent picker and
 * inbox activities return through IActivityResultListener.
 */
public class MultiplayerBackendGooglePlay implements MultiplayerBackend, GameHelper.GameHelperListener, IActivityResultListener
{
	/*
	 * Private Constants
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

	/*
	 * Public Constants
	 */
	public static String MATCH_VARIANT = "internal_match_variant";

	/*
	 * Member Fields
	 */
    private GameHelper mGameHelper = null;
    /**
     * Request code that init obtains from PluginRegistry for the opponent picker. onActivityResult
     * compares requestCode with it to route picker results, and it stays 0 until init runs.
     */
    private int activityResultSelectPlayers = 0;
    /**
     * Request code for the match inbox activity. It is registered separately from the picker code
     * so that the two results can be told apart by requestCode alone.
     */
    private int activityResultCheckGames = 0;
    /**
     * FIFO queue of exclusive masks, one per startTurnBasedGame call that opened a picker. It is
     * kept in step with pendingVariant: both are pushed together and popped together, so index 0
     * of each always belongs to the oldest picker still open.
     */
    private Vector<Long> pendingBitmask = new Vector<>();
    /**
     * Variants queued next to pendingBitmask. A requested variant of 0 is stored as -1.
     */
    private Vector<Integer> pendingVariant = new Vector<>();
	/**
	 * Kept in a field after the first sign-in creates it, and registered with the API client only
	 * once.
	 */
	private OnTurnBasedMatchUpdateReceivedListener matchUpdateListener;
	private OnInvitationReceivedListener invitationListener;	
	/**
	 * Set after the first successful sign-in registers both listeners. Nothing in this class
	 * clears it, so later sign-ins skip registration.
	 */
	private boolean listenersRegistered = false;
	/**
	 * Cache of the latest TurnBasedMatch per match id, filled from creation, inbox, update, load,
	 * pending and rematch results. Entries are replaced but never removed here, and turn, finish,
	 * leave and status queries only work for ids found in it.
	 */
	private HashMap<String, TurnBasedMatch> knownMatches = new HashMap<>();
	/**
	 * Holds each LoadAvatarListener created by requestAvatar so it stays referenced from this
	 * backend until its onImageLoaded removes it.
	 */
	private ArrayList<Object> listeners = new ArrayList<>();

    /**
     * Passed as the first argument of every MultiplayerManager event so the framework can tell
     * which backend sent it.
     */
    private final String mModuleIdentifier;
    private final boolean mEnableDebugLogs;
	
	/*
	 * Constructor
	 */
	public MultiplayerBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData)
	{
	    mModuleIdentifier = moduleIdentifier;
	    // Debug logging is off unless the backend data sets the key to true.
	    mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        // The API request flags are written into static fields of GooglePlayServicesWrapper before
        // init attaches to it. They are only ever set to true here, so once any backend has
        // requested an API, the request stays on.
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", backendData, false))
        {
            GooglePlayServicesWrapper.hasGamesClient = true;
        }

        if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", backendData, false))
        {
            GooglePlayServicesWrapper.hasCloudClient = true;
        }
	}	
	
	/*
	 * Implementation of MultiplayerBackend
	 */
	
	@Override
	public void init()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): init()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Registering the same listener twice yields two different request codes, one for the
		// opponent picker and one for the inbox.
		activityResultSelectPlayers = PluginRegistry.registerActivityResultListener(this);
		activityResultCheckGames = PluginRegistry.registerActivityResultListener(this);
		// The returned GameHelper is shared through GooglePlayServicesWrapper. If it is null,
		// login fails at once and isAuthorized stays false.
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
	}

	@Override
	public void dispose() 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): dispose()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Unregistering needs a connected API client, so it happens only while still signed in.
		// Otherwise the listener registrations are simply left behind.
		if (isAuthorized())
		{
			Games.Invitations.unregisterInvitationListener(mGameHelper.getApiClient());
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(mGameHelper.getApiClient());
		}
		
		// Detaching and freeing both request codes ends all callbacks into this object. After
		// this, picker or inbox results are no longer routed here.
		GooglePlayServicesWrapper.getInstance().detachClient(this);
		PluginRegistry.unregisterActivityResultListener(activityResultSelectPlayers);
        PluginRegistry.unregisterActivityResultListener(activityResultCheckGames);
	}

	@Override
	public void login() 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): login()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Without a GameHelper, which means init never ran or attach returned null, login fails at
		// once. Otherwise the outcome arrives later through onSignInSucceeded or onSignInFailed.
		if (mGameHelper != null)
		{
			mGameHelper.beginUserInitiatedSignIn();
		}
		else
		{
			MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}
    
    @Override
	public void onSignInSucceeded(GameHelper helper) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): onSignInSucceeded()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// The success callback still checks the helper state. If the client is not connected and
		// signed in, control falls through to the login failure at the end.
		if (isAuthorized())
		{
			// Registration happens on the first successful sign-in only, so repeated sign-ins do
			// not stack duplicate listeners.
			if (!listenersRegistered)
			{				
				matchUpdateListener = new OnTurnBasedMatchUpdateReceivedListener()
				{
					@Override
					public void onTurnBasedMatchRemoved(String matchId)
					{
						if (mEnableDebugLogs)
						{
							StringBuilder buffer = new StringBuilder();
							buffer.append("MultiplayerBackendGooglePlay(");
							buffer.append(mModuleIdentifier).append("): onTurnBasedMatchRemoved()\n");
							buffer.append("    Match Identifier: ").append(matchId).append("\n");
							buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
							FrameworkWrapper.logDebug(buffer.toString());
						}
						// A removed match is passed on to the framework, but its knownMatches
						// entry is left as it is.
						MultiplayerManager.fireOnMatchRemoved(mModuleIdentifier, matchId);
					}

					@Override
					public void onTurnBasedMatchReceived(TurnBasedMatch match) 
					{
						if (mEnableDebugLogs)
						{
							StringBuilder buffer = new StringBuilder();
							buffer.append("MultiplayerBackendGooglePlay(");
							buffer.append(mModuleIdentifier).append("): onTurnBasedMatchReceived()\n");
							buffer.append("    Match: ").append(match).append("\n");
							buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
							FrameworkWrapper.logDebug(buffer.toString());
						}
						// Updates arriving with no match are ignored. Otherwise the cache gets a
						// frozen copy, which stays usable after the callback returns, while the
						// live object feeds the framework mirror and the received event.
						if (match != null)
						{
							// The cache follows the match, so later calls see whose turn it is.
							knownMatches.put(match.getMatchId(), match.freeze());
							createNativeMatch(match, false);
							MultiplayerManager.fireOnMatchReceived(mModuleIdentifier, match.getMatchId());
						}
					}				
				};				
				Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(), matchUpdateListener);
				
				invitationListener = new OnInvitationReceivedListener()
				{
					@Override
					public void onInvitationReceived(Invitation invitation) 
					{
						if (mEnableDebugLogs)
						{
							StringBuilder buffer = new StringBuilder();
							buffer.append("MultiplayerBackendGooglePlay(");
							buffer.append(mModuleIdentifier).append("): onInvitationReceived()\n");
							buffer.append("    Invitation: ").append(invitation).append("\n");
							buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
							FrameworkWrapper.logDebug(buffer.toString());
						}
						// Invitations without an inviter are ignored. createNativePlayer is called
						// with no match, so the inviter is registered under an empty match id, and
						// if the inviter has no Player, the id falls back to the empty match id
						// plus the participant id.
						if (invitation.getInviter() != null)
						{
							String playerIdentifier = createNativePlayer(invitation.getInviter(), null);
							if (playerIdentifier != null)
							{
								MultiplayerManager.fireOnInvitationReceived(mModuleIdentifier, playerIdentifier);
							}
						}
					}
					
					@Override
					public void onInvitationRemoved(String invitationId) 
					{
						if (mEnableDebugLogs)
						{
							StringBuilder buffer = new StringBuilder();
							buffer.append("MultiplayerBackendGooglePlay(");
							buffer.append(mModuleIdentifier).append("): onInvitationRemoved()\n");
							buffer.append("    Invitation Identifier: ").append(invitationId).append("\n");
							buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
							FrameworkWrapper.logDebug(buffer.toString());
						}
						MultiplayerManager.fireOnInvitationRemoved(mModuleIdentifier, invitationId);
					}
				};
				Games.Invitations.registerInvitationListener(helper.getApiClient(), invitationListener);
				
				listenersRegistered = true;
			}
			
        	// Login success needs a current Player. A null player falls through to the login
        	// failure below.
        	Player p = Games.Players.getCurrentPlayer(helper.getApiClient());
        	if (p != null)
        	{
	    		// The local player is registered with empty participant and match ids because it
	    		// belongs to no particular match.
	    		createNativePlayer(p, "", "");
	    		
	    		MultiplayerManager.fireOnLoginSuccess(mModuleIdentifier, p.getPlayerId());
	    		return;
        	}	    		
    	}	    	
	    MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
	}

	@Override
	public void onSignInFailed() 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): onSignInFailed()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
	}

	@Override
	public void onPlayServicesWillStop()
	{
		// Nothing to do here
	}

	@Override
	public void onSignOut()
	{
		// Reports logout whenever the helper signals sign-out, whether or not logout() started it.
		MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
	}

	@Override
	public void onClosedUI()
	{
		MultiplayerManager.fireOnCloseUI(mModuleIdentifier);
	}

	@Override
	public void logout() 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): logout()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Logout success is reported even when there is no helper to sign out.
		if (mGameHelper != null)
		{
			mGameHelper.signOut();
		}
		MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
	}

	@Override
	public void startTurnBasedGame(boolean allowAutoMatch, int minOpponents, int maxOpponents, long exclusiveMask, int variantMask)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): startTurnBasedGame()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// Not signed in: the request fails at once with the flag false and nothing is queued.
		if (isAuthorized())
		{		
			// The mask and variant are queued rather than passed along, because the picker result
			// arrives later in onActivityResult and is matched with them there in FIFO order.
			pendingBitmask.add(exclusiveMask);
			// A variant of 0 is stored as -1, the same value onActivityResult uses when the
			// variant queue is empty.
			if (variantMask == 0)
			{
				pendingVariant.add(-1);
			}
			else
			{
				pendingVariant.add(variantMask);
			}
			
			// Opens the system opponent picker with the given opponent range and auto-match
			// switch. For example, minOpponents 1 and maxOpponents 3 lets the user pick or
			// auto-match one to three opponents.
			Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGameHelper.getApiClient(), minOpponents, maxOpponents, allowAutoMatch);
			getActivity().startActivityForResult(intent, activityResultSelectPlayers);
		}
		else
		{
			// The failure flag is false here. In the picker handling it is true only when the
			// picker returns a non-OK result code.
			MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
		}
	}

	@Override
	public void checkGames() 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): checkGames()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// When not signed in, checkGames does nothing and fires no event.
		if (isAuthorized())
		{
			Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(mGameHelper.getApiClient());
		    FrameworkWrapper.getActivity().startActivityForResult(intent, activityResultCheckGames);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): checkGames()\n");
			buffer.append("    Request Code: ").append(requestCode).append("\n");
			buffer.append("    Result Code: ").append(resultCode).append("\n");
			buffer.append("    Data: ").append(data).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		
		// A reconnect-required result is handled first for both request codes. The picker's queued
		// mask and variant are dropped so the queues stay aligned with later pickers, the helper
		// decides about signing out, and no framework event fires in this branch.
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
		{
			if (requestCode == activityResultSelectPlayers) dropPendingMatchRequest();
			mGameHelper.checkForSignOut(resultCode);
		}
		else if (requestCode == activityResultSelectPlayers)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// An OK result without data cannot create a match, so its queued entries are
				// dropped to keep both queues aligned.
				if (data == null)
				{
					dropPendingMatchRequest();
	        		MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
				}
				else
				{
					ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
					// Auto-match counts default to 0 when the picker left them out.
					int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

			        long exclusiveMask;
			        // Takes the oldest queued request. For example, two startTurnBasedGame calls
			        // queue masks A then B, and the first OK picker result uses A. An empty queue
			        // falls back to mask 0 and variant -1.
			        if (pendingBitmask.size() == 0)
			        {
			        	exclusiveMask = 0;
			        }
			        else
			        {
			        	exclusiveMask = pendingBitmask.remove(0);
			        }

					int variant;
			        if (pendingVariant.size() == 0)
			        {
			        	variant = -1;
			        }
			        else
			        {
			        	variant = pendingVariant.remove(0);
			        }
			        
			        Bundle autoMatchCriteria = null;
			        // Auto-match criteria are built only when at least one auto-match player was
			        // asked for. With a minimum of 0 the criteria stay null and the match contains
			        // only the invited players.
			        if (minAutoMatchPlayers > 0) 
					{
			        	autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveMask);
			        }
			        
			        TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees).setAutoMatchCriteria(autoMatchCriteria).setVariant(variant).build();				        
			        PendingResult<InitiateMatchResult> result = Games.TurnBasedMultiplayer.createMatch(mGameHelper.getApiClient(), tbmc);					        
			        result.setResultCallback(new ResultCallback<InitiateMatchResult>()
					{
						@Override
						public void onResult(@NonNull TurnBasedMultiplayer.InitiateMatchResult result)
						{
							int statusCode = result.getStatus().getStatusCode();
							TurnBasedMatch match = result.getMatch();
							if (mEnableDebugLogs)
							{
								StringBuilder buffer = new StringBuilder();
								buffer.append("MultiplayerBackendGooglePlay(");
								buffer.append(mModuleIdentifier).append("): onTurnBasedMatchInitiated()\n");
								buffer.append("    Status Code: ").append(statusCode).append("\n");
								buffer.append("    Match: ").append(match).append("\n");
								buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
								FrameworkWrapper.logDebug(buffer.toString());
							}

							// Both a missing match and a non-OK status are reported as a non-user
							// failure.
							if (match == null|| statusCode != GamesStatusCodes.STATUS_OK) 
							{
								MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
				    		}
							else
							{
								// The new match is cached before it is mirrored, so a later
								// sendTurnData can find it.
								knownMatches.put(match.getMatchId(), match);
			        			createNativeMatch(match, false);
			        			MultiplayerManager.fireOnStartTurnbasedGameSuccess(mModuleIdentifier, match.getMatchId());
							}
						}
					});
				}
			}
			else
			{
				// Any other result code from the picker, such as the user backing out, drops the
				// queued request and fails with the flag true.
				dropPendingMatchRequest();
				MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, true);
			}
		}
		else if (requestCode == activityResultCheckGames)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (data == null)
				{
	        		// An OK inbox result without data, or without a match in the extras further
	        		// down, fails with the flag false.
	        		MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);
				}
				else
				{
			        TurnBasedMatch match = data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
			        if (match != null)
			        {
			        	knownMatches.put(match.getMatchId(), match);
			        	// An UNKNOWN mapping fires no event at all. For example, an ACTIVE match
			        	// whose turn status is neither MY_TURN nor THEIR_TURN, such as INVITED,
			        	// maps to UNKNOWN in mapMatchStatus and is only cached.
			        	MultiplayerMatchStatus status = mapMatchStatus(match.getStatus(), match.getTurnStatus());
			        	if (status != MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN)
						{
							// Expired matches are mirrored with their current data and reported as
							// resumed, without the rematch check below.
							if (status == MultiplayerMatchStatus.MATCH_STATUS_EXPIRED)
							{
								createNativeMatch(match, false);
								MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
							}
							else
							{
							    // A match with no current data but with previous data is treated
							    // as a rematch that has not had a turn yet, so the previous data
							    // is mirrored and a rematch success fires instead of a resume.
							    if (match.getData() == null && match.getPreviousMatchData() != null)
							    {
									createNativeMatch(match, true);
							        MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
							    }
							    else
								{
									createNativeMatch(match, false);
							        MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
							    }
							}
						}
			        }
			        else
			        {
			        	MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);
			        }
				}
			}
			else
			{
			    // Any non-OK inbox result, such as the user closing the inbox, fails with the flag
			    // true.
			    MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, true);
			}
		}
	}

	@Override
	public void requestResumableMatches()
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): requestTurnbasedMatches()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (isAuthorized())
		{
	        // Loads only matches where it is this player's turn or where the player is invited.
	        // Matches waiting on opponents are not fetched.
	        PendingResult<LoadMatchesResult> result = Games.TurnBasedMultiplayer.loadMatchesByStatus(mGameHelper.getApiClient(),
	        		new int[] {TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_INVITED});

	        result.setResultCallback(new ResultCallback<LoadMatchesResult>()
	        {
	        	@Override
				public void onResult(@NonNull TurnBasedMultiplayer.LoadMatchesResult result)
	        	{
	        		int statusCode = result.getStatus().getStatusCode();
	        		LoadMatchesResponse response = result.getMatches();
					if (mEnableDebugLogs)
					{
						StringBuilder buffer = new StringBuilder();
						buffer.append("MultiplayerBackendGooglePlay(");
						buffer.append(mModuleIdentifier).append("): onTurnBasedMatchesLoaded()\n");
						buffer.append("    Status Code: ").append(statusCode).append("\n");
						buffer.append("    Response: ").append(response).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());
					}
	        		if (statusCode != GamesStatusCodes.STATUS_OK)
	            	{
	            		MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
	            		listeners.remove(this);
	            	}
	            	else
	            	{
	            		// The count reported to the framework adds invitations and my-turn
	            		// matches, but only the matches are mirrored. For example, 2 invitations
	            		// and 3 my-turn matches report 5 while 3 matches are created.
	            		int bufferCount = 0;
	            		
	            		InvitationBuffer invites = response.getInvitations();
	            		bufferCount += invites.getCount();
	        			// Data buffers are released once read; matches are used inside the loop,
	        			// before release, and cached as frozen copies.
	        			invites.release();
	            		
	            		TurnBasedMatchBuffer buffer = response.getMyTurnMatches();
	            		bufferCount += buffer.getCount();
	            		int n = buffer.getCount();
	            		for (int i=0; i<n; ++i)
	            		{
	            			// Buffer entries are valid only until the buffer is released, so each
	            			// match is mirrored and frozen inside the loop.
	            			TurnBasedMatch match = buffer.get(i);
	            			if (match != null)
	            			{
	            				if (mEnableDebugLogs)
								{
									StringBuilder logBuffer = new StringBuilder();
									logBuffer.append("MultiplayerBackendGooglePlay(");
									logBuffer.append(mModuleIdentifier).append("): Received Match(#").append(i).append("\n");
									logBuffer.append("    Match Identifier: ").append(match.getMatchId());
									
									for (Participant pp : match.getParticipants())
									{
										logBuffer.append("\n   Participant Identifier: ").append(pp.getParticipantId());
										logBuffer.append("\n   Participant Status: ").append(pp.getStatus());
									}
									
									FrameworkWrapper.logDebug(logBuffer.toString());
								}
	            				// A frozen copy is cached because the live entry becomes invalid
	            				// after buffer.release().
	            				knownMatches.put(match.getMatchId(), match.freeze());
	            				createNativeMatch(match, false);
	            			}
	            		}
	            		buffer.release();
	            		
	            		// Called for its side effect of caching and mirroring the helper's pending
	            		// match. The returned id is ignored.
	            		getPendingMatch();
	            		MultiplayerManager.fireOnRequestResumableMatchesSuccess(mModuleIdentifier, bufferCount);
	            	}
	        	}
	        });
		}
		else
		{
        	MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
		}
	}

	@Override
	public void sendTurnData(final String matchId, final String participantId, byte[] data) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): sendTurnData()\n");
			buffer.append("    Match Identifier: ").append(matchId).append("\n");
			buffer.append("    Participant Identifier: ").append(participantId).append("\n");
			buffer.append("    Data Size: ").append(data.length).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (isAuthorized())
		{		
			// Turns can be taken only on matches already in knownMatches. Unknown ids fail without
			// any API call.
			TurnBasedMatch match = knownMatches.get(matchId);
			if (match != null)
			{
				// On a match that is no longer active, sendTurnData finishes the match instead of
				// taking a turn, so the framework receives finish events rather than send events.
				if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE)
				{
					String nextParticipant;
					// With no target given, the next participant is worked out from the cached
					// participant order and may be null. A given id may be a composite player id
					// from createNativePlayer, so every occurrence of the match id is removed from
					// it. For example, match "M1" and id "M1p_2" give "p_2".
					if (participantId == null || participantId.length() == 0)
					{
						nextParticipant = getNextParticipant(matchId);
					}							
					else
					{
						nextParticipant = participantId.replace(matchId, "");
					}
					
					// Exceptions thrown while the turn request is being set up are reported as a
					// send failure instead of being thrown to the caller.
					try
					{
						PendingResult<UpdateMatchResult> result = Games.TurnBasedMultiplayer.takeTurn(mGameHelper.getApiClient(), matchId, data, nextParticipant);
					    result.setResultCallback(new ResultCallback<UpdateMatchResult>()
					    {
					        @Override
							public void onResult(@NonNull TurnBasedMultiplayer.UpdateMatchResult result)
					        {
					    		
								int statusCode = result.getStatus().getStatusCode();
			            		TurnBasedMatch match = result.getMatch();
								if (mEnableDebugLogs)
								{
									StringBuilder buffer = new StringBuilder();
									buffer.append("MultiplayerBackendGooglePlay(");
									buffer.append(mModuleIdentifier).append("): onTurnBasedMatchUpdated()\n");
									buffer.append("    Status Code: ").append(statusCode).append("\n");
									buffer.append("    Match: ").append(match).append("\n");
									buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
									FrameworkWrapper.logDebug(buffer.toString());
								}
			            		// A deferred operation counts as sent, as does a plain success.
			            		// Any other status is a send failure.
			            		if (statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED)
		            			{
				        			if (match != null)
				        			{
				        				// The cache is refreshed from the returned match, so later
				        				// calls see the new pending participant and turn status.
				        				knownMatches.put(match.getMatchId(), match);
				        				createNativeMatch(match, false);
				        			}
				        			MultiplayerManager.fireOnSendTurndataSuccess(mModuleIdentifier, matchId);
		            			}
					    		else
					    		{
					    			MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchId);
					    		}
					        }
					    });
					}
					catch (Exception ex)
					{
						MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchId);
					}
				}
				else
				{
					finishTurnBasedGame(matchId, null, null);
				}
			}
			else
			{
				MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchId);
			}
		}
		else
		{
			MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, matchId);
		}
	}

	@Override
	public void finishTurnBasedGame(final String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> resultList)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): finishTurnBasedGame()\n");
			buffer.append("    Match Id: ").append(matchId).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// A null or empty match id fails the same way as being signed out.
		if (isAuthorized() && matchId != null && matchId.length() > 0)
		{
			TurnBasedMatch match = knownMatches.get(matchId);
			// An id missing from knownMatches fires a finish failure.
			if (match != null)
			{
				ParticipantResult[] results = null;
				// Participant results are built only for active matches. For matches in any other
				// state, the data is cleared and the results stay null, so finishMatch gets
				// neither.
				if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE)
				{
					if (resultList != null)
					{
						results = new ParticipantResult[resultList.size()];
						for (int i=0; i<resultList.size(); ++i)
						{
							MultiplayerParticipantResult result = resultList.get(i);
							// Participant ids have the match id removed in the same way as in
							// sendTurnData, and framework results are mapped to API constants. For
							// example, "M1p_1" with WIN and rank 1 becomes
							// ParticipantResult("p_1", MATCH_RESULT_WIN, 1).
							results[i] = new ParticipantResult(result.getParticipantId().replace(matchId, ""), mapParticipantResult(result.getResult()), result.getRank());
						}
					}
				}
				else
				{
					data = null;
				}

				// Counts participants who have been invited or have joined. For example, a match
				// with two participants, one of them NOT_INVITED_YET, counts 1 and takes the
				// cancel path below.
				int activePlayers = 0;
				for (Participant p : match.getParticipants())
				{
					if (p.getStatus() != Participant.STATUS_NOT_INVITED_YET)
					{
						activePlayers += 1;
					}
				}

				// A real finish needs more than one such participant. Otherwise the match is
				// cancelled, and the result is still reported with finish events.
				if (activePlayers > 1)
				{
					PendingResult<UpdateMatchResult> result = Games.TurnBasedMultiplayer.finishMatch(mGameHelper.getApiClient(), matchId, data, results);
				    result.setResultCallback(new ResultCallback<UpdateMatchResult>()
				    {
				        @Override
						public void onResult(@NonNull TurnBasedMultiplayer.UpdateMatchResult result)
				        {
							int statusCode = result.getStatus().getStatusCode();
							TurnBasedMatch match = result.getMatch();
							if (mEnableDebugLogs)
							{
								StringBuilder buffer = new StringBuilder();
								buffer.append("MultiplayerBackendGooglePlay(");
								buffer.append(mModuleIdentifier).append("): onTurnBasedMatchUpdated()\n");
								buffer.append("    Status Code: ").append(statusCode).append("\n");
								buffer.append("    Match: ").append(match).append("\n");
								buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
								FrameworkWrapper.logDebug(buffer.toString());
							}
							if (statusCode == GamesStatusCodes.STATUS_OK)
		            		{
								// A finished match returned by the API is mirrored to the
								// framework, and the success event uses the requested match id.
								if (match != null)
									createNativeMatch(match, false);
				        		MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, matchId);
	            			}
				    		else
				    		{
				    			MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchId);
				    		}
				        }
				    });
				}
				else
				{
					// The cancel path reports through finish events and uses the requested id, not
					// the id in the result.
					PendingResult<CancelMatchResult> result = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchId);
					result.setResultCallback(new ResultCallback<CancelMatchResult>()
					{
					    @Override
						public void onResult(@NonNull TurnBasedMultiplayer.CancelMatchResult result)
					    {
							int statusCode = result.getStatus().getStatusCode();
							String matchIdentifier = result.getMatchId();
							if (mEnableDebugLogs)
							{
								StringBuilder buffer = new StringBuilder();
								buffer.append("MultiplayerBackendGooglePlay(");
								buffer.append(mModuleIdentifier).append("): onTurnBasedMatchUpdated()\n");
								buffer.append("    Status Code: ").append(statusCode).append("\n");
								buffer.append("    Match Identifier: ").append(matchIdentifier).append("\n");
								buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
								FrameworkWrapper.logDebug(buffer.toString());
							}
							if (statusCode == GamesStatusCodes.STATUS_OK)
							{
								MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, matchId);
							}
					    	else
					    	{
					    		MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchId);
					    	}
					    }
					});
				}
			}
			else
			{
				MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchId);
			}
		}
		else
		{
        	MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, matchId);
		}
	}

	@Override
	public void leaveTurnBasedGame(String matchId) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): leaveTurnBasedGame()\n");
			buffer.append("    Match Identifier: ").append(matchId).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (isAuthorized() && matchId != null && matchId.length() > 0)
		{
			PendingResult<LeaveMatchResult> result;
			TurnBasedMatch match = knownMatches.get(matchId);
			// When the cached match says it is this player's turn, leaving has to hand the turn to
			// the next participant. Matches that are not cached, or where it is not this player's
			// turn, use the plain leave call.
			if (match != null && match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
			{
				// getNextParticipant may return null here, for example when this player is last
				// and auto-match slots remain open.
				result = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(mGameHelper.getApiClient(), matchId, getNextParticipant(matchId));
			}
			else
			{
				result = Games.TurnBasedMultiplayer.leaveMatch(mGameHelper.getApiClient(), matchId);
			}
			result.setResultCallback(new ResultCallback<LeaveMatchResult>()
			{
			    @Override
				public void onResult(@NonNull TurnBasedMultiplayer.LeaveMatchResult result)
			    {
					int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch match = result.getMatch();
					if (mEnableDebugLogs)
					{
						StringBuilder buffer = new StringBuilder();
						buffer.append("MultiplayerBackendGooglePlay(");
						buffer.append(mModuleIdentifier).append("): onTurnBasedMatchLeft()\n");
						buffer.append("    Match: ").append(match).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());
					}
					if (statusCode == GamesStatusCodes.STATUS_OK)
					{
						// The leave events use the requested match id. The match in the result is
						// only logged.
						MultiplayerManager.fireOnLeaveMatchSuccess(mModuleIdentifier, matchId);
					}
			    	else
			    	{
			    		MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, matchId);
			    	}
			    }
			});
		}
		else
		{
	    	MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, matchId);
		}
	}

	@Override
	public void cancelTurnBasedGame(String matchId) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): cancelTurnBasedGame()\n");
			buffer.append("    Match Identifier: ").append(matchId).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (isAuthorized() && matchId != null && matchId.length() > 0)
		{
			// Unlike finish and leave, cancel does not require the match to be in knownMatches.
			PendingResult<CancelMatchResult> result = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), matchId);
		    result.setResultCallback(new ResultCallback<CancelMatchResult>()
		    {
		        @Override
				public void onResult(@NonNull TurnBasedMultiplayer.CancelMatchResult result)
		        {
					int statusCode = result.getStatus().getStatusCode();
					String match = result.getMatchId();
					if (mEnableDebugLogs)
					{
						StringBuilder buffer = new StringBuilder();
						buffer.append("MultiplayerBackendGooglePlay(");
						buffer.append(mModuleIdentifier).append("): onTurnBasedMatchCanceled()\n");
						buffer.append("    Status Code: ").append(statusCode).append("\n");
						buffer.append("    Match: ").append(match).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());
					}
		    		if (statusCode == GamesStatusCodes.STATUS_OK)
		    		{
		    			MultiplayerManager.fireOnCancelMatchSuccess(mModuleIdentifier, matchId);
		    		}
		    		else
		    		{
		    			MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, matchId);
		    		}
		        }
		    });
		}
		else
		{
			MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, matchId);
		}
	}

	@Override
	public void requestAvatar(final String playerIdentifier, final String imageUrl, final boolean loadFallbackAvatar) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): requestAvatar()\n");
			buffer.append("    Player Identifier: ").append(playerIdentifier).append("\n");
			buffer.append("    Image URL: ").append(imageUrl).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		final Activity activity = FrameworkWrapper.getActivity();
		// The image load starts on the UI thread. The listener is parked in listeners until its
		// onImageLoaded takes it out again.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, playerIdentifier, loadFallbackAvatar);
				listeners.add(listener);
				ImageManager.create(activity).loadImage(listener, Uri.parse(imageUrl));
			}
		});
	}
		
	@Override
	public boolean canRematch(String matchIdentifier)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): canRematch()\n");
			buffer.append("    Match Identifier: ").append(matchIdentifier).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		TurnBasedMatch match = knownMatches.get(matchIdentifier);
		// Unknown match ids return false, so only cached matches can report that a rematch is
		// possible.
		return match != null && match.canRematch();
	}
		
	@Override
	public void requestRematch(final String matchIdentifier) 
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): requestRematch()\n");
			buffer.append("    Match Identifier: ").append(matchIdentifier).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (isAuthorized())
		{
			// The rematch request uses the id directly and does not need a cached match.
			PendingResult<InitiateMatchResult> result = Games.TurnBasedMultiplayer.rematch(mGameHelper.getApiClient(), matchIdentifier);
			result.setResultCallback(new ResultCallback<InitiateMatchResult>()
			{
				@Override
				public void onResult(@NonNull TurnBasedMultiplayer.InitiateMatchResult result)
				{
					int statusCode = result.getStatus().getStatusCode();
					TurnBasedMatch match = result.getMatch();
					if (mEnableDebugLogs)
					{
						StringBuilder buffer = new StringBuilder();
						buffer.append("MultiplayerBackendGooglePlay(");
						buffer.append(mModuleIdentifier).append("): onTurnBasedMatchInitiated()\n");
						buffer.append("    Status Code: ").append(statusCode).append("\n");
						buffer.append("    Match: ").append(match).append("\n");
						buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(buffer.toString());
					}
					if (match != null && statusCode == GamesStatusCodes.STATUS_OK) 
					{
						// The rematch is cached and mirrored with the old match's previous data,
						// since it has no turn data of its own yet.
						knownMatches.put(match.getMatchId(), match);
        				createNativeMatch(match, true);
        				MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
					}
					else
					{
						MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);
					}
				}
			});
		}
		else
		{
			MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);
		}
	}

	@Override
	public MultiplayerParticipantState getParticipantStatus(String matchId, String participantId) 
	{
		TurnBasedMatch match = knownMatches.get(matchId);
		if (match != null)
		{
			// The participant id may be a composite player id, so the match id is removed before
			// the lookup. Unknown matches and unknown participants both give UNKNOWN.
			Participant p = match.getParticipant(participantId.replace(matchId, ""));
			if (p != null)
			{
				return mapParticipantStatus(p.getStatus());
			}
			else
			{
				return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
			}
		}
		else
		{
			return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
		}
	}	

    // Gets the currently pending turnbased match as found by the GameHelper
    @Override
    public String getPendingMatch() 
    {
    	if (isAuthorized())
		{		
	    	// Reads whatever turn-based match the helper currently holds. It returns null when
	    	// signed out or when there is none.
	    	TurnBasedMatch m = mGameHelper.getTurnBasedMatch();
	    	if (m != null)
	    	{
	    		knownMatches.put(m.getMatchId(), m);
	    		// A pending match that carries previous data is mirrored as a rematch, using that
	    		// data.
	    		createNativeMatch(m, m.getPreviousMatchData() != null);
	    		return m.getMatchId();
	    	}
    	}
    	
    	return null;
    }    
	
    /*
	 * Private Members
	 */
    private Activity getActivity()
    {
    	return FrameworkWrapper.getActivity();
    }

    /** Removes the mask and variant that startTurnBasedGame queued for a picker result that starts no match */
    private void dropPendingMatchRequest()
    {
    	// Each queue is popped from the front only if it is non-empty, so calling this with
    	// nothing queued is a no-op.
    	if (pendingBitmask.size() > 0) pendingBitmask.remove(0);
    	if (pendingVariant.size() > 0) pendingVariant.remove(0);
    }

	/**
	 * Returns the participant id after the current player's own id in the match's participant
	 * order. For ids [a, b, c]: if the player is b, it returns c; if the player is c and there are
	 * no auto-match slots, it wraps to a; if the player is c and a slot is still open, it returns
	 * null. It also returns null when the match is not cached or the player is not found.
	 */
	private String getNextParticipant(String matchId)
	{
		TurnBasedMatch match = knownMatches.get(matchId);
		if (match != null)
		{
			ArrayList<String> participantIds = match.getParticipantIds();
			String myParticipantId = null;
			for (Participant p : match.getParticipants())
			{
				// Participants without a Player are skipped. The current player id is fetched
				// again for each comparison.
				if (p.getPlayer() != null && p.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(mGameHelper.getApiClient())))
				{
					myParticipantId = p.getParticipantId();
					break;
				}
			}

			int desiredIndex = -1;
			// When the player's id is not found, desiredIndex stays -1 and the result is null.
			for (int i = 0; i < participantIds.size(); i++)
			{
				if (participantIds.get(i).equals(myParticipantId))
				{
					desiredIndex = i + 1;
				}
			}

			// Past the last participant, the turn wraps to the first only when the match has no
			// open auto-match slots.
			if (desiredIndex >= participantIds.size())
			{
				if (match.getAvailableAutoMatchSlots() == 0)
				{
					desiredIndex = 0;
				}
				else
				{
					desiredIndex = -1;
				}
			}

			return (desiredIndex != -1 ? participantIds.get(desiredIndex) : null);
		}
		return null;
	}
    
	private int mapParticipantResult(MultiplayerMatchResult frameworkResult)
	{
		// Any framework result other than WIN, LOSS or TIE, including null, maps to
		// MATCH_RESULT_NONE.
		int result = ParticipantResult.MATCH_RESULT_NONE;
		if (frameworkResult == MultiplayerTypes.MultiplayerMatchResult.MATCH_RESULT_WIN)
		{
			result = ParticipantResult.MATCH_RESULT_WIN;
		}
		else if (frameworkResult == MultiplayerTypes.MultiplayerMatchResult.MATCH_RESULT_LOSS)
		{
			result = ParticipantResult.MATCH_RESULT_LOSS;
		}
		else if (frameworkResult == MultiplayerTypes.MultiplayerMatchResult.MATCH_RESULT_TIE)
		{
			result = ParticipantResult.MATCH_RESULT_TIE;
		}
		return result;
	}

	private MultiplayerParticipantState mapParticipantStatus(int participantState)
	{
		// Any API participant status not listed below maps to PARTICIPANT_STATUS_UNKNOWN.
		MultiplayerParticipantState state = MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
		if (participantState == Participant.STATUS_NOT_INVITED_YET)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
		}
		else if (participantState == Participant.STATUS_INVITED)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
		}
		else if (participantState == Participant.STATUS_JOINED)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
		}
		else if (participantState == Participant.STATUS_DECLINED)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
		}
		else if (participantState == Participant.STATUS_LEFT)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
		}
		else if (participantState == Participant.STATUS_FINISHED)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
		}
		else if (participantState == Participant.STATUS_UNRESPONSIVE)
		{
			state = MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
		}
		return state;
	}
	
	/**
	 * Maps API match and turn status to one framework status. An ACTIVE match gives MY_TURN or
	 * THEIR_TURN only for those turn statuses. A COMPLETE match with MY_TURN still maps to
	 * MY_TURN. AUTO_MATCHING maps to THEIR_TURN. Every other combination falls through to UNKNOWN.
	 */
	private MultiplayerMatchStatus mapMatchStatus(int matchStatus, int turnStatus)
	{
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE)
		{
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
			{
				return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			}
			else if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)
			{
				return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
			}
		}
		else if (matchStatus == TurnBasedMatch.MATCH_STATUS_CANCELED)
		{
			return MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
		}
		else if (matchStatus == TurnBasedMatch.MATCH_STATUS_COMPLETE)
		{
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
			{
				return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			}
			return MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
		}
		else if (matchStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED)
		{
			return MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
		}
		else if (matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING)
		{
			return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
		}
		return MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
	}
    
	/**
	 * Registers every participant with the framework, then creates the framework match from the
	 * participant ids in API order, together with the index of the pending participant.
	 */
	private void createNativeMatch(TurnBasedMatch match, boolean usePrevData)
	{
		if (mEnableDebugLogs)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("MultiplayerBackendGooglePlay(");
			buffer.append(mModuleIdentifier).append("): createNativeMatch()\n");
			buffer.append("    Match: ").append(match).append("\n");
			buffer.append("    Use Previous Data: ").append(usePrevData).append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		ArrayList<Participant> participantList = match.getParticipants();
		String pendingParticipant = match.getPendingParticipantId();
		// Stays 0 when no participant is pending. For example, with participants [p1, p2, p3] a
		// pending p3 gives index 2, while no pending participant gives 0, the same as the first
		// participant.
		int activePlayerIndex = 0;
		
		String[] participants = new String[participantList.size()];
		
		int n = participantList.size();
		for (int i=0; i<n; ++i)
		{
			Participant p = participantList.get(i);
			createNativePlayer(p, match);
			
			participants[i] = p.getParticipantId();
			
			if (p.getParticipantId().equals(pendingParticipant))
			{
				activePlayerIndex = i;
			}
		}
		
		MultiplayerMatchStatus gameState = mapMatchStatus(match.getStatus(), match.getTurnStatus());
		// With usePrevData, the framework gets the previous match's data instead of the current
		// data, and it also receives the flag itself.
		MultiplayerManager.createTurnbasedMatch(mModuleIdentifier, match.getMatchId(), participants, activePlayerIndex, gameState, usePrevData ? match.getPreviousMatchData() : match.getData(), usePrevData);
	}

	/**
	 * Registers a Player with the framework and returns its player id. A null player registers
	 * nothing and returns null, which the Participant overload uses as its cue to fall back.
	 */
	private String createNativePlayer(Player player, String participantIdentifier, String matchId)
	{
		String playerId = null;
		if (player != null)
		{
			playerId = player.getPlayerId();
			String playerName = player.getDisplayName();
			// A player without an icon URI is registered with an empty avatar string.
			String playerAvatar = "";
			if (player.getIconImageUri() != null)
			{
				playerAvatar = player.getIconImageUri().toString();
			}
			if (mEnableDebugLogs)
			{
				StringBuilder buffer = new StringBuilder();
				buffer.append("MultiplayerBackendGooglePlay(");
				buffer.append(mModuleIdentifier).append("): createNativePlayer()\n");
				buffer.append("    Player Identifier: ").append(playerId).append("\n");
				buffer.append("    Participant Identifier: ").append(participantIdentifier).append("\n");
				buffer.append("    Player Name: ").append(playerName).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerId, participantIdentifier, playerName, playerAvatar);
		}
		return playerId;
	}

	/**
	 * Registers a participant, preferring its Player. Without one, it registers a composite id
	 * made of the match id followed by the participant id, which is the form that the turn, finish
	 * and status methods strip again. For example, match "M1" and participant "p_2" give "M1p_2",
	 * and with no match the id is just "p_2".
	 */
	private String createNativePlayer(Participant participant, TurnBasedMatch match)
	{
		String playerId = null;
		if (participant != null)
		{
			// With no match, as for invitations, the match id is empty, so the fallback id is the
			// participant id alone.
			String matchId = "";
			if (match != null)
			{
				matchId = match.getMatchId();
			}
			playerId = createNativePlayer(participant.getPlayer(), participant.getParticipantId(), matchId);
			if (mEnableDebugLogs)
			{
				StringBuilder buffer = new StringBuilder();
				buffer.append("MultiplayerBackendGooglePlay(");
				buffer.append(mModuleIdentifier).append("): createNativePlayer()\n");
				buffer.append("    Player Identifier: ").append(playerId).append("\n");
				buffer.append("    Participant Identifier: ").append(participant.getParticipantId()).append("\n");
				buffer.append("    Match Identifier: ").append(matchId).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			if (playerId == null)
			{
				playerId = matchId + participant.getParticipantId();
				String playerName = participant.getDisplayName();
				String playerAvatar = "";
				if (participant.getIconImageUri() != null)
				{
					playerAvatar = participant.getIconImageUri().toString();
				}
				if (mEnableDebugLogs)
				{
					StringBuilder buffer = new StringBuilder();
					buffer.append("MultiplayerBackendGooglePlay(");
					buffer.append(mModuleIdentifier).append("): createNativePlayer()\n");
					buffer.append("    Resolved Player Identifier: ").append(playerId).append("\n");
					buffer.append("    Resolved Player Name: ").append(playerName).append("\n");
					buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
					FrameworkWrapper.logDebug(buffer.toString());
				}
				MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, playerId, participant.getParticipantId(), playerName, playerAvatar);
			}
		}
		return playerId;
	}
	
    private boolean isAuthorized()
    {
    	// Every API call needs all three: a helper, an API client and a signed-in state. A missing
    	// helper or client counts as not signed in.
    	return mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn();
    }

	/*
	 * Private Members
	 */
    private class LoadAvatarListener implements ImageManager.OnImageLoadedListener
    {
		private String moduleIdentifier;
		private String playerIdentifier;
		private boolean loadFallbackAvatar;
		
		LoadAvatarListener(String moduleId, String playerId, boolean loadFallbackAvatar)
		{
			moduleIdentifier = moduleId;
			playerIdentifier = playerId;
			this.loadFallbackAvatar = loadFallbackAvatar;
		}
		
		/**
		 * Turns the loaded image into PNG bytes for the framework. Every load sends exactly one
		 * avatar event, with null bytes whenever no usable image is produced.
		 */
		@Override
		public void onImageLoaded(Uri url, Drawable drawable, boolean isRequestedDrawable)
		{
			if (mEnableDebugLogs)
			{
				StringBuilder buffer = new StringBuilder();
				buffer.append("MultiplayerBackendGooglePlay(");
				buffer.append(mModuleIdentifier).append("): onImageLoaded()\n");
				buffer.append("    Url: ").append(url).append("\n");
				buffer.append("    Drawable: ").append(drawable).append("\n");
				buffer.append("    Is Requested Drawable: ").append(isRequestedDrawable).append("\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			BitmapDrawable bitmap = (BitmapDrawable)drawable;
			// Bytes are sent only for a non-null drawable that is either the requested image or
			// accepted as a fallback by loadFallbackAvatar. PNG is lossless, so the quality of 100
			// does not change the output.
			if (bitmap != null && (isRequestedDrawable || loadFallbackAvatar) && bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bout))
			{
				MultiplayerManager.createAvatar(moduleIdentifier, playerIdentifier, bout.toByteArray());
			}
			else
			{		
				MultiplayerManager.createAvatar(moduleIdentifier, playerIdentifier, null);
			}
			// Dropping the listener releases the reference that requestAvatar kept while the load
			// was pending.
			listeners.remove(this);
		}
    }
}
