/*
 * Gson model for a login reply that pairs status, response code and message with a DataDO payload.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default, and data starts as an empty DataDO, so it stays non-null
 * unless the JSON sets it to null.
 */
data class LoginResponse (

    @SerializedName("status"       ) var status       : Int?     = null,
    @SerializedName("responseCode" ) var responseCode : Int?     = null,
    @SerializedName("message"      ) var message      : String?  = null,
    @SerializedName("data"         ) var data         : DataDO?     = DataDO()

)
