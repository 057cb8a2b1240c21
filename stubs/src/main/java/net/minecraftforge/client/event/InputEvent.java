// Stand-in for Forge's InputEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;


import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** A use, attack or pick key was pressed; cancelling stops the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        /**
         * The flag set here has no getter, so setting it changes nothing in this stub; Forge reads
         * it through shouldSwingHand to decide whether the hand swings.
         */
        public void setSwingHand(boolean value) {
            handSwing = value;
        }

        /** isAttack: the attack key (button 0) */
        public boolean isAttack() {
            return button == 0;
        }
    }

    /** A keyboard key changed state. */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }
}
