/*
 * Crash report payload that CrashReportUploader posts as JSON. A report built from a legacy string
 * sets only Act, ReportId and LogContent, so its other fields stay null.
 */
package com.pelvomex.yidengtv.request;

import java.io.Serializable;

public class CrashReportRequest extends BaseRequest implements Serializable {
    public String StackTrace;
    public String DeviceId;

    public String Model;

    public String Manufacturer;

    public String AndroidVersion;

    public String AppVersion;

    public String CrashTime;

    public String ThreadName;

    public String LogContent;

    public String ReportId;
}
