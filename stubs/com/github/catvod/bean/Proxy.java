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

/**
 * A proxy rule from the runtime JSON: [{"hosts": ["a.com"], "urls": ["http://host:port"]}];
 * requests to those hosts go through the first url (http:// or socks5://).
 */
public class Proxy {
    public List<String> hosts;
    public List<String> urls;

    public static List<Proxy> arrayFrom(JsonElement element) {
        List<Proxy> list = new Gson().fromJson(element, new TypeToken<List<Proxy>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }
}
