/*
 * After a 1500 ms delay, sets install progress to -1 and clears the install message.
 */
package com.welrador.forknewbeta.torrserve

import kotlinx.coroutines.delay

internal suspend fun resetInstallProgressDelayed() {
    delay(1500)
    ForkTorrServeManager.installProgress = -1
    ForkTorrServeManager.installMessage = ""
}
