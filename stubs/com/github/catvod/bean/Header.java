/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.bean;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Request headers for one host, from the runtime JSON: [{"host": "...", "header": {"Name": "value"}}]. */
public class Header {
    public String host;
    public Map<String, String> header;

    public static List<Header> arrayFrom(JsonElement element) {
        List<Header> list = new Gson().fromJson(element, new TypeToken<List<Header>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }
}
