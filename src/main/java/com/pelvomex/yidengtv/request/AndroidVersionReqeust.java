/*
 * Request that adds a numeric Version to the shared BaseRequest fields.
 */
package com.pelvomex.yidengtv.request;

import java.io.Serializable;

// 请求版本信息
public class AndroidVersionReqeust extends BaseRequest implements Serializable {
    public double Version;
}
