/**
 * Shared counters over VillageObject state: serial numbers from maxObjects, per-index counts in
 * templateTable, and counts of live actors across the eight cells. Both counting methods leave out
 * IceAgeCanvas.moveActor while the canvas is in state 3.
 */
public final class ActorStats {
    /**
     * Pre-increment, so with maxObjects at 5 the result is 6, and 6 is also stored.
     */
    public static int nextSerial() {
        return ++VillageObject.maxObjects;
    }

    public static int getStat(final int index) {
        return VillageObject.templateTable[index];
    }

    public static void decrementStat(final int index) {
        final int[] templateTable = VillageObject.templateTable;
        --templateTable[index];
    }

    public static void incrementStat(final int index) {
        final int[] templateTable = VillageObject.templateTable;
        ++templateTable[index];
    }

    public static void log(final String message) {
        IceAgeCanvas.logMessage(message);
    }

    public static int countMatching(final int type) {
        int count = 0;
        for (int i = 0; i < 8; ++i) {
            for (VillageObject villageObject = VillageObject.cellHeads[i]; villageObject != null; villageObject = villageObject.nextInCell) {
                // Kind 2 also needs isTypeA and isClear, and kind 4 needs isTypeB and isClear. Any
                // other kind matches on kind alone; for example, type 1 makes the `type != 4`
                // branch true.
                if (villageObject.kind == type && (type == 2 ? villageObject.isTypeA() && villageObject.isClear() : type != 4 || villageObject.isTypeB() && villageObject.isClear())) {
                    ++count;
                }
            }
        }
        // The one is taken off without checking that moveActor passed the isTypeA, isTypeB or
        // isClear tests above.
        if (IceAgeCanvas.currentState == 3 && IceAgeCanvas.moveActor != null && IceAgeCanvas.moveActor.kind == type) {
            --count;
        }
        return count;
    }

    /**
     * Counts the actors of a template in all 8 slots. In game state 3, the selected actor of this
     * template is not counted.
     */
    public static int countActors(final int templateId) {
        int count = 0;
        for (int i = 0; i < 8; ++i) {
            for (VillageObject villageObject = VillageObject.cellHeads[i]; villageObject != null; villageObject = villageObject.nextInCell) {
                if (villageObject.templateId == templateId) {
                    ++count;
                }
            }
        }
        if (IceAgeCanvas.currentState == 3 && IceAgeCanvas.moveActor != null && IceAgeCanvas.moveActor.templateId == templateId) {
            --count;
        }
        return count;
    }
}
