package com.valvivik.flutter_ant_video.jarspider

import fi.iki.elonen.NanoHTTPD

/** An HTTP status NanoHTTPD has no constant for; the status line carries the bare code. */
class HttpCodeStatus(private val code: Int) : NanoHTTPD.Response.IStatus {
    override fun getDescription(): String = "$code"

    override fun getRequestStatus(): Int = code
}
