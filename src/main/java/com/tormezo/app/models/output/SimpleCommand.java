package com.tormezo.app.models.output;

import android.content.Context;

import com.tormezo.app.main;

import java.util.LinkedHashMap;

/**
 * A command for IonHelper, which sends it serialized by Gson. The user and the device are taken
 * from main.globals_ when the command is built, because commands such as getUserData name no user
 * of their own: main sends getUserData before the device's login has come back, while user_id is
 * still "", so then the device names the user. The context is not kept, so it is never serialized.
 */
public class SimpleCommand {
    private String command;
    private String user_id;
    private String device_id;
    private LinkedHashMap<String, Object> params = new LinkedHashMap<>();

    public SimpleCommand(Context context, String command) {
        this.command = command;
        this.user_id = main.globals_.user_id;
        this.device_id = main.globals_.device_id;
    }

    /**
     * Gson writes each value by its runtime type: an int as a number, a String as a string and a
     * UserDataModel as an object.
     */
    public void appendParam(String name, Object value) {
        params.put(name, value);
    }
}
