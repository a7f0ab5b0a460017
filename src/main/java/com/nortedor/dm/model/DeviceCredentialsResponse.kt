/*
 * Response envelope with status, code and message, wrapping a list of Datum device entries.
 */
package com.nortedor.dm.model

data class DeviceCredentialsResponse(
    val status: Long,
    val responseCode: Long,
    val message: String,
    val data: List<Datum>
)
