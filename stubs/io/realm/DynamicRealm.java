package io.realm;

/**
 * Stand-in for Realm's DynamicRealm (see Realm): the schema-level view that a migration is given.
 */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
