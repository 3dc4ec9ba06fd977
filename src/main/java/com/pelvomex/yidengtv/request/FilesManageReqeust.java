/*
 * File-management request holding paths, ordering, names, source and move targets, and two int
 * arrays with the ids of files and folders.
 */
package com.pelvomex.yidengtv.request;

import java.io.Serializable;

public class FilesManageReqeust extends BaseRequest implements Serializable {
    public String Path;
    public String Type;
    public String OrderByType;
    public String OrderByTypeIndex;
    public String Show;

    public String Name;
    public String SourcePath;
    public String MovePath;

    public String SourceFile;

    public String FloderName;

    public int[] FileIdArr;
    public int[] FloderIdArr;
}
