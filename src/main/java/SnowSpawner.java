/**
 * Takes actors from ActorFactory and links them into cell 2. spawnSnow keeps an actor only when
 * initSnow succeeds, counting it and, when tracking is on, recording the first snow's position and
 * actor. Otherwise it destroys the actor. createActor links an effect actor with no check.
 */
public final class SnowSpawner {
    public static void spawnSnow() {
        final VillageObject snow;
        if ((snow = ActorFactory.obtainActor()).initSnow()) {
            snow.setFlag(4);
            ActorLinker.linkActor(snow, 2);
            ++IceAgeCanvas.snowCount;
            // firstSnowFound stays set after the first record, so later snow does not overwrite
            // the position.
            if (IceAgeCanvas.trackFirstSnow && !IceAgeCanvas.firstSnowFound) {
                IceAgeCanvas.firstSnowFound = true;
                snow.refreshRenderPosition();
                // posX and posY are read only after refreshRenderPosition has run.
                IceAgeCanvas.firstSnowX = snow.posX;
                IceAgeCanvas.firstSnowY = snow.posY;
                IceAgeCanvas.firstSnow = snow;
                ActorStats.log(new StringBuffer().append("snowCount = ").append(IceAgeCanvas.snowCount).toString());
            }
        } else {
            // A failed init is destroyed before linking, so snowCount and cell 2 do not change.
            snow.destroy();
        }
    }

    public static VillageObject createActor(final boolean flag) {
        final VillageObject actor = ActorFactory.obtainActor();
        actor.initEffect(flag);
        ActorLinker.linkActor(actor, 2);
        return actor;
    }
}
