/*
 * Response that adds a typed Data list to the BaseResponse fields.
 */
package com.pelvomex.yidengtv.response;

import java.util.List;

public class JsonDataResponse<T> extends BaseResponse{
    public String Phone;

    /**
     * Gson needs the full generic type, such as a TypeToken, to build T items; otherwise each item
     * becomes a map.
     */
    List<T> Data;

    public List<T> getList()
    {
        return Data;
    }

    public void setList(List<T> list)
    {
        this.Data=list;
    }
}
