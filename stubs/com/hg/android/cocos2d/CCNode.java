// Stand-in for the 2-D engine: a node of the scene graph (no drawing).
package com.hg.android.cocos2d;

import com.hg.android.CoreGraphics.CGGeometry.CGPoint;
import com.hg.android.CoreGraphics.CGGeometry.CGSize;
import com.hg.android.CoreTypes.NSObject;

import java.util.ArrayList;

public class CCNode extends NSObject {

	/** position in the parent's space */
	public CGPoint position = new CGPoint();
	protected final CGPoint anchorPoint = new CGPoint();
	private final CGSize contentSize = new CGSize();
	private float scale = 1.f;
	private boolean visible = true;
	private int tag = -1;
	private int zOrder;
	private CCNode parent;
	private final ArrayList<CCNode> children = new ArrayList<CCNode>();
	private final ArrayList<CCAction> actions = new ArrayList<CCAction>();
	private boolean updateScheduled;
	private boolean running;

	/** Creates the node through its no-argument constructor, then calls init(). */
	public static <T extends CCNode> T node(Class<T> clazz) {
		try {
			T node = clazz.getDeclaredConstructor().newInstance();
			node.init();
			return node;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot create " + clazz.getName(), e);
		}
	}

	public void init() {
	}

	public void onEnter() {
		running = true;
		for (CCNode child : new ArrayList<CCNode>(children)) {
			child.onEnter();
		}
	}

	public void onExit() {
		for (CCNode child : new ArrayList<CCNode>(children)) {
			child.onExit();
		}
		running = false;
	}

	/** Stops the node's actions and updates, and its children's. */
	public void cleanup() {
		stopAllActions();
		unscheduleUpdate();
		for (CCNode child : new ArrayList<CCNode>(children)) {
			child.cleanup();
		}
	}

	public void addChild(CCNode child) {
		addChild(child, 0);
	}

	/** Children are kept in z order; equal z keeps the order of adding. */
	public void addChild(CCNode child, int z) {
		child.parent = this;
		child.zOrder = z;
		int i = 0;
		while (i < children.size() && children.get(i).zOrder <= z) {
			i++;
		}
		children.add(i, child);
		if (running) {
			child.onEnter();
		}
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode child : children) {
			if (child.tag == tag) {
				return child;
			}
		}
		return null;
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint.x = x;
		anchorPoint.y = y;
	}

	public void setPosition(float x, float y) {
		position.x = x;
		position.y = y;
	}

	public CGSize contentSize() {
		return contentSize;
	}

	public void setContentSize(float width, float height) {
		contentSize.width = width;
		contentSize.height = height;
	}

	public float scale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public boolean visible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Starts the action on this node; it steps each frame while the node is in the running scene. */
	public void runAction(CCAction action) {
		action.startWithTarget(this);
		actions.add(action);
	}

	public void stopAllActions() {
		actions.clear();
	}

	public void scheduleUpdate() {
		updateScheduled = true;
	}

	public void unscheduleUpdate() {
		updateScheduled = false;
	}

	/** Called each frame after scheduleUpdate(), with the seconds since the last frame. */
	public void update(float dt) {
	}

	/**
	 * Converts a point in world (GL) space into this node's space: undoes, from the root down,
	 * each node's position, scale and anchor point (as a share of its content size).
	 */
	public CGPoint convertToNodeSpace(CGPoint worldPoint) {
		CGPoint p = new CGPoint();
		p.set(parent != null ? parent.convertToNodeSpace(worldPoint) : worldPoint);
		p.x = (p.x - position.x) / scale + anchorPoint.x * contentSize.width;
		p.y = (p.y - position.y) / scale + anchorPoint.y * contentSize.height;
		return p;
	}

	/** One frame of the running scene: this node's update and actions, then its children's. */
	void tick(float dt) {
		if (updateScheduled) {
			update(dt);
		}
		for (CCAction action : new ArrayList<CCAction>(actions)) {
			action.step(dt);
			if (action.isDone()) {
				actions.remove(action);
			}
		}
		for (CCNode child : new ArrayList<CCNode>(children)) {
			child.tick(dt);
		}
	}
}
