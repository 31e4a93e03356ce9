/*
 * Pairs a settings entry with its title resource and value text.
 */
package com.welrador.forknewbeta

data class ForkExoSettingsRow(
    val item: ForkExoSettingsItem,
    val titleRes: Int,
    val value: String,
)
