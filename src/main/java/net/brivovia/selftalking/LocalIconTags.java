/*
 * Realm model that stores a tags string for one icon id. New objects start with id 0 and an empty
 * string.
 */
package net.brivovia.selftalking;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.net_brivovia_selftalking_LocalIconTagsRealmProxyInterface;

public class LocalIconTags extends RealmObject implements net_brivovia_selftalking_LocalIconTagsRealmProxyInterface {
    public long iconId;
    public String tags;

    public LocalIconTags() {
        // When Realm builds a proxy subclass, its context is injected before the setters below
        // run, because the proxy's setters write to the stored row.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$iconId(0L);
        realmSet$tags("");
    }

    //iconId
    @Override
    public long realmGet$iconId() {
        return iconId;
    }

    @Override
    public void realmSet$iconId(long iconId) {
        this.iconId = iconId;
    }

    //tags
    @Override
    public String realmGet$tags() {
        return tags;
    }

    @Override
    public void realmSet$tags(String tags) {
        this.tags = tags;
    }
}
