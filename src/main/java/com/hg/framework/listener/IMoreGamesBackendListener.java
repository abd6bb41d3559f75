package com.hg.framework.listener;

/** Events of the {@link com.hg.framework.manager.MoreGamesManager} modules */
public interface IMoreGamesBackendListener {

	void onPlayButtonClicked(String moduleIdentifier);
}
