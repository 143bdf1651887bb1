package com.valvivik.flutter_ant_video.jarspider

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/** A response body stream that disconnects its connection when it is closed. */
class ConnectionStream(input: InputStream, private val connection: HttpURLConnection) : FilterInputStream(input) {
    override fun close() {
        try {
            super.close()
        } finally {
            connection.disconnect()
        }
    }
}
