/**
 * Fixed tables of the game: which pack arrays, sprites and tile maps each load reads, and the
 * icon and tab tables of the menus.
 */
public interface GameConstants {

// member villageArrays: callers LoadManager.java:531 (the "/8" arrays of the village load, step 4)
// The ids LoadManager.loadArrays handles (0..14, 16..21, 26 tasks, 28 tutorial tasks); 15 is skipped
// there, 4 / 7 / 12..14 are read and dropped for state 7 ("every id still counts one unit").
	static final int[] villageArrays = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 26, 28};
// OPEN (values): sprite ids ("/7" entries, < 206: IceAgeCanvas.spriteFlags has 206) of each group, and
// "/6" entry ids of the tile maps (six per tile-layer slot, at most five slots: GameWorld.loadResourceBatch).
// No version holds the lists; they go with the packs the lead builds. What the code itself names:
// sprites 11 and 168 (LoadManager.setupSoftkeyAreas, after a social load), 134 and 135 (the shop, state 12;
// 135 the placement sprite, VillageSave.startNewGame), 19 / 21 / 23 (GameWorld.loadNextSprite flags them),
// sprite 1 (the copy releases it before ids >= 170). An empty list loads nothing for that group, so the
// start-up load runs through; the screens then draw the elements whose sprites are loaded.
	static final int[] menuSprites = {11, 18, 168};
	static final int[] loadingSprites = {};
	static final int[] socialLoadingSprites = {11, 168};
	static final int[] commonSprites = {11, 18, 136, 168};
	static final int[] villageSprites = {9, 14, 15, 16, 17, 19, 21, 23, 109, 138, 145};
	static final int[] villageUiSprites = {134, 135, 205};
	static final int[] minigameSprites = {20, 145, 167};
	static final int[] secondMinigameSprites = {};
	static final int[] extraSprites = {};
	static final int[] villageTileMaps = {0, 1, 2, 3, -1, -1};
	static final int[] eventTileMaps = {0, 1, 2, 3, -1, -1};
// Element of layout 11 for each shop tab button (MapController.computeColumnBounds takes their vertical centres;
// the copy: ScreenController.tabButtons). Seven: columnCenters / columnEdges, one shorter, hold one entry for
// each of the six tabs (MapController.switchTab reads columnCenters[tab]).
	static final int[] tabButtons = {18, 19, 20, 21, 22, 23, 24};
// Levels (GameScreen stat 0) whose time MapController.updateStatTimestamps records in tabTimestamps (the copy:
// ScreenController.milestoneLevels, values in no version). Entry 2 is level 20: MapController's weekly sale
// counts weeks from tabTimestamps[2] and waits for level 20. OPEN (values): the first two levels; -1 never
// matches a level, so nothing is recorded for them.
	static final int[] milestoneLevels = {-1, -1, 20};

// Icon of each of the six shop tabs (layout 11 elements 19..23 show the tabs around the current one,
// wrapping over six); row 0 is also the default icon of setIconFromItem (was rJ; GSC
// ScreenController.tabIcons).
	static final int[][] tabIcons = {{11, 0}, {11, 0}, {11, 0}, {11, 0}, {11, 0}, {11, 0}};
// Icon of reward slots 1..4 (item id % 5) in layout 35 element 2, row slot - 1 (was rN; GSC
// ScreenController.rewardIcons).
	static final int[][] rewardIcons = {{11, 0}, {11, 0}, {11, 0}, {11, 0}};
// Icon of the chosen bonus (row IceAgeCanvas.selectedReward) in layout 35 element 0 (was rO; GSC
// ScreenController.bonusIcons). No file sets selectedReward (it stays -1), so no row is read yet.
// GameController2.java:2372 reads IceAgeCanvas.bonusIcons[bonusIdx] (int[], one frame per slot):
// another table.
	static final int[][] bonusIcons = {};
// Icon of a mission group, row taskArray[mission][0] / 10000 - 1 (layouts 49 and 52; was rP; GSC
// ScreenController.missionIcons). Pack "/8" array 26 numbers the tasks 10000 + row, all group 1.
	static final int[][] missionIcons = {{11, 0}};
// Per item type (id / 1000), 1 where getItemCost prices a type 4 item from animalTable column 16
// instead of decorationTable columns 9 / 6 (was rH; GSC ScreenController.categoryFlags). getItemCost
// reads it for type 4 only; one entry per type 0..9 (item ids below 10000, type 9 the bonus items).
	static final int[] categoryFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
// Item ids the weekly sale (MapController.resetTurnState, every fourth week from level 20) lists when
// fewer than two are owned; id / 1000 is the tab counted in pageCounts (0..5) (was rG; GSC
// ScreenController.saleItemIds). Empty: the sale lists nothing.
	static final int[] saleItemIds = {};
// Lower-case words the player name may not contain (layout 60 name entry, message 3430) (was rM; GSC
// ScreenController.bannedWords). Empty: every name is taken.
	static final String[] bannedWords = {};
// also used by MapController: tabButtons (MapController.java:585..587) and milestoneLevels
// (MapController.java:1262 1263), which GameConstants.java declares.
}
