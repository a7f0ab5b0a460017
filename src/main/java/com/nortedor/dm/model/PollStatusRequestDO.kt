/*
 * Status poll payload whose device id, IP, status and version are all required.
 */
package com.nortedor.dm.model

data class PollStatusRequestDO(
    var deviceid: String,
    var ip: String,
    var status: String,
    var version: String
)
