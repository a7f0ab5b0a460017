/*
 * Gson model carrying one nullable string read from the acCSRFToken JSON key.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("acCSRFToken")
    var acCSRFToken: String? = null
)
