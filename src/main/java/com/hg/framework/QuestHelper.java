/*
 * Bridges Google Play Games quests to the native SocialGamingManager events for one backend
 * module. Accept, claim and load requests run asynchronously through PendingResult callbacks. Each
 * successful result first pushes the quest's full data through updateNativeQuest and then fires
 * the specific accepted, claimed or loaded event, while a failure fires the matching failure
 * event. Results from the quests UI and quest selections send accepted quests to an accepted event
 * and completed quests into claimQuest. The nested UpdateListener passes quest-completion
 * callbacks on to attached helpers, and quest states are mapped to local integer codes, with the
 * milestone state taking precedence.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;

/**
 * A helper class for interaction with quests.
 */
class QuestHelper {

    /**
     * One listener can serve several helpers; each completed quest is forwarded to every attached
     * helper, which reports it under its own module identifier.
     */
    static class UpdateListener implements QuestUpdateListener {

        static boolean isAttached = false;

        private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();
        private boolean mEnableDebugLogs = false;

        /**
         * Has its own log flag, independent of the helpers it notifies.
         */
        UpdateListener(boolean enableLogs) {
            mEnableDebugLogs = enableLogs;
        }

        /**
         * Null and duplicate helpers are ignored, so a helper attached twice is still notified
         * only once per completion.
         */
        void attachListener(QuestHelper listener) {
            if (!mAttachedListeners.contains(listener) && listener != null) {
                mAttachedListeners.add(listener);
            }
        }

        void removeListener(QuestHelper listener) {
            mAttachedListeners.remove(listener);
        }

        @Override
        public void onQuestCompleted(Quest quest) {
            // A null quest is ignored entirely, including the debug log.
            if (quest != null) {
                if (mEnableDebugLogs == true) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("SocialGamingBackendGooglePlay(): onQuestCompleted()\n");
                    buffer.append("    QuestID: ").append(quest.getQuestId()).append("\n");
                    buffer.append("    Name: ").append(quest.getName()).append("\n");
                    buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(buffer.toString());
                }

                for (QuestHelper questHelper : mAttachedListeners) {
                    questHelper.onQuestCompleted(quest);
                }
            }
        }
    }

    /**
     * Integer quest states passed to fireOnQuestReceived; mapQuestState derives them from the
     * Games quest and milestone states.
     */
    private static final int CC_QUEST_STATE_UNKNOWN = 0;
    private static final int CC_QUEST_STATE_UPCOMING = 1;
    private static final int CC_QUEST_STATE_OPEN = 2;
    private static final int CC_QUEST_STATE_ACCEPTED = 3;
    private static final int CC_QUEST_STATE_COMPLETED = 4;
    private static final int CC_QUEST_STATE_CLAIMED = 5;
    private static final int CC_QUEST_STATE_EXPIRED = 6;
    private static final int CC_QUEST_STATE_FAILED = 7;

    /**
     * Supplies the module identifier, the API client and the request code for the quests UI.
     */
    private SocialGamingBackendGooglePlay mBackend;
    private boolean mEnableDebugLogs;

    /**
     * enableLogs turns on the debug dumps of each request result.
     */
    QuestHelper(SocialGamingBackendGooglePlay backend, boolean enableLogs) {
        mBackend = backend;
        mEnableDebugLogs = enableLogs;
    }

    void acceptQuest(String questIdentifier) {
        // Invalid ids fail synchronously, before any request is sent; the failure event carries
        // the id as given, which may be null.
        if (questIdentifier == null || questIdentifier.length() == 0) {
            SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
            return;
        }

        // Exceptions from issuing the request or registering the callback are reported as a failed
        // accept instead of propagating.
        try {
            PendingResult<Quests.AcceptQuestResult> result = Games.Quests.accept(mBackend.getApiClient(), questIdentifier);

            result.setResultCallback(new ResultCallback<Quests.AcceptQuestResult>() {

                @Override
                public void onResult(@NonNull Quests.AcceptQuestResult result) {
                    if (mEnableDebugLogs == true) {
                        StringBuilder buffer = new StringBuilder();
                        buffer.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestAccepted()\n");
                        buffer.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
                        buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(buffer.toString());
                    }

                    int statusCode = result.getStatus().getStatusCode();
                    Quest quest = result.getQuest();

                    // A STATUS_OK result without a quest still counts as a failure, since there is
                    // no quest data to report natively.
                    if (statusCode != GamesStatusCodes.STATUS_OK || quest == null) {
                        SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
                    } else {
                        // The native side receives the updated quest data before the accepted
                        // event, so handlers of that event see the current state.
                        updateNativeQuest(quest);
                        SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
                    }
                }
            });
        } catch (Exception e) {
            SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questIdentifier);
        }
    }

    void claimQuest(String questIdentifier, String milestoneIdentifier) {
        // Both ids are required; if either is null or empty, the failure fires with the ids as
        // given.
        if (questIdentifier == null || questIdentifier.length() == 0 || milestoneIdentifier == null || milestoneIdentifier.length() == 0) {
            SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
            return;
        }

        PendingResult<Quests.ClaimMilestoneResult> result = Games.Quests.claim(mBackend.getApiClient(), questIdentifier, milestoneIdentifier);

        result.setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {

            @Override
            public void onResult(@NonNull Quests.ClaimMilestoneResult result) {
                if (mEnableDebugLogs == true) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestClaimed()\n");
                    buffer.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
                    buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(buffer.toString());
                }

                int statusCode = result.getStatus().getStatusCode();
                Quest quest = result.getQuest();
                Milestone milestone = result.getMilestone();

                // Success needs STATUS_OK plus both the quest and the claimed milestone.
                if (statusCode != GamesStatusCodes.STATUS_OK || quest == null || milestone == null) {
                    SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questIdentifier, milestoneIdentifier);
                } else {
                    // As with accepting, the quest data is pushed natively before the claimed
                    // event.
                    updateNativeQuest(quest);
                    SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), quest.getQuestId());
                }
            }
        });
    }

    void showQuests(String questIdentifier) {
        Intent intent = null;
        // A null or empty id opens the list of quests in every state; otherwise the single quest's
        // screen is shown.
        if (questIdentifier == null || questIdentifier.length() == 0) {
            intent = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.QUEST_STATE_ALL);
        } else {
            intent = Games.Quests.getQuestIntent(mBackend.getApiClient(), questIdentifier);
        }

        FrameworkWrapper.getActivity().startActivityForResult(intent, mBackend.getShowQuestsRequestCode());
    }

    void loadQuests() {
        // Requests quests in every state; each loaded quest is forwarded natively before the
        // loaded event fires.
        PendingResult<Quests.LoadQuestsResult> result = Games.Quests.load(mBackend.getApiClient(),
                Quest.QUEST_STATE_ALL, 1, false);

        result.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {

            @Override
            public void onResult(@NonNull Quests.LoadQuestsResult result) {
                // Stays null when debug logs are off; the later checks test both the flag and
                // null.
                StringBuffer logBuffer = null;

                if (mEnableDebugLogs == true) {
                    logBuffer = new StringBuffer();

                    logBuffer.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onQuestsLoaded()\n");
                    logBuffer.append("    StatusCode: ").append(result.getStatus().getStatusCode()).append("\n");
                    logBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                }

                int statusCode = result.getStatus().getStatusCode();

                // On failure no quests are forwarded, only the failure event.
                if (statusCode != GamesStatusCodes.STATUS_OK) {
                    SocialGamingManager.fireOnFailedToLoadQuests(mBackend.getModuleIdentifier());
                } else {
                    QuestBuffer buffer = result.getQuests();
                    int questCount = buffer.getCount();

                    for (int i = 0; i < questCount; i++) {
                        Quest quest = buffer.get(i);

                        if (mEnableDebugLogs == true && logBuffer != null) {
                            logBuffer.append("\n    Quest: ").append(quest.getQuestId());
                            logBuffer.append("\n      Name: ").append(quest.getName());
                            logBuffer.append("\n      Description: ").append(quest.getDescription());
                            logBuffer.append("\n      State: ").append(mapQuestState(quest));
                        }

                        updateNativeQuest(quest);
                    }

                    if (mEnableDebugLogs == true && logBuffer != null) {
                        FrameworkWrapper.logDebug(logBuffer.toString());
                    }

                    // The buffer is released only after each quest in it has been read and
                    // forwarded, because the Quest objects are obtained from this buffer.
                    buffer.release();

                    // Fired after all quests were forwarded, so the native side already holds the
                    // full list when this event arrives.
                    SocialGamingManager.fireOnQuestsLoaded(mBackend.getModuleIdentifier());
                }
            }
        });
    }

    void sendQuestEvent(String eventId, int increment) {
        // No callback is registered, so the outcome of the increment is never reported.
        Games.Events.increment(mBackend.getApiClient(), eventId, increment);
    }

    void onQuestsUIClosed(int resultCode, Intent data) {
        if (mEnableDebugLogs == true) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SocialGamingBackendGooglePlay(").append(mBackend.getModuleIdentifier()).append("): onActivityResult()\n");
            buffer.append("    StatusCode: ").append(resultCode).append("\n");
            buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(buffer.toString());
        }

        // The UI-closed event fires for every result code, before any quest handling.
        SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

        // Only with an OK result is the 'quest' extra read. Accepted quests are reported directly,
        // completed ones trigger claimQuest for the current milestone, and other states are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            QuestEntity quest = data.getExtras().getParcelable("quest");

            if (quest != null) {
                if (quest.getState() == Quest.STATE_ACCEPTED) {
                    updateNativeQuest(quest);
                    SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
                } else if (quest.getState() == Quest.STATE_COMPLETED) {
                    // No native update here; the success path of claimQuest performs it.
                    claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
                }
            }
        }
    }

    /**
     * Reached through UpdateListener; it refreshes the native copy and then fires the completed
     * event with the quest id and current milestone id.
     */
    private void onQuestCompleted(Quest quest) {
        updateNativeQuest(quest);
        SocialGamingManager.fireOnQuestCompleted(
                mBackend.getModuleIdentifier(),
                quest.getQuestId(),
                quest.getCurrentMilestone().getMilestoneId());
    }

    void onQuestSelected(Quest quest) {
        if (quest != null) {
            // The native copy is refreshed for every selected quest regardless of state, while
            // onQuestsUIClosed updates only accepted quests directly.
            updateNativeQuest(quest);

            if (quest.getState() == Quest.STATE_ACCEPTED) {
                SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), quest.getQuestId());
            } else if (quest.getState() == Quest.STATE_COMPLETED) {
                claimQuest(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
            }
        }
    }

    private void updateNativeQuest(Quest quest) {
        // Progress and reward data come from the current milestone; for example, current progress
        // 3 toward target 10 is passed on as 3 and 10.
        Milestone m = quest.getCurrentMilestone();

        SocialGamingManager.fireOnQuestReceived(
                mBackend.getModuleIdentifier(),
                quest.getQuestId(),
                quest.getName(),
                quest.getDescription(),
                m.getMilestoneId(),
                m.getCurrentProgress(),
                m.getTargetProgress(),
                quest.getIconImageUrl(),
                quest.getBannerImageUrl(),
                quest.getStartTimestamp(),
                quest.getEndTimestamp(),
                mapQuestState(quest),
                m.getCompletionRewardData()
        );
    }

    /**
     * Returns CC_QUEST_STATE_UNKNOWN for a null quest or a quest state not listed below. For
     * example, a quest in STATE_COMPLETED whose milestone is STATE_CLAIMED maps to CLAIMED (5),
     * not COMPLETED (4).
     */
    private int mapQuestState(Quest quest) {

        int retVal = CC_QUEST_STATE_UNKNOWN;

        if (quest != null) {
            Milestone milestone = quest.getCurrentMilestone();

            // the milestone state takes precedence over the quest state
            if (milestone != null) {
                // Other milestone states leave UNKNOWN, so the quest state decides.
                switch (milestone.getState()) {
                    case Milestone.STATE_COMPLETED_NOT_CLAIMED:
                        retVal = CC_QUEST_STATE_COMPLETED;
                        break;
                    case Milestone.STATE_CLAIMED:
                        retVal = CC_QUEST_STATE_CLAIMED;
                        break;
                }
            }

            // Reached only when the milestone is absent or in another state; for example, an
            // unclaimed, uncompleted milestone on a quest in STATE_OPEN gives CC_QUEST_STATE_OPEN
            // (2).
            if (retVal == CC_QUEST_STATE_UNKNOWN) {
                switch (quest.getState()) {
                    case Quest.STATE_UPCOMING:
                        retVal = CC_QUEST_STATE_UPCOMING;
                        break;
                    case Quest.STATE_OPEN:
                        retVal = CC_QUEST_STATE_OPEN;
                        break;
                    case Quest.STATE_ACCEPTED:
                        retVal = CC_QUEST_STATE_ACCEPTED;
                        break;
                    case Quest.STATE_COMPLETED:
                        retVal = CC_QUEST_STATE_COMPLETED;
                        break;
                    case Quest.STATE_EXPIRED:
                        retVal = CC_QUEST_STATE_EXPIRED;
                        break;
                    case Quest.STATE_FAILED:
                        retVal = CC_QUEST_STATE_FAILED;
                        break;
                }
            }
        }

        return retVal;
    }
}
