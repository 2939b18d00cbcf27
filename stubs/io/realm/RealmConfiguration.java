package io.realm;

/**
 * Stand-in for Realm's RealmConfiguration (see Realm). The store lives in memory, so it never
 * holds an older schema: the version and the migration are taken and never needed.
 */
public class RealmConfiguration {

    public static class Builder {
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
