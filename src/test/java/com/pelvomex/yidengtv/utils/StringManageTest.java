package com.pelvomex.yidengtv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class StringManageTest {

    @Test
    public void checksAcceptWhatTheyNameAndRejectTheRest() {
        assertTrue(StringManage.IsNumber("+12"));
        assertFalse(StringManage.IsNumber("1.5"));
        assertTrue(StringManage.IsPwd("abc123"));
        assertFalse(StringManage.IsPwd("abcdef"));
        assertTrue(StringManage.IsPayPwd("012345"));
        assertFalse(StringManage.IsPayPwd("12345"));
        assertTrue(StringManage.IsIP("192.168.1.20"));
        assertFalse(StringManage.IsIP("192.168.1.256"));
        assertTrue(StringManage.IsMoney("12.50"));
        assertFalse(StringManage.IsMoney("0.50"));
        assertTrue(StringManage.IsEmailOrPhone("13800138000"));
        assertTrue(StringManage.IsEmailOrPhone("tv@example.com"));
        assertFalse(StringManage.IsEmailOrPhone("138001380"));
        assertTrue(StringManage.IsUserName("tv_user1"));
        assertFalse(StringManage.IsUserName("tvUser"));
        assertFalse(StringManage.IsUserName("tv!user"));
        assertTrue(StringManage.isNotNullAndEmty(" "));
        assertFalse(StringManage.isNotNullAndEmty(""));
    }

    @Test
    public void encodersKeepOrEscapeSlashes() {
        assertEquals("/Uploads/%E8%A7%86%E9%A2%91/a%20b.mp4",
                StringManage.urlEncodeStandard("/Uploads/视频/a b.mp4"));
        assertEquals("", StringManage.urlEncodeStandard(null));
        assertEquals("a+b%2Fc", StringManage.encodeUrl("a b/c"));
    }

    @Test
    public void cutStrCountsBytesAndQueryParamsKeepWholePairs() {
        assertEquals("你好...", StringManage.cutStr("你好吗", 4, true));
        assertEquals("你好吗", StringManage.cutStr("你好吗", 9, true));
        assertEquals(Map.of("a", "1", "d", "1=2"), StringManage.getQueryParams("http://nas/x?a=1&b&c=&d=1=2"));
        assertEquals(Map.of("q", "a&b=c", "t", "YWI="), StringManage.getQueryParams("http://nas/x?q=a%26b%3Dc&t=YWI="));
        assertTrue(StringManage.getQueryParams("not a url").isEmpty());
    }
}
