/*
 * Holds one flag, enabled, for sandbox state; equality compares only that flag.
 */
package ru.rustore.sdk.billingclient.domain.model

data class SandboxInfo(
    val enabled: Boolean
)
