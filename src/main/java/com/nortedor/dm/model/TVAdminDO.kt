/*
 * Nullable user and password, which Gson maps to the keys user and password.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

data class TVAdminDO (
    @SerializedName("user")
    var user: String? = null,
    @SerializedName("password")
    var password: String? = null
)
