/**
 * Empties all eight cells by unlinking each cell's head until the cell is empty.
 */
public final class ActorUpdater {
    private static void drainSlot(final int slot) {
        // The loop ends only because unlink replaces cellHeads[slot] with the next actor or null.
        while (VillageObject.cellHeads[slot] != null) {
            VillageObject.cellHeads[slot].unlink();
        }
    }

    public static void updateAll() {
        for (int slot = 0; slot < 8; ++slot) {
            drainSlot(slot);
        }
    }
}
