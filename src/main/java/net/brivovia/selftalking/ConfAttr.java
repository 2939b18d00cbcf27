/*
 * Realm model holding display settings: whether a name is shown, a label style, name and
 * background colors, and an optional background image kept as JPEG bytes. The constructor sets
 * defaults through the realmSet$ accessors, first attaching the Realm context when the instance is
 * a proxy. getBackgroundImage and setBackgroundImage convert between Bitmap and the stored bytes.
 * The realmGet$ and realmSet$ methods read and write the plain fields.
 */
package net.brivovia.selftalking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.net_brivovia_selftalking_ConfAttrRealmProxyInterface;

import java.io.ByteArrayOutputStream;

/**
 * RealmオブジェクトModel用のクラス
 */
public class ConfAttr extends RealmObject implements net_brivovia_selftalking_ConfAttrRealmProxyInterface {

    public long _id;
    public boolean nameEnabled;
    public int labelStyle;
    public int nameColor;
    public int backgroundColor;
    public byte[] backgroundData;

    public ConfAttr(){
        // Attach the Realm context first when this is a proxy instance, so the default setters
        // below run against it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$_id(0);
        realmSet$nameEnabled(true);
        realmSet$labelStyle(0);
        realmSet$nameColor(0xff333333);
        realmSet$backgroundColor(0xffffffff);
        realmSet$backgroundData(null);
    }

    public Bitmap getBackgroundImage() {
        return byteArrayToBitmap(realmGet$backgroundData());
    }

    /**
     * Storing goes through JPEG at quality 75, which is lossy and drops transparency, so reading
     * back returns a similar but not identical bitmap; null stores null.
     */
    public void setBackgroundImage(Bitmap input) {
        realmSet$backgroundData(bitmapToByteArray(input));
    }

    // 画像の保存処理
    public static byte[] bitmapToByteArray(Bitmap imageBitmap){
        if(imageBitmap == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 75 is the JPEG quality on the 0 to 100 scale.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
        return os.toByteArray();
    }

    // 画像の読み込み処理
    public Bitmap byteArrayToBitmap(byte[] data){
        // Null data gives null; BitmapFactory also returns null for bytes it cannot decode.
        return (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    /**
     * The constructor and image methods go through these accessors rather than the fields, so an
     * overriding proxy sees those reads and writes.
     */
    @Override
    public long realmGet$_id() {
        return _id;
    }

    @Override
    public int realmGet$backgroundColor() {
        return backgroundColor;
    }

    @Override
    public byte[] realmGet$backgroundData() {
        return backgroundData;
    }

    @Override
    public int realmGet$labelStyle() {
        return labelStyle;
    }

    @Override
    public int realmGet$nameColor() {
        return nameColor;
    }

    @Override
    public boolean realmGet$nameEnabled() {
        return nameEnabled;
    }

    @Override
    public void realmSet$_id(long _id) {
        this._id = _id;
    }

    @Override
    public void realmSet$backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void realmSet$backgroundData(byte[] backgroundData) {
        this.backgroundData = backgroundData;
    }

    @Override
    public void realmSet$labelStyle(int labelStyle) {
        this.labelStyle = labelStyle;
    }

    @Override
    public void realmSet$nameColor(int nameColor) {
        this.nameColor = nameColor;
    }

    @Override
    public void realmSet$nameEnabled(boolean nameEnabled) {
        this.nameEnabled = nameEnabled;
    }
}
