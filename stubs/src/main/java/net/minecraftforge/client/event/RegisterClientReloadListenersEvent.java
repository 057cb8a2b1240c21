// Stand-in for Forge's RegisterClientReloadListenersEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Forge's event has no such getter; this stub hands out its collected list.
     */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
