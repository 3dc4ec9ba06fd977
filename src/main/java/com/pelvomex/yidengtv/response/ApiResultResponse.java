/*
 * Flat result record that does not extend BaseResponse. It holds Status, Message, several int
 * indices and a raw Json string.
 */
package com.pelvomex.yidengtv.response;

public class ApiResultResponse  {
    public String Status;
    public String Message;

    public int Type;

    public int Id;

    public String RequestKey;

    public int Index;

    public int RequestPageIndex;

    public int RequestPageSize;

    public int CutPicIndex;

    public String Json;
}
