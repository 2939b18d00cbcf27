/*
 * Realm model that ties a conf id to a tags string and an icon tag filter string. A new object
 * starts with id 0 and both strings empty.
 */
package net.brivovia.selftalking;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.net_brivovia_selftalking_LocalTagsRealmProxyInterface;

/**
 * Each realmGet$/realmSet$ pair backs one public field, and Realm's proxy subclass overrides them
 * to read and write the stored row.
 */
public class LocalTags extends RealmObject implements net_brivovia_selftalking_LocalTagsRealmProxyInterface {
    public long confId;
    public String tags;
    public String iconTagFilter;

    public LocalTags() {
        // When this instance is a proxy, the Realm context is injected first, so the defaults
        // below go through the proxy's setters.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$confId(0L);
        realmSet$tags("");
        realmSet$iconTagFilter("");
    }

    //confId
    @Override
    public long realmGet$confId() {
        return confId;
    }

    @Override
    public void realmSet$confId(long confId) {
        this.confId = confId;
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

    //iconTagFilter
    @Override
    public String realmGet$iconTagFilter() {
        return iconTagFilter;
    }

    @Override
    public void realmSet$iconTagFilter(String iconTagFilter) {
        this.iconTagFilter = iconTagFilter;
    }
}
