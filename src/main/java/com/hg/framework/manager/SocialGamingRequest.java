/*
 * Describes one request between players. Its module, identifier, sender, type and byte payload are
 * fixed at construction. Recipients are appended afterwards through addRecipient, each with a
 * player id, a status and a consumed flag.
 */
package com.hg.framework.manager;

import java.util.ArrayList;

/** A gift or wish sent from one player to others */
public class SocialGamingRequest {

	public enum RequestType {
		GIFT,
		WISH
	}

	public enum RecipientStatus {
		RECIPIENT_STATUS_PENDING,
		RECIPIENT_STATUS_ACCEPTED
	}

	/** One player the request was sent to */
	public static class Recipient {
		public final String playerIdentifier;
		public final RecipientStatus status;
		public final boolean consumed;

		/**
		 * Package-private, so code outside this package gets Recipient objects only through
		 * addRecipient.
		 */
		Recipient(String playerIdentifier, RecipientStatus status, boolean consumed) {
			this.playerIdentifier = playerIdentifier;
			this.status = status;
			this.consumed = consumed;
		}
	}

	public final String moduleIdentifier;
	public final String requestIdentifier;
	public final String senderIdentifier;
	public final RequestType type;
	/**
	 * Stored as passed, not copied, so whoever holds the array can still change its bytes.
	 */
	public final byte[] data;
	public final ArrayList<Recipient> recipients = new ArrayList<Recipient>();

	public SocialGamingRequest(String moduleIdentifier, String requestIdentifier, String senderIdentifier, RequestType type, byte[] data) {
		this.moduleIdentifier = moduleIdentifier;
		this.requestIdentifier = requestIdentifier;
		this.senderIdentifier = senderIdentifier;
		this.type = type;
		this.data = data;
	}

	/**
	 * Appends without checking for an existing entry for the same player, so duplicates are kept
	 * in order of addition.
	 */
	public void addRecipient(String playerIdentifier, RecipientStatus status, boolean consumed) {
		recipients.add(new Recipient(playerIdentifier, status, consumed));
	}
}
