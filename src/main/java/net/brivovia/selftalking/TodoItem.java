package net.brivovia.selftalking;

/**
 * One conversation row of the list: its id, title, "updated" as epoch milliseconds in text, and
 * its tags separated by commas.
 */
public class TodoItem {
    private long _id;
    private String title;
    private String updated;
    private String tags;

    public long get_id() { return _id; }
    public void set_id(long _id) { this._id = _id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }

    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
}
