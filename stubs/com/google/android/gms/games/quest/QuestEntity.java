// Stand-in for Google Play games services: a quest as it was when it was read.
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public final class QuestEntity implements Quest, Parcelable {

	private final String mQuestId;
	private final String mName;
	private final String mDescription;
	private final Milestone mMilestone;
	private final long mStart;
	private final long mEnd;
	private final int mState;

	QuestEntity(String questId, String name, String description, Milestone milestone, long start, long end, int state) {
		mQuestId = questId;
		mName = name;
		mDescription = description;
		mMilestone = milestone;
		mStart = start;
		mEnd = end;
		mState = state;
	}

	@Override
	public String getQuestId() {
		return mQuestId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public Milestone getCurrentMilestone() {
		return mMilestone;
	}

	/** @return null: the console file names no images */
	@Override
	public String getIconImageUrl() {
		return null;
	}

	@Override
	public String getBannerImageUrl() {
		return null;
	}

	@Override
	public long getStartTimestamp() {
		return mStart;
	}

	@Override
	public long getEndTimestamp() {
		return mEnd;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the quest id goes into the parcel here, whereas the library's entity writes all of
		// its fields.
		dest.writeString(mQuestId);
	}
}
