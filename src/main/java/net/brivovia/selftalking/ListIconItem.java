package net.brivovia.selftalking;

import android.graphics.Bitmap;

/**
 * One icon row: colours are decimal ARGB text (e.g. "-3355444"), tags are separated by commas,
 * order is the cloud sort position.
 */
public class ListIconItem {
    private long _id;
    private String name;
    private String profile;
    private String bgcolor;
    private String fgcolor;
    private String updated;
    private String tags;
    private int order;
    private Bitmap bitmap;

    public long get_id() { return _id; }
    public void set_id(long _id) { this._id = _id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getProfile() { return profile; }
    public void setProfile(String profile) { this.profile = profile; }

    public String getBgcolor() { return bgcolor; }
    public void setBgcolor(String bgcolor) { this.bgcolor = bgcolor; }

    public String getFgcolor() { return fgcolor; }
    public void setFgcolor(String fgcolor) { this.fgcolor = fgcolor; }

    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }

    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
