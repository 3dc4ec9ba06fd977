/*
 * Builds plain-HTTP endpoint URLs for one server, each method inserting the stored host into a
 * fixed path, mostly under "/Api/".
 */
package com.pelvomex.yidengtv.utils;

public class ApiUrlManage {

    String Ip;
    public ApiUrlManage(String ip)
    {
        Ip=ip;
    }
    public String GetHostUrl()
    {
        String Url="http://"+Ip;
        return Url;

    }
    public String FloderList()
    {
        String Url=String.format("http://%s/Api/%s",Ip,"FloderList");
        return Url;

    }
    public String FilesManage()
    {
        String Url=String.format("http://%s/Api/%s",Ip,"FilesManage");
        return Url;
    }
    public String TvSession(){
        String Url=String.format("http://%s/Api/TV/Session",Ip ); return Url;

    }
    public String UploadCrash(){
        String Url=String.format("http://%s/Api/%s",Ip,"UploadCrash");
        return Url;

    }
    public String CheckAndroidVersion(){
        String Url=String.format("http://%s/Api/%s",Ip,"CheckAndroidVersion");
        return Url;
    }

}
