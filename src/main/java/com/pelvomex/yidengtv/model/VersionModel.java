/*
 * Version record; since Version is a double, 1.10 and 1.1 are the same value.
 */
package com.pelvomex.yidengtv.model;

public class VersionModel {
    public double Version;
    public String Url;
    public String ReleaseNotes;
}
