// Stand-in for Google Play games services: game requests between the players of this machine, kept in memory.
package com.google.android.gms.games.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesService;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import static com.google.android.gms.common.api.GoogleApiClient.API_GAMES;

public final class Requests {

	public static final int REQUEST_DIRECTION_INBOUND = 0;
	public static final int REQUEST_DIRECTION_OUTBOUND = 1;
	public static final int SORT_ORDER_SOCIAL_AGGREGATION = 1;

	private static final String ACTION_SEND = "com.google.android.gms.games.SEND_REQUEST";
	private static final int MAX_PAYLOAD_SIZE = 2048;

	public static final class LoadRequestsResult extends Result {
		private final ArrayList<GameRequest> mRequests;

		LoadRequestsResult(ArrayList<GameRequest> requests) {
			super(GamesStatusCodes.STATUS_OK);
			mRequests = requests;
		}

		/** @return the loaded requests of one type */
		public GameRequestBuffer getRequests(int type) {
			ArrayList<GameRequest> ofType = new ArrayList<>();
			for (GameRequest request : mRequests) {
				if (request.getType() == type) ofType.add(request);
			}
			return new GameRequestBuffer(ofType);
		}
	}

	public static final class UpdateRequestsResult extends Result {
		private final String mRequestId;
		private final int mOutcome;

		UpdateRequestsResult(String requestId, int outcome) {
			super(outcome);
			mRequestId = requestId;
			mOutcome = outcome;
		}

		public Set<String> getRequestIds() {
			return Collections.singleton(mRequestId);
		}

		public int getRequestOutcome(String requestId) {
			return mOutcome;
		}
	}

	public int getMaxPayloadSize(GoogleApiClient client) {
		// The payload limit is the fixed 2048 here, whereas the library reports the limit that the
		// service sets.
		client.service(API_GAMES);
		return MAX_PAYLOAD_SIZE;
	}

	/** @return the intent of the screen in which the player picks the recipients; see {@link #send} */
	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
		client.service(API_GAMES);
		if (data.length > MAX_PAYLOAD_SIZE) throw new IllegalArgumentException("Payload is larger than " + MAX_PAYLOAD_SIZE + " bytes");
		return new Intent(ACTION_SEND).putExtra("sender", client.getPlayer().getPlayerId()).putExtra("type", type).putExtra("data", data)
				.putExtra("lifetime", requestLifetimeDays).putExtra("icon", icon).putExtra("description", description);
	}

	/**
	 * What the send screen does when the player has picked the recipients and sends: the host that
	 * plays the screen calls it with the screen's intent. The recipients' clients are told.
	 */
	public void send(Context context, Intent sendIntent, String... recipientIds) {
		GamesService service = GamesService.of(context);
		// The lifetime in the intent is never read, so requests here never expire, while the
		// library drops a request when its lifetime ends.
		GameRequest request = new GameRequest(service.newId("request-"), service.player(sendIntent.getStringExtra("sender")),
				sendIntent.getIntExtra("type", GameRequest.TYPE_GIFT), sendIntent.getByteArrayExtra("data"));
		for (String recipientId : recipientIds) {
			request.recipients.put(service.player(recipientId), GameRequest.RECIPIENT_STATUS_PENDING);
		}
		synchronized (service) {
			requests(service).put(request.getRequestId(), request);
		}
		for (String recipientId : recipientIds) {
			GameRequest copy = request.copy();
			service.tell(recipientId, null, OnRequestReceivedListener.class, listener -> listener.onRequestReceived(copy));
		}
	}

	/** Inbound: the requests still pending for the signed-in player; outbound: those the player sent. */
	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types, int sortOrder) {
		// The sortOrder argument is ignored here: requests come in the order they were sent,
		// whereas the library sorts them by the given order.
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		ArrayList<GameRequest> list = new ArrayList<>();
		synchronized (service) {
			for (GameRequest request : requests(service).values()) {
				boolean mine = requestDirection == REQUEST_DIRECTION_INBOUND
						? request.getRecipientStatus(me) == GameRequest.RECIPIENT_STATUS_PENDING
						: request.getSender().getPlayerId().equals(me);
				if (mine && (request.getType() & types) != 0) list.add(request.copy());
			}
		}
		return new PendingResult<>(new LoadRequestsResult(list));
	}

	public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId) {
		return update(client, requestId, GameRequest.RECIPIENT_STATUS_ACCEPTED);
	}

	public PendingResult<UpdateRequestsResult> dismissRequest(GoogleApiClient client, String requestId) {
		return update(client, requestId, GameRequest.RECIPIENT_STATUS_DISMISSED);
	}

	public Intent getInboxIntent(GoogleApiClient client) {
		client.service(API_GAMES);
		return new Intent("com.google.android.gms.games.SHOW_REQUEST_INBOX");
	}

	/** @return the requests the player selected in the inbox screen, which it returns under "requests" */
	public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
		return response.getParcelableArrayListExtra("requests");
	}

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
		client.service(API_GAMES);
		client.setListener(OnRequestReceivedListener.class, listener);
	}

	public void unregisterRequestListener(GoogleApiClient client) {
		client.setListener(OnRequestReceivedListener.class, null);
	}

	/** A request still pending for the signed-in player takes the new status; the player's other clients are told. */
	private static PendingResult<UpdateRequestsResult> update(GoogleApiClient client, final String requestId, int status) {
		GamesService service = client.service(API_GAMES);
		String me = client.getPlayer().getPlayerId();
		int outcome = GamesStatusCodes.STATUS_REQUEST_UPDATE_FAILED;
		synchronized (service) {
			GameRequest request = requests(service).get(requestId);
			if (request != null && request.getRecipientStatus(me) == GameRequest.RECIPIENT_STATUS_PENDING) {
				request.recipients.put(service.player(me), status);
				outcome = GamesStatusCodes.STATUS_OK;
			}
		}
		if (outcome == GamesStatusCodes.STATUS_OK) {
			service.tell(me, client, OnRequestReceivedListener.class, listener -> listener.onRequestRemoved(requestId));
		}
		return new PendingResult<>(new UpdateRequestsResult(requestId, outcome));
	}

	private static LinkedHashMap<String, GameRequest> requests(GamesService service) {
		return service.area(Requests.class, new LinkedHashMap<>());
	}
}
