/*
 * The status poll payload without an IP: device id, status and version.
 */
package com.nortedor.dm.model

data class PollStatusRequestWithoutIPDO(
    var deviceid: String,
    var status: String,
    var version: String
)
