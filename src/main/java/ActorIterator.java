/**
 * Walks every actor in the per-cell linked lists of VillageObject.cellHeads. The position lives in
 * shared static fields: VillageObject.poolFree is the cell index and VillageObject.selected is the
 * current actor, so only one walk can be in progress at a time. resetIter must run first. findNext
 * then hands out actors in cell order and list order, and isIterEnd turns true once no later cell
 * holds an actor.
 */
public final class ActorIterator {
    public static final int getIterIndex() {
        return VillageObject.poolFree;
    }

    /**
     * Skips actors of other templates (-1 matches any). It steps past the actor it returns, so the
     * next call continues after it, and it returns null once the walk runs out.
     */
    public static VillageObject findNext(final int templateId) {
        if (VillageObject.poolFree < 0 || VillageObject.selected == null) {
            return null;
        }
        while (VillageObject.selected != null) {
            final VillageObject selected = VillageObject.selected;
            if (templateId == -1 || VillageObject.selected.templateId == templateId) {
                stepIter();
                return selected;
            }
            stepIter();
        }
        return null;
    }

    public static void nextSlot() {
        VillageObject.selected = null;
        ++VillageObject.poolFree;
        // Drops the rest of the current cell and stops on the next non-empty one; if there is
        // none, selected stays null, which makes isIterEnd true.
        for (int i = VillageObject.poolFree; i < VillageObject.cellHeads.length; ++i) {
            if (VillageObject.cellHeads[i] != null) {
                VillageObject.poolFree = i;
                VillageObject.selected = VillageObject.cellHeads[i];
                break;
            }
        }
    }

    public static final boolean isIterEnd() {
        return VillageObject.poolFree < 0 || VillageObject.poolFree >= VillageObject.cellHeads.length || VillageObject.selected == null;
    }

    public static void resetIter() {
        VillageObject.poolFree = -1;
        VillageObject.selected = null;
        for (int i = 0; i < VillageObject.cellHeads.length; ++i) {
            if (VillageObject.cellHeads[i] != null) {
                VillageObject.poolFree = i;
                VillageObject.selected = VillageObject.cellHeads[i];
                break;
            }
        }
    }

    private static void stepIter() {
        // On reaching the end of a cell's list, the search resumes at the next cell index.
        VillageObject.selected = VillageObject.selected.nextInCell;
        if (VillageObject.selected == null) {
            ++VillageObject.poolFree;
            for (int i = VillageObject.poolFree; i < VillageObject.cellHeads.length; ++i) {
                if (VillageObject.cellHeads[i] != null) {
                    VillageObject.poolFree = i;
                    VillageObject.selected = VillageObject.cellHeads[i];
                    break;
                }
            }
        }
    }
}
