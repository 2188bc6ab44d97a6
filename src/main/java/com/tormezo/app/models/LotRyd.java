/*
 * Public-field holder: a result, two counts kept as strings, and nested lists of string maps.
 */
package com.tormezo.app.models;

import java.util.ArrayList;
import java.util.HashMap;

public class LotRyd {
    public String result;
    public String rydCount;
    public String lotsPerRyd;
    public ArrayList<ArrayList<HashMap<String,String>>> rydsArray;
}
