/*
 * Folder-listing request that adds Path, two ordering fields, Show and Name to the paging fields
 * of BaseRequest.
 */
package com.pelvomex.yidengtv.request;

import java.io.Serializable;

public class FloderListRequest extends BaseRequest implements Serializable {
    public String Path;
    public String OrderByType;
    public String OrderByTypeIndex;
    public String Show;

    public String Name;

}
