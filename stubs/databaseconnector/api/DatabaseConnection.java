// Stand-in for the databaseconnector library, which no registry serves: a connection and the values it holds.
package databaseconnector.api;

import java.util.Objects;

public interface DatabaseConnection {
    final class Value {
        private final String value;

        public Value(final String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Value && Objects.equals(value, ((Value) other).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }
}
