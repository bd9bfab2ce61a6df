// Stand-in for Minecraft's command output target.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Lacks shouldInformAdmins, which the game's command sources also implement.
 */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() { return false; }

        @Override
        public boolean acceptsFailure() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
