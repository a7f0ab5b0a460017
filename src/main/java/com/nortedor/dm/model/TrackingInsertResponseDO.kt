/*
 * Tracking insert reply; data defaults to an empty MetaDO, not null.
 */
package com.nortedor.dm.model

data class TrackingInsertResponseDO(
    var Status: Int? = null,
    var responseCode: Int? = null,
    var message: String? = null,
    var data: MetaDO? = MetaDO()
)
