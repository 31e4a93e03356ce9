/*
 * Declares three list modes, visible only inside this file.
 */
package com.welrador.forknewbeta

private enum class ListMode {
    ACTION,
    SINGLE_CHOICE,
    SINGLE_CHOICE_DEFERRED
}
