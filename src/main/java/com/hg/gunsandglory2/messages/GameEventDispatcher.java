package com.hg.gunsandglory2.messages;

import com.hg.gunsandglory2.Main;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Game messages: queued from any thread and delivered to the receivers on the engine's next
 * frame, in the order they were queued.
 */
public class GameEventDispatcher {

	/** Receives the game messages */
	public interface MessageReceiver {
		void handleMessage(int messageId, Object data);
	}

	private static GameEventDispatcher sSharedDispatcher;

	private final CopyOnWriteArrayList<MessageReceiver> mReceivers = new CopyOnWriteArrayList<MessageReceiver>();
	private final ArrayList<Object[]> mQueue = new ArrayList<Object[]>();

	private final Runnable mDelivery = new Runnable() {
		@Override
		public void run() {
			final ArrayList<Object[]> messages;
			synchronized (mQueue) {
				messages = new ArrayList<Object[]>(mQueue);
				mQueue.clear();
			}
			for (Object[] message : messages) {
				for (MessageReceiver receiver : mReceivers) {
					receiver.handleMessage((Integer) message[0], message[1]);
				}
			}
		}
	};

	public static synchronized GameEventDispatcher sharedDispatcher() {
		if (sSharedDispatcher == null) {
			sSharedDispatcher = new GameEventDispatcher();
		}
		return sSharedDispatcher;
	}

	public void addReceiver(MessageReceiver receiver) {
		mReceivers.addIfAbsent(receiver);
	}

	public void removeReceiver(MessageReceiver receiver) {
		mReceivers.remove(receiver);
	}

	public void queueMessage(int messageId) {
		queueAsyncMessage(messageId, null);
	}

	/** Queues a message with data, from outside the engine's thread */
	public void queueAsyncMessage(int messageId, Object data) {
		synchronized (mQueue) {
			mQueue.add(new Object[] { messageId, data });
		}
		Main.getInstance().runOnGlThread(mDelivery);
	}
}
