/*
 * Serializable holder for one file entry as sent by the server, filled by Gson through field
 * names. It covers metadata, video details, size, names and paths.
 */
package com.pelvomex.yidengtv.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FileModel implements Serializable {
    public int episode_number; // 集数
    public int season_number; // 季数
    public String cast;
    public String poster_path;
    public String release_date;
    public String overview;
    /**
     * Any one of these JSON keys fills rating. If a reply carries several of them, Gson keeps the
     * last one it reads, not the first in this list.
     */
    @SerializedName(
            value = "rating",
            alternate = {"f_rating", "fl_rating", "vote_average", "mi_rating", "score", "douban_rating", "tmdb_rating"}
    )
    public String rating;
    public double user_rating;
    public String director;
    public String genres;
    public String backdrop_path;

    public String f_runtime;
    public String conver_to_mp4;
    public String mp4_file;
    public String video_width;
    public String video_height;
    public String episode_source;
    public String show;
    public String resolution;
    public String quality;

    public long files_size;
    public String files_size_str;
    public String id;
    public String files_name;
    public String user_id;
    public String upload_time;
    public String file_extensions;
    public String files_img;
    public boolean isFolder;
    public String files_rel_name;
    public String FileNameWithoutExt; // 文件名不带后缀
    public String folderPath; // 文件夹路径

    public String type;
    public String route;

}
