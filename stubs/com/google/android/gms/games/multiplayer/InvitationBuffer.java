// Stand-in for Google Play games services: loaded invitations.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class InvitationBuffer extends DataBuffer<Invitation> {

	public InvitationBuffer(List<Invitation> items) {
		super(items);
	}
}
