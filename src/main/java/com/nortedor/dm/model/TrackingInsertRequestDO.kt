/*
 * Tracking insert payload whose school id, name, device id and IP are all required.
 */
package com.nortedor.dm.model

data class TrackingInsertRequestDO(
    var school_id: String,
    var name: String,
    var deviceid: String,
    var ip: String
)
