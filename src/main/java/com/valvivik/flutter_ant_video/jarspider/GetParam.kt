package com.valvivik.flutter_ant_video.jarspider

/** The first value of a query parameter of a NanoHTTPD session, or "" when it is absent. */
fun Map<String, List<String>>.getParam(key: String): String = this[key]?.firstOrNull() ?: ""
