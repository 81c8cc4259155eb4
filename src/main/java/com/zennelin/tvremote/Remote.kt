/*
 * Turns a remote-channel failure into a one-word status: null means a normal close, connection and
 * lookup failures mean unreachable, and other I/O errors mean dropped.
 */
package com.zennelin.tvremote

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Maps a remote-channel failure to a short status headline.
 */
fun describe(e: Throwable?): String = when (e) {
    null -> "closed"
    is ConnectException, is SocketTimeoutException,
    is NoRouteToHostException, is UnknownHostException -> "unreachable"
    is IOException -> "dropped"
    else -> "error"
}
