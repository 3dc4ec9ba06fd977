package com.pelvomex.yidengtv.utils;

import static org.junit.Assert.assertEquals;

import com.pelvomex.yidengtv.model.FileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    @Test
    public void sortIndexMapsToServerFieldAndDirection() {
        String[] fields = {"filename", "filename", "rating", "rating", "filesize", "filesize",
                "filechangetime", "filechangetime"};
        for (int i = 0; i < 8; i++) {
            assertEquals(fields[i], HomeContentSort.serverField(i));
            assertEquals(i % 2 == 0 ? "0" : "1", HomeContentSort.serverDirection(i));
        }
        assertEquals(HomeContentSort.NAME_ASC, HomeContentSort.normalizeIndex(8));
        assertEquals("filename", HomeContentSort.serverField(-1));
    }

    @Test
    public void mediaPathsUseMediaRatingOthersUserRating() {
        FileModel movie = file("/视频/电影/", "评分 8,46");
        movie.user_rating = 3;
        assertEquals("8.5", HomeContentSort.displayRating(movie));
        FileModel clip = file("/视频/纪录片/", "9.0");
        clip.user_rating = 4;
        assertEquals("4.0", HomeContentSort.displayRating(clip));
        assertEquals("", HomeContentSort.displayRating(file("/视频/电视剧/", "暂无")));
    }

    @Test
    public void qualityComesFromFieldsThenNamesAndHighestWins() {
        FileModel sized = file("/视频/", null);
        sized.video_width = "1280";
        sized.video_height = "720";
        assertEquals("720P", MediaQualityUtils.getQualityLabel(sized));
        FileModel named = file("/视频/", null);
        named.files_name = "Movie.UHD.BluRay.mkv";
        assertEquals("4K", MediaQualityUtils.getQualityLabel(named));
        FileModel plain = file("/视频/", null);
        plain.files_name = "HDTV.mkv";
        assertEquals("", MediaQualityUtils.getQualityLabel(plain));
        assertEquals("4K", MediaQualityUtils.getHighestQualityLabel(Arrays.asList(sized, named, plain)));
    }

    private static FileModel file(String route, String rating) {
        FileModel model = new FileModel();
        model.route = route;
        model.rating = rating;
        return model;
    }
}
