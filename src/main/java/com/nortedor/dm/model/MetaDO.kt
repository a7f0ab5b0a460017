/*
 * Record metadata: id, device id, IP and created/updated timestamps, all optional.
 */
package com.nortedor.dm.model

data class MetaDO(
    var _id: String? = null,
    var deviceid: String? = null,
    var ip: String? = null,
    var createdAt: String? = null,
    var updatedAt: String? = null
)
