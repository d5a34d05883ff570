package com.sellelor.uc.biz.emojis;

public class CustomEmojiItem implements Comparable<CustomEmojiItem> {
    public int id;// db id

    public int userId;// userid

    public int type;

    public String name;// show name

    public String url;// download url

    public String thumbnail;// thumbnail url

    public int status;

    public long modified;// last update time

    public long created;// create time

    public String describe;

    public boolean isResource;

    public int index;

    @Override
    public int compareTo(CustomEmojiItem other) {
        // Sorts by modified in ascending order; only equal modified values
        // compare as equal.
        return Long.compare(this.modified, other.modified);
    }

}
