/**
 * Appends actors to the tail of a cell's doubly linked list in VillageObject.cellHeads and
 * cellTails, and finds an actor by id across cells 0 to 7.
 */
public final class ActorLinker {
    public static void linkActor(VillageObject actor, int cellIndex) {
        actor.cellIndex = cellIndex;
        VillageObject tail;
        // An empty cell has a null tail, so the actor becomes both head and tail.
        if ((tail = VillageObject.cellTails[cellIndex]) == null) {
            VillageObject.cellTails[cellIndex] = actor;
            VillageObject.cellHeads[cellIndex] = actor;
            actor.nextInCell = null;
            actor.prevInCell = null;
        } else {
            tail.nextInCell = actor;
            actor.prevInCell = tail;
            actor.nextInCell = null;
            VillageObject.cellTails[cellIndex] = actor;
        }
    }

    public static VillageObject findActor(int id) {
        VillageObject found = null;
        // Cells are searched from 0 upward, so the lowest cell holding the id wins; the result is
        // null if no cell has it.
        for (int slot = 0; slot < 8; slot++)
            if ((found = VillageObject.findInCell(id, slot)) != null)
                break;
        return found;
    }
}
