// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.event.connection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public class PreLoginEvent {

    private final UUID uniqueId;
    private PreLoginComponentResult result = new PreLoginComponentResult(null);

    public PreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() { return uniqueId; }
    public PreLoginComponentResult getResult() { return result; }
    public void setResult(PreLoginComponentResult result) { this.result = result; }

    public static final class PreLoginComponentResult {

        private final Component reason;

        private PreLoginComponentResult(Component reason) {
            this.reason = reason;
        }

        /**
         * denied(null) yields a result that counts as allowed here; Velocity rejects a null
         * reason.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }

        public boolean isAllowed() { return reason == null; }
        public Optional<Component> getReasonComponent() { return Optional.ofNullable(reason); }
    }
}
