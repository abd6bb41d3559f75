package com.hg.framework.manager;

/** Backend of a {@link MoreGamesManager} module */
public interface MoreGamesBackend extends ModuleBackend {

	void displayMoreGames();
}
