/**
 * Stacks recycled VillageObjects in VillageObject's shared pool: recycle resets and pushes
 * non-null objects while fewer than 30 are held, and obtain pops the newest one or returns null.
 */
public final class ObjectPool {
   public static VillageObject obtain() {
      if (VillageObject.poolSize > 0) {
         VillageObject object = VillageObject.pool[VillageObject.poolSize - 1];
         VillageObject.pool[--VillageObject.poolSize] = null;
         return object;
      } else {
         return null;
      }
   }

   public static void recycle(VillageObject object) {
      if (object != null && VillageObject.poolSize < 30) {
         object.reset();
         VillageObject.pool[VillageObject.poolSize++] = object;
      }
   }
}
