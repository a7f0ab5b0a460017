/*
 * Web action credentials, shaped like TVAdminDO: nullable user and password under the same Gson
 * keys.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

data class WebActionRequestDO(
    @SerializedName("user")
    var user: String? = null,
    @SerializedName("password")
    var password: String? = null
)
