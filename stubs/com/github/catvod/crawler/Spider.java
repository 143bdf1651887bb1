/*
 * Stand-in for the CatVod spider API (com.github.catvod.*), which no registry here serves: a small
 * working replacement written from this project's callers, with only the members they use.
 */
package com.github.catvod.crawler;

import android.content.Context;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of every spider class a jar holds; a method the spider does not override answers empty. */
public class Spider {
    public String siteKey;

    public void init(Context context, String extend) throws Exception {
    }

    public String homeContent(boolean filter) throws Exception {
        return "";
    }

    public String homeVideoContent() throws Exception {
        return "";
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) throws Exception {
        return "";
    }

    public String detailContent(List<String> ids) throws Exception {
        return "";
    }

    public String searchContent(String key, boolean quick) throws Exception {
        return "";
    }

    public String searchContent(String key, boolean quick, String pg) throws Exception {
        return "";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        return "";
    }

    public String liveContent(String url) throws Exception {
        return "";
    }

    public boolean isVideoFormat(String url) throws Exception {
        return false;
    }

    public boolean manualVideoCheck() throws Exception {
        return false;
    }

    /** Null when the spider does not handle the action. */
    public String action(String action) throws Exception {
        return null;
    }

    /** { status, mime, body (String, byte[] or InputStream) [, headers] }, or null. */
    public Object[] proxy(Map<String, String> params) throws Exception {
        return null;
    }
}
