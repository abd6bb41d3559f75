package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;
import com.hg.framework.manager.SocialGamingScore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This backend implementation uses the Google Play Game Services API to
 * connect to Google Play Games.
 */
public class SocialGamingBackendGooglePlay implements
        SocialGamingBackend, GameHelper.GameHelperListener, IActivityResultListener {

    /** Enables the social gaming specific debug logs. */
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS     = "googleplay.debug.logs";
    /** Allows you to specify a custom default gravity for pop-up notifications to be displayed with the screen. */
    private static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL         = "googleplay.popup.gravity.horizontal";
    private static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL           = "googleplay.popup.gravity.vertical";

    /**
     * The module identifier of this module. This is used when fireing events to the social
     * gaming manager directly.
     */
    private final String mModuleIdentifier;

    /** The log flag of this module. If set to true debug log output will be generated.*/
    private final boolean mEnableDebugLogs;

    /** The Google Play Game Services Wrapper client that handles connections and callbacks. */
    private GameHelper mGameHelper;

    /** The Google Play Game Services request listener. */
    private static RequestReceivedListener sRequestListener;
    /** The Google Play Game Services quest listener. */
    private static QuestHelper.UpdateListener sQuestUpdateListener;
    /** Whether the request listener is currently attached to an API client. */
    private static boolean sRequestListenerAttached;

    private int mSendRequestRequestCode; // the request code for the send request intent result.
    private int mShowRequestInboxRequestCode; // the request code for the inbox intent result.
    private int mShowQuestsRequestCode; // the request code for the quests intent.
    /**
     * Request code for the single-quest UI result. onActivityResult handles it like the quest list
     * result.
     */
    private int mShowQuestRequestCode;

    /** Configuration keys for the achievement module.*/
    static final String BACKEND_KEY_MAP_ACHIEVEMENT = "googleplay.map.achievement.";
    /** Configuration keys for the leaderboard module.*/
    static final String BACKEND_KEY_MAP_LEADERBOARD = "googleplay.map.leaderboard.";

    /** Configuration keys for the referenced highscores and achievements. */
    private final HashMap<String, String> mBackendData;

    // helpers containing the module function implementation.
    private AchievementHelper achievementHelper;
    private ScoreHelper scoreHelper;
    private RequestHelper requestHelper;
    private QuestHelper questHelper;
    private final int mPopupGravity;

    private ArrayList<LoadAvatarListener> avatarListeners;

    /**
     * Inner AsyncTask helper class to download avatars from the network.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Stays null if the download or decode fails; onPostExecute relies on that to report no
         * avatar.
         */
        private Bitmap mBitmap;
        private Uri mImageUrl;
        private LoadAvatarListener mListener;

        DownloadImageTask(LoadAvatarListener listener) {
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. Any further arguments are ignored.
            String imageUrl = urls[0];
            mImageUrl = Uri.parse(imageUrl);
            try {
                InputStream in = new URL(imageUrl).openStream();
                mBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                FrameworkWrapper.logError("SocialGamingBackendGooglePlay: DownloadImageTask Error " + e.getMessage());
            }
            // On any exception mBitmap stays null and null is returned. onPostExecute then wraps a
            // null bitmap, and the listener reports no avatar.
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // AsyncTask runs this on the UI thread. It always passes isRequestedDrawable true and
            // uses the parsed URI stored in doInBackground, not the result parameter.
            mListener.onImageLoaded(mImageUrl, new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), mBitmap), true);
        }
    }

    /**
     * Listener to load avatar images from the network and forward them to Java and native.
     */
    private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {
        /** Platform object identifier. */
        private String mObjectIdentifier;
        /** Module identifier. */
        private String mModuleIdentifier;
        /** Image request type. */
        private SocialGamingManager.ImageRequestType mRequestType;


        /**
         * One listener per image request. It carries the ids needed to route the result, because
         * the image callback itself only provides the URI.
         */
        LoadAvatarListener(String moduleId, String playerId, SocialGamingManager.ImageRequestType requestType) {
            mModuleIdentifier = moduleId;
            mObjectIdentifier = playerId;
            mRequestType = requestType;
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): onImageLoaded()\n");
                buffer.append("    URI: ").append(uri).append("\n");
                buffer.append("    Drawable: ").append(drawable).append("\n");
                buffer.append("    Is requested drawable: ").append(isRequestedDrawable).append("\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            if (drawable != null) {
                try {
                    // Any drawable that is not a BitmapDrawable throws ClassCastException here.
                    // The catch below turns that into the no-avatar callback.
                    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 is ignored. If compress()
                    // returns false or the bitmap is null, execution falls through to the
                    // no-avatar callback.
                    if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout)) {
                        SocialGamingManager.fireOnImageLoaded(mModuleIdentifier,
                                mObjectIdentifier,
                                mRequestType,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                bout.toByteArray());

                        // the request is done, release the listener
                        avatarListeners.remove(this);
                        // The early return keeps the success path from also firing the no-avatar
                        // event below.
                        return;
                    }
                } catch (Exception e) {
                    FrameworkWrapper.logError("Failed to process avatar image: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // indicate that there is no avatar to the framework.
            SocialGamingManager.fireOnImageLoaded(mModuleIdentifier,
                    mObjectIdentifier,
                    mRequestType,
                    -1, -1, null);

            avatarListeners.remove(this);
        }
    }

    /**
     * Listener for received and removed game requests that forwards them to the attached request helpers.
     */
    private class RequestReceivedListener implements OnRequestReceivedListener {
        private ArrayList<RequestHelper> mAttachedListeners = new ArrayList<RequestHelper>();

        @Override
        public void onRequestRemoved(String requestId) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): onRequestRemoved()\n");
                buffer.append("    RequestID: ").append(requestId).append("\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            // Helpers must not attach or remove listeners from inside this callback. Changing the
            // ArrayList while it is being iterated throws ConcurrentModificationException.
            for (RequestHelper requestHelper : mAttachedListeners) {
                requestHelper.onRequestRemoved(requestId);
            }
        }

        @Override
        public void onRequestReceived(GameRequest request) {
            // Null requests are dropped before they reach any helper.
            if (request != null) {

                if (mEnableDebugLogs) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("SocialGamingBackendGooglePlay(): onRequestReceived()\n");
                    buffer.append("    RequestID: ").append(request.getRequestId()).append("\n");
                    buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(buffer.toString());
                }

                for (RequestHelper requestHelper : mAttachedListeners) {
                    requestHelper.onRequestReceived(request);
                }
            }
        }

        void attachListener(RequestHelper listener) {
            // Null and duplicate helpers are ignored, so each helper receives each event exactly
            // once.
            if (!mAttachedListeners.contains(listener) && listener != null) {
                mAttachedListeners.add(listener);
            }
        }

        void removeListener(RequestHelper listener) {
            mAttachedListeners.remove(listener);
        }

        int getListenerCount() {
            return mAttachedListeners.size();
        }
    }

    /**
     * Constructor to create a new instance of the game services backend module.
     * @param pModuleIdentifier The module identifier used to identify this module in the
     *                          Social gaming manager when issuing callbacks.
     * @param pBackendData The configuration data of this backend module.
     */
    public SocialGamingBackendGooglePlay(String pModuleIdentifier, HashMap<String, String> pBackendData) {
        mModuleIdentifier = pModuleIdentifier;
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, pBackendData, false);
        mPopupGravity = getPopupGravity(pBackendData);
        mBackendData = pBackendData;

        // Check which client to connect.
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", pBackendData, false)) {
            // The wrapper flags are only ever set to true here, never reset. With several
            // backends, a client type is requested if any backend configuration asks for it. They
            // are set in the constructor, before init() attaches the client.
            GooglePlayServicesWrapper.hasGamesClient = true;
        }
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", pBackendData, false)) {
            GooglePlayServicesWrapper.hasCloudClient = true;
        }
    }

    @Override
    public void init() {
        avatarListeners = new ArrayList<LoadAvatarListener>();

        // The helpers are created before the request codes are registered. onActivityResult checks
        // them for null, so results that arrive before init() are ignored.
        achievementHelper = new AchievementHelper(this, mBackendData, mEnableDebugLogs);
        scoreHelper = new ScoreHelper(this, mBackendData, mEnableDebugLogs);
        requestHelper = new RequestHelper(this, mEnableDebugLogs);
        questHelper = new QuestHelper(this, mEnableDebugLogs);

        // register request codes for the intent results; the wrapper is attached at the end.
        mSendRequestRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener(this);
        mShowQuestRequestCode = PluginRegistry.registerActivityResultListener(this);

        if (mEnableDebugLogs) {
            // generate the generic properties log output.
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): init()\n");
            buffer.append("    PopupGravity: ").append(mPopupGravity).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(buffer.toString());
        }

        // create the game services listener if needed and attach the module specific their
        // helpers to the listeners.
        // only connect the listeners when a client is created.
        if (sRequestListener == null) {
            // The request and quest listeners are static, so all backend instances share them. The
            // attached flags are reset only when a listener is first created, so an existing
            // registration survives a new instance's init().
            sRequestListener = new RequestReceivedListener();
            sRequestListenerAttached = false;
        }
        if (sQuestUpdateListener == null) {
            sQuestUpdateListener = new QuestHelper.UpdateListener(mEnableDebugLogs);
            QuestHelper.UpdateListener.isAttached = false;
        }
        // Adds this instance's helpers to the shared listeners. Registration with the API client
        // is deferred to attachGameListeners on sign-in, because no connected client exists yet.
        sRequestListener.attachListener(requestHelper);
        sQuestUpdateListener.attachListener(questHelper);

        // Attached last: a player who is already signed in is reported at once, and the shared
        // listeners above must exist by then to be registered with the client.
        // The returned helper is the only handle this instance holds to the shared client. It
        // stays null-checked everywhere because dispose() clears it.
        mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): dispose()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(buffer.toString());
        }

        // Only this instance's helpers are removed. The shared listeners stay registered
        // while other backend instances still have helpers attached to them.
        sRequestListener.removeListener(requestHelper);
        sQuestUpdateListener.removeListener(questHelper);

        // only detach if no request listener is left.
        if (sRequestListener.getListenerCount() == 0) {
            // Detaching depends only on the request listener count. When it reaches zero, both the
            // request and the quest listener are unregistered, because detachGameListeners handles
            // both.
            detachGameListeners();
        }

        // unregister handling for the intent responses
        PluginRegistry.unregisterActivityResultListener(mSendRequestRequestCode);
        // Each code registered in init() is released here, so the registry does not keep this
        // instance alive.
        PluginRegistry.unregisterActivityResultListener(mShowRequestInboxRequestCode);
        PluginRegistry.unregisterActivityResultListener(mShowQuestsRequestCode);
        PluginRegistry.unregisterActivityResultListener(mShowQuestRequestCode);

        // disconnect the google play services API.
        GooglePlayServicesWrapper.getInstance().detachClient(this);
        // After this, isAuthorized() is false and login() fails at once until init() runs again.
        mGameHelper = null;
    }

    // -------------------------------------------------------------------------------------------
    // Helper MethodeS
    // -------------------------------------------------------------------------------------------
    /**
     * Returns true if the player currently is logged in into the google play game services.
     * @return True if the player is authorized, false otherwise.
     */
    private boolean isAuthorized() {
        // This is false before init(), after dispose(), and while the helper reports no signed-in
        // player. All game calls below are gated on it.
        return mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn();
    }

    /**
     * Returns the API client of the Google Game Helper.
     * @return Google API client.
     */
    GoogleApiClient getApiClient() {
        // Returns null before init() and after dispose().
        return mGameHelper != null ? mGameHelper.getApiClient() : null;
    }

    public ArrayList<GameRequest> getGameRequests() {
        // Returns null when no helper is attached, as opposed to an empty list.
        return mGameHelper != null ? mGameHelper.getRequests() : null;
    }

    /**
     * Convenience wrapper to access the module identifier setting.
     * @return The ID/key of this module. This is the key in the backends map in the framework settings.
     */
    public String getModuleIdentifier() {
        return mModuleIdentifier;
    }

    /**
     * Helper methode the get the request code that is used to mask intent responses to send
     * requests when the send request UI closes.
     * @return The send request request code.
     */
    int getSendRequestRequestCode() {
        return mSendRequestRequestCode;
    }

    /**
     * Method to get the request code that is used to mask intent responses to requests when the
     * show request inbox UI closes.
     * @return The request inbox request code.
     */
    int getShowRequestInboxRequestCode() {
        return mShowRequestInboxRequestCode;
    }

    /**
     * Method to get the request code that is used to mask intent responses to quest when the
     * quests intent closes.
     * @return The show quests request code.
     */
    int getShowQuestsRequestCode() {
        return mShowQuestsRequestCode;
    }

    /**
     * Creates a new native representation of a player with the usual properties.
     * @param pPlayer The Google Play game services player.
     */
    void createNativePlayer(Player pPlayer) {
        if (pPlayer != null) {
            // Use an empty string if the player has no avatar URI.
            Uri uri = pPlayer.getIconImageUri();
            String avatarUrl = "";

            if (uri != null) {
                avatarUrl = uri.toString();
            }

            SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier,
                    pPlayer.getPlayerId(),
                    pPlayer.getDisplayName(),
                    avatarUrl                    );
        }
    }

//--------------------------------------------------------------------
// Social Gaming Backend Interface
//--------------------------------------------------------------------

    @Override
    public void login() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): login()\n");
            buffer.append("    Helper: ").append(mGameHelper).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(buffer.toString());
        }

        // Without a helper, either before init() or after dispose(), login fails at once rather
        // than waiting for a sign-in callback.
        if (mGameHelper != null) {
            mGameHelper.beginUserInitiatedSignIn();
        } else {
            SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
        }
    }

    @Override
    public void logout() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): logout()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(buffer.toString());
        }

        // fireOnLogout is sent even when no player was signed in, so callers always get a logout
        // event for their request.
        if(isAuthorized()) {
            mGameHelper.signOut();
        }

        SocialGamingManager.fireOnLogout(mModuleIdentifier);
    }

    @Override
    public void requestImage(String pObjectIdentifier, SocialGamingManager.ImageRequestType pRequestType, String pImageURL) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): requestAvatar()\n");
            buffer.append("    PlayerIdentifier: ").append(pObjectIdentifier).append("\n");
            buffer.append("    ImageURL: ").append(pImageURL).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // Keep a reference to the listener until the image is loaded.
        LoadAvatarListener listener = new LoadAvatarListener(mModuleIdentifier, pObjectIdentifier, pRequestType);
        // The list holds a strong reference to the listener until onImageLoaded removes it. Every
        // request must therefore end in exactly one onImageLoaded call, or the listener stays in
        // the list.
        avatarListeners.add(listener);
        if (pImageURL.startsWith("content://")) {
            // load local avatar image.
            ImageManager.create(FrameworkWrapper.getActivity()).loadImage(listener, Uri.parse(pImageURL));
        } else {
            // load network avatar image.
            new DownloadImageTask(listener).execute(pImageURL);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Achievements
    // -------------------------------------------------------------------------------------------

    @Override
    public void unlockAchievement(String pIdentifier, boolean pSendNow) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): unlockAchievement()\n");
            buffer.append("    AchievementId: ").append(pIdentifier).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // When not signed in, achievement calls report an explicit failure so the caller is not
        // left waiting. The show* calls below, and the request and quest calls, do nothing
        // instead.
        if (isAuthorized()) {
            achievementHelper.unlockAchievement(pIdentifier);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, pIdentifier);
        }
    }

    @Override
    public void setAchievementProgress(String pIdentifier, int pSteps, boolean pSendNow) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): setAchievementProgress()\n");
            buffer.append("    AchievementId: ").append(pIdentifier).append("\n");
            buffer.append("    Steps: ").append(pSteps).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            achievementHelper.setAchievementProgress(pIdentifier, pSteps);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, pIdentifier);
        }
    }

    @Override
    public void showAchievements() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): showAchievements()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // When not signed in, no UI is shown and no event is fired.
        if (isAuthorized()) {
            achievementHelper.showAchievements();
        }
    }

    @Override
    public void requestAchievements() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): requestAchievements()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            achievementHelper.requestAchievements();
        } else {
            SocialGamingManager.fireOnFailedToReceiveAchievements(mModuleIdentifier);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Leaderboards
    // -------------------------------------------------------------------------------------------

    @Override
    public void sendScore(String pIdentifier, long pScore) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): sendScore()\n");
            buffer.append("    Leaderboard: ").append(pIdentifier).append("\n");
            buffer.append("    Score: ").append(pScore).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // When not signed in, the failure callback gets the original leaderboard id and score
        // back.
        if (isAuthorized()) {
            scoreHelper.sendScore(pIdentifier, pScore);
        } else {
            SocialGamingManager.fireOnFailedToSubmitScore(mModuleIdentifier, pIdentifier, pScore);
        }
    }

    @Override
    public void requestScores(String pIdentifier, SocialGamingScore.Context pContext,
            SocialGamingScore.Timescope pTimescope, boolean pIncludePlayerScoreOnly) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): requestScores()\n");
            buffer.append("    Leaderboard: ").append(pIdentifier).append("\n");
            buffer.append("    Leaderboard Context: ").append(pContext).append("\n");
            buffer.append("    Leaderboard Timescope: ").append(pTimescope).append("\n");
            buffer.append("    Include Player: ").append(pIncludePlayerScoreOnly).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            scoreHelper.requestScores(pIdentifier, pContext, pTimescope, pIncludePlayerScoreOnly);
        } else {
            SocialGamingManager.fireOnFailedToReceiveScores(mModuleIdentifier, pIdentifier);
        }
    }

    @Override
    public void showLeaderboard(String pIdentifier, SocialGamingScore.Context pContext,
            SocialGamingScore.Timescope pTimescope) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): showLeaderboard()\n");
            buffer.append("    Leaderboard: ").append(pIdentifier).append("\n");
            buffer.append("    Leaderboard Context: ").append(pContext).append("\n");
            buffer.append("    Leaderboard Timescope: ").append(pTimescope).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            scoreHelper.showLeaderboard(pIdentifier);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Requests
    // -------------------------------------------------------------------------------------------

    @Override
    public void showRequests() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): showRequests()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // Request and quest operations are silently skipped when not signed in; no failure
        // callback exists for them here.
        if (isAuthorized()) {
            requestHelper.showRequests();
        }
    }

    @Override
    public void sendRequest(SocialGamingRequest.RequestType pType, byte[] pContent, byte[] pIconData,
            String pDescription) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): sendRequest()\n");
            buffer.append("    RequestType: ")
                  .append(pType == SocialGamingRequest.RequestType.GIFT ? "TYPE_GIFT" : "TYPE_WISH").append("\n");
            // A null content array is logged as size 0.
            buffer.append("    Data Size: ").append(pContent != null ? pContent.length : 0).append("\n");
            buffer.append("    Description: ").append(pDescription).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
           requestHelper.sendRequest(pType, pContent, pIconData, pDescription);
        }
    }

    @Override
    public void getRequests(boolean pIncomingOnly) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): getRequests()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            requestHelper.getRequests(pIncomingOnly);
        }
    }

    @Override
    public void acceptRequest(String pIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): acceptRequest()\n");
            buffer.append("    Request Id: ").append(pIdentifier).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            requestHelper.acceptRequest(pIdentifier);
        }
    }

    @Override
    public void dismissRequest(String pIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): dismissRequest()\n");
            buffer.append("    Request Id: ").append(pIdentifier).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            requestHelper.dismissRequest(pIdentifier);
        }
    }

    @Override
    public void showQuests(String pIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): showQuest()\n");
            buffer.append("    Request Id: ").append(pIdentifier).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            questHelper.showQuests(pIdentifier);
        }
    }

    @Override
    public void loadQuests() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): getQuests()\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            questHelper.loadQuests();
        }
    }

    @Override
    public void acceptQuest(String pIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): acceptQuest()\n");
            buffer.append("    Quest Id: ").append(pIdentifier).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            questHelper.acceptQuest(pIdentifier);
        }
    }

    @Override
    public void claimQuest(String pIdentifier, String pRewardDescriptor) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): claimQuest()\n");
            buffer.append("    Quest Id: ").append(pIdentifier).append("\n");
            buffer.append("    Milestone Id: ").append(pRewardDescriptor).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            questHelper.claimQuest(pIdentifier, pRewardDescriptor);
        }
    }

    @Override
    public void sendQuestEvent(String pIdentifier, int pIncrement) {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): sendQuestEvent()\n");
            buffer.append("    Event Id: ").append(pIdentifier).append("\n");
            buffer.append("    Increment: ").append(pIncrement).append("\n");
            buffer.append("    Authorized: ").append(isAuthorized()).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        if (isAuthorized()) {
            questHelper.sendQuestEvent(pIdentifier, pIncrement);
        }
    }


    // -------------------------------------------------------------------------------------------
    // Google specific interface GameHelperListerner interface
    // -------------------------------------------------------------------------------------------

    @Override
    public void onSignInSucceeded(GameHelper pHelper) {
        // set the pop-up gravity.
        Games.setGravityForPopups(pHelper.getApiClient(), mPopupGravity);

        // Add the request and quest listeners.
        attachGameListeners(pHelper.getApiClient());

        // The achievement cache is cleared on every sign-in, so data loaded for a previous player
        // is not reused for the new one.
        achievementHelper.clearAchievementCache();
        final String playerId = Games.Players.getCurrentPlayerId(pHelper.getApiClient());
        final String playerName = Games.Players.getCurrentPlayer(pHelper.getApiClient()).getDisplayName();

        // Use an empty string if the player has no avatar URI.
        final Uri uri = Games.Players.getCurrentPlayer(pHelper.getApiClient()).getIconImageUri();
        String avatarUrl = "";
        if (uri != null) {
            avatarUrl = uri.toString();
        }

        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): onSignInSucceeded()\n");
            buffer.append("    PlayerID: ").append(playerId).append("\n");
            buffer.append("    PlayerName: ").append(playerName).append("\n");
            buffer.append("    Avatar URL: ").append(uri).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

            FrameworkWrapper.logDebug(buffer.toString());
        }

        // The player is created before the login event fires, so the manager already knows the
        // player id when handling fireOnLogin. Pending requests are forwarded between the two
        // events.
        SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, playerId, playerName, avatarUrl);
        // A user is logged in. Inform the framework and request pending request for the current user.
        requestHelper.onRequestsSelected(pHelper.getRequests(), true);
        SocialGamingManager.fireOnLogin(mModuleIdentifier, playerId);

        // pass a pending quest to the quest helper and clear it.
        questHelper.onQuestSelected(pHelper.getQuest());
        // The pending quest is cleared after it is handed over, so a later sign-in does not
        // deliver the same quest again.
        pHelper.clearQuest();
    }

    @Override
    public void onSignInFailed() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): onSignInFailed()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
    }

    @Override
    public void onSignOut() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): onSignOut()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        SocialGamingManager.fireOnLogout(mModuleIdentifier);
    }

    @Override
    public void onClosedUI() {
        if (mEnableDebugLogs) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(): onClosedUI()\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        SocialGamingManager.fireOnSocialGamingUIClosed(mModuleIdentifier);
    }

    /**
     * Called before the play services client stops. Detaches the global request and quest listeners.
     */
    @Override
    public void onPlayServicesWillStop() {
        // Called before the client stops. The shared listeners are unregistered while the client
        // may still be connected, which detachGameListeners requires.
        detachGameListeners();
    }


    // -------------------------------------------------------------------------------------------
    // IActivityResultListener interface implementation
    // -------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent) {
        // check if we are getting a response for the send invitation UI or intent (ui variant).
        if (pRequestCode == mSendRequestRequestCode && requestHelper != null) {
            requestHelper.onSendRequestUIClosed(pResultCode);
        } else if ( pRequestCode == mShowRequestInboxRequestCode && requestHelper != null) {
            requestHelper.onRequestInboxClosed(pResultCode, pIntent);
        } else if (pRequestCode == mShowQuestsRequestCode && questHelper != null) {
            questHelper.onQuestsUIClosed(pResultCode, pIntent);
        } else if (pRequestCode == mShowQuestRequestCode && questHelper != null) {
            questHelper.onQuestsUIClosed(pResultCode, pIntent);
        }

        // Give the game helper a chance to look at the result codes from the intents.
        mGameHelper.checkForSignOut(pResultCode);
    }

    // -------------------------------------------------------------------------------------------
    // Helper methodes
    // -------------------------------------------------------------------------------------------
    /**
     * Throws an state exception if the code is no executed in the UI thread of the Android
     * activity. Debug only
     */
    void assertUIThread() {
        // The check is enforced only when debug logs are enabled. Without debug logs, calls from
        // other threads pass silently.
        if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
            throw new IllegalStateException("This method must be called from the main UI thread.");
        }
    }


    // -------------------------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------------------------
    /**
     * Attaches the global request and quest listener to a client. The call will be ignored if the
     * client is already attached. This method must be executed in the UI thread.
     * @param pClient Google play games client used for the connection. This can't be NULL
     */
    private void attachGameListeners(GoogleApiClient pClient) {
        // ensure we can access the views.
        assertUIThread();

        // The static flag prevents a second registration when several instances sign in, or when
        // sign-in succeeds more than once without a detach in between.
        if (!sRequestListenerAttached && sRequestListener != null) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): attach Request Listener\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            Games.Requests.registerRequestListener(pClient, sRequestListener);
            sRequestListenerAttached = true;
        }

        // The quest attachment state is kept in QuestHelper.UpdateListener.isAttached, not in a
        // field of this class. Any code that touches it must keep that flag in step with the
        // actual registration.
        if (!QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): attach Quest Listener\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            Games.Quests.registerQuestUpdateListener(pClient, sQuestUpdateListener);
            QuestHelper.UpdateListener.isAttached = true;
        }
    }

    /**
     * Detaches the google play wrapper global listeners if needed in the UI thread.
     */
    private void detachGameListeners() {
        // ensure we can access the views.
        assertUIThread();

        // only remove the listeners if a game client exist and is connected.
        if (sRequestListenerAttached && sRequestListener != null) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): detach Request Listener\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            GoogleApiClient client = getApiClient();
            // Unregistering through a missing or disconnected client is skipped. The attached
            // state is still reset below.
            if (client != null && client.isConnected()) {
                Games.Requests.unregisterRequestListener(getApiClient());
            }

            // The flag is cleared even when the client was not connected and nothing was
            // unregistered. The next successful sign-in therefore registers the listener again.
            sRequestListenerAttached = false;
        }

        if (QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (mEnableDebugLogs) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SocialGamingBackendGooglePlay(): detach Quest Listener\n");
                buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(buffer.toString());
            }

            GoogleApiClient client = getApiClient();
            if (client != null && client.isConnected()) {
                Games.Quests.unregisterQuestUpdateListener(getApiClient());
            }

            // Cleared unconditionally, for the same reason as the request flag, so the next
            // attachGameListeners call registers the quest listener again.
            QuestHelper.UpdateListener.isAttached = false;
        }
    }

    /**
     * Returns the native gravity value to use for pop-up notifications displayed with game screens.
     * @param pBackendData The backend properties.
     * @return The gravity value or the default of top and center
     */
    private int getPopupGravity(HashMap<String, String> pBackendData) {
        // Builds one horizontal and one vertical Gravity flag and ORs them together. Unrecognised
        // values fall back to centre on that axis, not to the configured defaults: horizontal
        // "middle" gives CENTER_HORIZONTAL, and vertical "middle" gives CENTER_VERTICAL. With both
        // keys absent the defaults "center" and "top" give CENTER_HORIZONTAL | TOP, which is 0x01
        // | 0x30 = 0x31. "left" with "bottom" gives START | BOTTOM.
        int result = 0;

        // get the property hints. Ensure that they are not null to avoid crashes.
        String horizontal = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, pBackendData, "center");
        String vertical   = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_VERTICAL, pBackendData, "top");

        if ("left".equals(horizontal)) {
            result |= Gravity.START;
        } else if ("right".equals(horizontal)) {
            result |= Gravity.END;
        } else {
            result |= Gravity.CENTER_HORIZONTAL;
        }

        if ("top".equals(vertical)) {
            result |= Gravity.TOP;
        } else if ("bottom".equals(vertical)) {
            result |= Gravity.BOTTOM;
        } else {
            result |= Gravity.CENTER_VERTICAL;
        }


        return result;
    }
}
