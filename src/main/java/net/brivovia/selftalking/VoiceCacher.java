/*
 * Stores, removes and looks up Voice records in the default Realm. Each write opens the default
 * instance, runs one transaction and closes the instance again. search leaves its instance open
 * and returns the first record whose six fields all equal those of the given voice, or null when
 * none match.
 */
package net.brivovia.selftalking;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class VoiceCacher {
    //Realmの音声キャッシュを追加
    public void add(Voice voice){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        //直接コンテンツを入れる
        realm.copyToRealm(voice);

        realm.commitTransaction();
        realm.close();
    }

    //realmの音声キャッシュを削除
    public void delete(Voice voice){
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // voice must be a managed object from an open Realm, such as one returned by search; an
        // unmanaged copy cannot be deleted.
        voice.deleteFromRealm();

        realm.commitTransaction();
        realm.close();
    }

    //realmの音声キャッシュを全削除
    public void clear(){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        RealmResults<Voice> result = realm.where(Voice.class).findAll();
        result.deleteAllFromRealm();

        realm.commitTransaction();
        realm.close();
    }

    //realmで条件検索
    public Voice search(Voice voice){
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Voice> query = realm.where(Voice.class);
        query.equalTo("pitch", voice.realmGet$pitch());
        query.equalTo("speed", voice.realmGet$speed());
        query.equalTo("emotion_level", voice.realmGet$emotion_level());
        query.equalTo("emotion", voice.realmGet$emotion());
        query.equalTo("speaker", voice.realmGet$speaker());
        query.equalTo("text", voice.realmGet$text());

        return query.findFirst();
    }
}
