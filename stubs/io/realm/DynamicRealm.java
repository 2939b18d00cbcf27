package io.realm;

/**
 * Stand-in for Realm's DynamicRealm (see Realm): the schema-level view that a migration is given.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
