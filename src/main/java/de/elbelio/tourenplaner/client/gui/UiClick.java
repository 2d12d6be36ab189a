/*
 * Models a click handler that receives the action event, an argument string and an identifier.
 * WithArg binds a handler to a fixed argument and a fresh random UUID. Its equals and hashCode use
 * only arg and uuid, not the handler, so every WithArg is distinct through its own uuid.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.UUID;

public interface UiClick extends Serializable {

    /**
     * Does nothing with any of its inputs.
     */
    public static final UiClick noop = (e, arg, uuid) -> {

    };

    void onClick(ActionEvent e, String arg, String uuid);

    default WithArg withArg(String arg) {
        return new WithArg(this, arg);
    }

    public static class WithArg {
        public final UiClick click;
        public final String arg;
        public final String uuid;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WithArg withArg = (WithArg) o;

            if (arg != null ? !arg.equals(withArg.arg) : withArg.arg != null) return false;
            return uuid.equals(withArg.uuid);
        }

        @Override
        public int hashCode() {
            int result = arg != null ? arg.hashCode() : 0;
            result = 31 * result + uuid.hashCode();
            return result;
        }

        public WithArg(UiClick click, String arg) {
            this.click = click;
            // An empty argument is stored as null, so "" and null compare equal.
            this.arg = arg == null || !arg.isEmpty() ? arg : null;
            // Each construction draws a new random UUID.
            this.uuid = UUID.randomUUID().toString();
        }

        public WithArg(Runnable click) {
            // Adapts the Runnable, ignoring the event, argument and uuid it is called with.
            this.click = (e, a, u) -> click.run();
            arg = null;
            this.uuid = UUID.randomUUID().toString();
        }

        public String getUuid() {
            return uuid;
        }
    }
}
