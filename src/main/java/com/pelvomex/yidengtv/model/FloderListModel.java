/*
 * Holder for one folder entry. Unlike FileModel it is not Serializable, and it carries preId,
 * name, path and create_time instead of file fields.
 */
package com.pelvomex.yidengtv.model;

import com.google.gson.annotations.SerializedName;

public class FloderListModel {
    public String preId;
    public String cast;
    public String poster_path;
    public String release_date;
    public String overview;
    /**
     * The alternates list names the same keys as FileModel in a different order; the order sets no
     * priority, since the last key read wins.
     */
    @SerializedName(
            value = "rating",
            alternate = {"fl_rating", "f_rating", "vote_average", "mi_rating", "score", "douban_rating", "tmdb_rating"}
    )
    public String rating;
    public String director;
    public String genres;
    public String backdrop_path;

    public String runtime;
    public String video_width;
    public String video_height;
    public String show;
    public String resolution;
    public String quality;

    public String id;
    public String name;
    public String path;
    public String create_time;


}
