/*
 * Serializable base for responses, exposing Act, Status and Message through getters. Status has no
 * setter.
 */
package com.pelvomex.yidengtv.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public String Status;
    public String Message;
    public String Act;
    /**
     * Gson calls this no-argument constructor, so a key missing from the JSON leaves its field as
     * "" rather than null. An explicit JSON null still overwrites it.
     */
    public BaseResponse(){
        Act = "";
        Status="";
        Message="";
    }
    public String getAct() {
        return Act;
    }

    public void setAct(String act) {
        this.Act = act;
    }

    public String getStatus() {
        return Status;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }
}
