public final class IdGenerator {
    public static void resetCounterA() {
        VillageObject.objectCount = 0;
    }

    public static void placeActor(final int first, final int second, final int third, final int fourth) {
        // Always passes false as the last argument.
        VillageObject.spawn(first, second, third, fourth, false);
    }

    /**
     * Never overflows. Once nextId reaches Integer.MAX_VALUE it restarts, so the call after the
     * one returning MAX_VALUE returns 1.
     */
    public static int nextIdA() {
        if (VillageObject.nextId >= Integer.MAX_VALUE) {
            VillageObject.nextId = 0;
        }
        return ++VillageObject.nextId;
    }

    /**
     * Has no wrap-around check, unlike nextIdA.
     */
    public static int nextIdB() {
        return ++VillageObject.objectCount;
    }

    public static void resetIdA() {
        VillageObject.nextId = 0;
    }

    /**
     * Slot 1 gives 0 and slot 3 gives 4, stepping by 2 per slot.
     */
    public static int slotOffset(final int slot) {
        return 0 + ((slot - 1) * 2);
    }

    /**
     * Highest of the 25 levels whose threshold the value reaches; scanning from the top makes the
     * highest reached level win. levelThresholds needs at least 25 rows.
     */
    public static int levelForValue(final int value) {
        for (int level = 24; level >= 0; level--) {
            if (value >= IceAgeCanvas.levelThresholds[level][1]) {
                return level;
            }
        }
        return 0;
    }
}
