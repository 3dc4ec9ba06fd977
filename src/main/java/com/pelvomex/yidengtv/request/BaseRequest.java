/*
 * Fields shared by every request subclass. Unset ints default to 0 and unset strings to null.
 */
package com.pelvomex.yidengtv.request;

public class BaseRequest {
    public String Act;
    public int PageIndex;
    public int PageSize;

    public int Convert;

    public String Token;

    public int Id;

    public String Kw;

    public int TypeId;
}
