// Stand-in for io.realm.RealmConfiguration (Realm Java database, not served by any registry here).
// Only the name is kept: it picks the in-memory store that Realm.getInstance opens.
package io.realm;

/**
 * Names the store a Realm opens. Configurations with the same name share one store.
 */
public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public static class Builder {

        private String name = "default.realm";

        public Builder() {
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
