/*
 * Certificate request reply: a success code that defaults to 0, plus optional string data.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

data class RequestCertificateResponseDO(
    @SerializedName("success")
    var success: Int = 0,
    @SerializedName("data")
    var data: String? = null
)
