package com.valvivik.flutter_ant_video.jarspider

/** The byte range a /file request is served: [start, end] inclusive, [length] bytes. */
data class ByteRange(val start: Long, val end: Long, val length: Long, val satisfiable: Boolean)
