package io.realm;

/**
 * Stand-in for Realm's RealmMigration (see Realm and RealmConfiguration).
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
