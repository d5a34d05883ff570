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
        // Sorts by modified in ascending order, counted in units of 1000. Differences under 1000
        // compare as equal; for example, 1500 against 600 gives 0.
        int a = (int) ((this.modified - other.modified) / 1000);
        return a;
    }

}
