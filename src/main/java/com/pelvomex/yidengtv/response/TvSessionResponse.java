/*
 * Session reply that accepts both lowercase and capitalized keys for each field.
 */
package com.pelvomex.yidengtv.response;

import com.google.gson.annotations.SerializedName;

public class TvSessionResponse {
    @SerializedName(value = "status", alternate = {"Status"}) public String Status;
    @SerializedName(value = "message", alternate = {"Message"}) public String Message;
    @SerializedName(value = "tvSession", alternate = {"TvSession"}) public String TvSession;
    /**
     * Defaults to 0 when the key is absent from the reply.
     */
    @SerializedName(value = "expiresInSeconds", alternate = {"ExpiresInSeconds"}) public int ExpiresInSeconds;
}
