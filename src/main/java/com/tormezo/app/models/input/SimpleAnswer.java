/*
 * Response holder with getters only: status and message text default to empty strings, while data
 * is a raw Gson JsonElement.
 */
package com.tormezo.app.models.input;

import com.google.gson.JsonElement;

public class SimpleAnswer {
    private String status = "";
    private String messageText = "";
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
    public String getStatus() {
        return status;
    }
    public String getMessageText() {
        return messageText;
    }
}
