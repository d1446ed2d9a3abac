public final class ActorFactory {
	public static VillageObject getActor(int bucket) {
		return VillageObject.cellHeads[bucket];
	}

	// Picks the id parameter that the given template reads from its params.
	public static VillageObject createFromTemplate(int template, short[] params) {
		short id;
		switch (template) {
			case 1:
				id = params[6];
				break;
			case 2:
				id = params[6];
				break;
			case 4:
				id = params[7];
				break;
			case 6:
				id = params[6];
				break;
			case 7:
				id = params[6];
				break;
			case 9:
				// Template 9 ignores params entirely.
				id = 20001;
				break;
			case 10:
				id = params[7];
				break;
			case 11:
				id = params[6];
				break;
			case 203:
				id = params[4];
				break;
			// Unknown templates only log, so callers must handle null.
			default:
				ActorStats.log(" template not found in cActor create( int template, short[] params) ");
				return null;
		}
		return VillageObject.createFromData(template, id, params);
	}

	/**
	 * Ids map by thousands block. For example, 3500 gives 2 and 7999 gives 51. Ids in 5000–5999 or
	 * outside 2000–7999 give -1.
	 */
	// A pooled object when one is free, otherwise a new one; either way it is counted.
	public static VillageObject obtainActor() {
		return VillageObject.allocate();
	}

	public static int templateClass(int id) {
		if (id >= 4000 && id < 5000) {
			return 4;
		}
		if (id >= 3000 && id < 4000) {
			return 2;
		}
		if (id >= 2000 && id < 3000) {
			return 1;
		}
		if (id >= 6000 && id < 7000) {
			return 5;
		}
		if (id >= 7000 && id < 8000) {
			return 51;
		}
		return -1;
	}
}
