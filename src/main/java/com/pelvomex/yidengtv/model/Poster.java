/*
 * Display data for one poster card. The constructor sets all six fields and there are no setters,
 * so values stay fixed after construction.
 */
package com.pelvomex.yidengtv.model;

public class Poster {
    private int id;
    private String title;
    private String imageUrl;
    private float rating;
    private boolean isVip;
    private boolean isExclusive;

    /**
     * rating is a float here, while the model classes hold ratings as strings.
     */
    public Poster(int id, String title, String imageUrl, float rating, boolean isVip, boolean isExclusive) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.rating = rating;
        this.isVip = isVip;
        this.isExclusive = isExclusive;
    }

    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
    public float getRating() { return rating; }
    public boolean isVip() { return isVip; }
    public boolean isExclusive() { return isExclusive; }
}
