/**
 * Derives physics masks from template ids and sets each connecting tile's frame from its four
 * neighbours. physicsMask maps templates 1 and 2 to fixed masks, and for template 4 tests
 * solidity, then the definition flag; other templates are logged and get 0. updateTileLinks walks
 * the shared Actor cursor over tiles of template Game.actorDefs[0][0] and reads map physics
 * through GameLoop.
 */
public final class PhysicsHelper {
	public static boolean isSolid(Actor actor) {
		return Actor.isSolidTemplate(actor.templateId);
	}

	public static int physicsMask(int template, int type) {
		int mask = 0;
		switch (template) {
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 4;
				break;
			case 4:
				// Solidity is tested before the flag, so a solid type with the flag still gets 16.
				if (Actor.isSolidTemplate(type)) {
					mask = 16;
					break;
				} else if (hasFlag(type)) {
					mask = 128;
					break;
				} else {
					mask = 8;
					break;
				}
			default:
				CounterTable.log(" Unknow template in  getPhysicsMask( int template, int type)");
				break;
		}
		return mask;
	}

	// Picks each tile's frame from which of its four neighbours are blocked or hold the placed actor.
	public static void updateTileLinks(Actor placed) {
		int tileTemplate = Game.actorDefs[0][0];
		// This restarts the shared cursor, so any walk in progress elsewhere loses its place.
		ActorCursor.resetCursor();
		while (!ActorCursor.isEmpty()) {
			Actor tile;
			if ((tile = ActorQuery.nextActorOfId(tileTemplate)) != null) {
				boolean placedAbove = false;
				boolean placedRight = false;
				boolean placedLeft = false;
				boolean placedBelow = false;
				// The placed actor counts as a neighbour on its side whatever the physics data
				// says; with placed null only the physics data is used.
				if (placed != null) {
					int placedX = placed.tileX;
					int placedY = placed.tileY;
					placedAbove = placedX == tile.tileX && placedY == tile.tileY - 1;
					placedRight = placedX == tile.tileX + 1 && placedY == tile.tileY;
					placedLeft = placedX == tile.tileX - 1 && placedY == tile.tileY;
					placedBelow = placedX == tile.tileX && placedY == tile.tileY + 1;
				}
				boolean up = placedAbove || isBlockedTile(tile.tileX, tile.tileY - 1);
				boolean right = placedRight || isBlockedTile(tile.tileX + 1, tile.tileY);
				boolean left = placedLeft || isBlockedTile(tile.tileX - 1, tile.tileY);
				boolean down = placedBelow || isBlockedTile(tile.tileX, tile.tileY + 1);
				// Each of the 16 neighbour combinations gets its own frame from 0 to 15: all four
				// blocked gives 0, none gives 1, above and below only gives 4.
				if (up && right && left && down) {
					tile.frameIndex = 0;
				} else if (up && right && left) {
					tile.frameIndex = 10;
				} else if (up && right && down) {
					tile.frameIndex = 11;
				} else if (up && left && down) {
					tile.frameIndex = 8;
				} else if (right && left && down) {
					tile.frameIndex = 9;
				} else if (right && up) {
					tile.frameIndex = 13;
				} else if (right && down) {
					tile.frameIndex = 14;
				} else if (right && left) {
					tile.frameIndex = 5;
				} else if (left && down) {
					tile.frameIndex = 12;
				} else if (left && up) {
					tile.frameIndex = 15;
				} else if (down && up) {
					tile.frameIndex = 4;
				} else if (up) {
					tile.frameIndex = 6;
				} else if (right) {
					tile.frameIndex = 7;
				} else if (down) {
					tile.frameIndex = 2;
				} else if (left) {
					tile.frameIndex = 3;
				} else {
					tile.frameIndex = 1;
				}
			}
		}
	}

	private static boolean hasFlag(int type) {
		// Reads column 10 of the actorDefs row that ScreenController picks for the type.
		return Game.actorDefs[ScreenController.getDecorationRow(type)][10] > 0;
	}

	// A tile blocks when physics bit 0x10 is set and bit 0x1 is clear.
	private static boolean isBlockedTile(int x, int y) {
		// Tiles outside the map never block.
		if (!GameLoop.inMapBounds(x, y)) {
			return false;
		}
		byte physicsData = GameLoop.getPhysicsData(x, y);
		// Physics byte 0x10 blocks, while 0x11 and 0x00 do not.
		return ((physicsData & 1) != 0 || (physicsData & 16) == 0) ? false : true;
	}
}
