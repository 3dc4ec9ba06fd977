/*
 * Holds process-wide string constants: a log tag, a preferences file name and keys, and response
 * code strings. It also holds one static, mutable FileModel list that any code can read or
 * replace.
 */
package com.pelvomex.yidengtv.base;

import com.pelvomex.yidengtv.model.FileModel;

import java.util.ArrayList;
import java.util.List;

public class G {
    public static final String TAG = "easywait";
    public static final String SPFile = "easywait";
    public static final String HostIp = "HostIp";

    public static final String KeyErr = "KeyErr";
    public static final String KeyToken = "Token";


    public static final String TOKENERR_CODE = "1";  //Token错误
    public static final String ERR_CODE = "0";
    public static final String NoData_CODE = "2"; //空数据
    public static final String SUCCESS_CODE = "200";  //请求成功

    /**
     * This list is static and not synchronized, so all readers and writers share one instance.
     */
    public static List<FileModel> shareFileList = new ArrayList<>();
}
