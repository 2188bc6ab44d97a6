/*
 * Public-field holder for a result, four user strings and a list of string maps, with no logic.
 */
package com.tormezo.app.models;

import java.util.ArrayList;
import java.util.HashMap;

public class UserSettings {
    public String result;
    public String user_sms;
    public String user_of;
    public String user_realname;
    public String user_phone;
    public ArrayList<HashMap<String,String>> resultArray;
}
