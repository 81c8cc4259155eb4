/*
 * An IOException for pairing failures, where badCode marks a rejected or malformed code.
 */
package com.zennelin.tvremote

import java.io.IOException

class PairingException(msg: String, val badCode: Boolean = false) : IOException(msg)
