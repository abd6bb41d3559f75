// Stand-in for Google Play games services: a gift or wish with the state of each recipient, as it was when it was read.
package com.google.android.gms.games.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GameRequest implements Parcelable {

	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;
	public static final int TYPE_ALL = TYPE_GIFT | TYPE_WISH;
	public static final int RECIPIENT_STATUS_PENDING = 0;
	public static final int RECIPIENT_STATUS_ACCEPTED = 1;
	/** dismissed by the recipient; such a request no longer shows in the recipient's inbox */
	static final int RECIPIENT_STATUS_DISMISSED = 2;

	private final String mRequestId;
	private final Player mSender;
	private final int mType;
	private final byte[] mData;
	final LinkedHashMap<Player, Integer> recipients = new LinkedHashMap<>();

	GameRequest(String requestId, Player sender, int type, byte[] data) {
		mRequestId = requestId;
		mSender = sender;
		mType = type;
		mData = data;
	}

	/** @return a copy that later changes don't reach */
	GameRequest copy() {
		GameRequest copy = new GameRequest(mRequestId, mSender, mType, mData);
		copy.recipients.putAll(recipients);
		return copy;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public Player getSender() {
		return mSender;
	}

	public int getType() {
		return mType;
	}

	public byte[] getData() {
		return mData;
	}

	public List<Player> getRecipients() {
		return new ArrayList<>(recipients.keySet());
	}

	/** @return the status of the recipient, -1 for one the request was not sent to */
	public int getRecipientStatus(String playerId) {
		for (Player recipient : recipients.keySet()) {
			if (recipient.getPlayerId().equals(playerId)) return recipients.get(recipient);
		}
		return -1;
	}

	public boolean isConsumed(String playerId) {
		return getRecipientStatus(playerId) == RECIPIENT_STATUS_ACCEPTED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mRequestId);
	}
}
