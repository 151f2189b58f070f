/* Stand-in for the ShazamKit SDK's internal logger: messages go to java.util.logging at level FINE. */
package com.sytavio.shazamkit.internal.log

import java.util.logging.Logger

internal object ShazamKitLogger {
    private val logger = Logger.getLogger("ShazamKit")

    fun lazyLog(message: () -> String) = logger.fine { message() }
}
