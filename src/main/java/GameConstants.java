/**
 * Fixed tables of the game: which pack arrays, sprites and tile maps each load reads, and the
 * icon and tab tables of the menus.
 */
public interface GameConstants {

// member villageArrays: callers LoadManager.java:531 (the "/8" arrays of the village load, step 4)
// The ids LoadManager.loadArrays handles (0..14, 16..21, 26 tasks, 28 tutorial tasks); 15 is skipped
// there, 4 / 7 / 12..14 are read and dropped for state 7 ("every id still counts one unit").
	static final int[] villageArrays = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 26, 28};
// member eventTileMaps: callers LoadManager.java:593
// OPEN (values): sprite ids ("/7" entries, < 206: IceAgeCanvas.spriteFlags has 206) of each group, and
// "/6" entry ids of the tile maps (six per tile-layer slot, at most five slots: GameWorld.loadResourceBatch).
// No version holds the lists; they go with the packs the lead builds. What the code itself names:
// sprites 11 and 168 (LoadManager.setupSoftkeyAreas, after a social load), 134 and 135 (the shop, state 12;
// 135 the placement sprite, VillageSave.startNewGame), 19 / 21 / 23 (GameWorld.loadNextSprite flags them),
// sprite 1 (the copy releases it before ids >= 170). An empty list loads nothing for that group, so the
// start-up load runs through; the screens then draw the elements whose sprites are loaded.
	static final int[] menuSprites = {};
	static final int[] loadingSprites = {};
	static final int[] socialLoadingSprites = {};
	static final int[] commonSprites = {};
	static final int[] villageSprites = {};
	static final int[] villageUiSprites = {};
	static final int[] minigameSprites = {};
	static final int[] secondMinigameSprites = {};
	static final int[] extraSprites = {};
	static final int[] villageTileMaps = {};
	static final int[] eventTileMaps = {};
}
