// Stand-in for ProjectE's PlayerKnowledgeChangeEvent: plain, written from this mod's calls.
package moze_intel.projecte.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus after a player's knowledge changed. */
public class PlayerKnowledgeChangeEvent extends Event {
    private final UUID playerUUID;

    public PlayerKnowledgeChangeEvent(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }
}
