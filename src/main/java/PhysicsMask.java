/**
 * Gives the physics bit mask for a template and type, and picks the frame of actors of one
 * template from which of their four neighbours are closed. attach resets the shared ActorIterator
 * and walks every actor. It treats a side as closed when the map tile there is blocked, or when
 * the actor passed in sits on that tile, and maps the four flags to frameIndex through a fixed
 * priority chain.
 */
public final class PhysicsMask {
    public static boolean isAttached(final VillageObject villageObject) {
        return VillageObject.isSpecialId(villageObject.templateId);
    }

    /**
     * Template 1 gives 2 and template 2 gives 4. Template 4 gives 16 for a special id, otherwise
     * 128 when the type's decoration column 10 is positive, otherwise 8. Any other template gives
     * 0 and is logged.
     */
    public static int physicsMask(final int template, final int type) {
        int mask = 0;
        switch (template) {
            case 1: {
                mask = 2;
                break;
            }
            case 2: {
                mask = 4;
                break;
            }
            case 4: {
                // A type that is both a special id and has column 10 set gets 16, because this
                // test comes first.
                if (VillageObject.isSpecialId(type)) {
                    mask = 16;
                    break;
                }
                if (isSpecialType(type)) {
                    mask = 128;
                    break;
                }
                mask = 8;
                break;
            }
            default: {
                ActorStats.log(" Unknow template in  getPhysicsMask( int template, int type)");
                break;
            }
        }
        return mask;
    }

    /**
     * Picks drawId for every actor of the template in decorationTable[0][0], based on which of its
     * four sides are closed. A side is closed when villageObject sits there or the map tile there
     * is blocked. With a null villageObject, only the map counts.
     */
    public static void attach(final VillageObject villageObject) {
        final int templateId = IceAgeCanvas.decorationTable[0][0];
        Object o = null;
        // Resets the shared iterator, so any other walk in progress loses its place.
        ActorIterator.resetIter();
        while (!ActorIterator.isIterEnd()) {
            final VillageObject next;
            // A null here means no matching actor remained; selected is then null, so the loop
            // ends.
            if ((next = ActorIterator.findNext(templateId)) != null) {
                // whether the given actor sits directly next to this one
                boolean placedUp;
                boolean placedRight;
                boolean placedLeft;
                boolean placedDown;
                if (villageObject != null) {
                    final int tileX = villageObject.tileX;
                    final int tileY = villageObject.tileY;
                    placedUp = tileX == next.tileX && tileY == next.tileY - 1;
                    placedRight = tileX == next.tileX + 1 && tileY == next.tileY;
                    placedLeft = tileX == next.tileX - 1 && tileY == next.tileY;
                    placedDown = tileX == next.tileX && tileY == next.tileY + 1;
                } else {
                    placedUp = false;
                    placedRight = false;
                    placedLeft = false;
                    placedDown = false;
                }
                // A neighbour outside the map counts as open, since isBlocked returns false there.
                final boolean up = placedUp || isBlocked(next.tileX, next.tileY - 1);
                final boolean right = placedRight || isBlocked(next.tileX + 1, next.tileY);
                final boolean left = placedLeft || isBlocked(next.tileX - 1, next.tileY);
                final boolean down = placedDown || isBlocked(next.tileX, next.tileY + 1);
                // Order matters: three-side cases come before two-side ones. For example, up,
                // right and down closed with left open gives 11, up alone gives 6, and no closed
                // side gives 1.
                if (up && right && left && down) {
                    next.frameIndex = 0;
                } else if (up && right && left) {
                    next.frameIndex = 10;
                } else if (up && right && down) {
                    next.frameIndex = 11;
                } else if (up && left && down) {
                    next.frameIndex = 8;
                } else if (right && left && down) {
                    next.frameIndex = 9;
                } else if (right && up) {
                    next.frameIndex = 13;
                } else if (right && down) {
                    next.frameIndex = 14;
                } else if (right && left) {
                    next.frameIndex = 5;
                } else if (left && down) {
                    next.frameIndex = 12;
                } else if (left && up) {
                    next.frameIndex = 15;
                } else if (down && up) {
                    next.frameIndex = 4;
                } else if (up) {
                    next.frameIndex = 6;
                } else if (right) {
                    next.frameIndex = 7;
                } else if (down) {
                    next.frameIndex = 2;
                } else if (left) {
                    next.frameIndex = 3;
                } else {
                    next.frameIndex = 1;
                }
            }
        }
    }

    private static boolean isSpecialType(final int type) {
        // Looks up the decoration row for the type; column 10 above zero marks it.
        final int index = KungfuFishGame.findDecorationIndex(type);
        return IceAgeCanvas.decorationTable[index][10] > 0;
    }

    private static boolean isBlocked(final int tileX, final int tileY) {
        if (!GameWorld.isInsideMap(tileX, tileY)) {
            return false;
        }
        final byte physics;
        // Blocked means bit 0x01 clear and bit 0x10 set: 0x10 is blocked, but 0x11 and 0x01 are
        // not.
        return ((physics = GameWorld.getPhysics(tileX, tileY)) & 1) == 0 && (physics & 0x10) != 0;
    }
}
