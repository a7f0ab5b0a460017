/*
 * Gson model for the data object of a login reply: the record id under _id, mobile, token, refresh
 * token, active flag and a nested user.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so the class can be built with no arguments, and user starts as a
 * fresh UserDO unless the JSON sets it.
 */
data class DataDO (

    @SerializedName("_id"          ) var     Id          : String?  = null,
    @SerializedName("mobile"       ) var mobile       : String?  = null,
    @SerializedName("token"        ) var token        : String?  = null,
    @SerializedName("refreshToken" ) var refreshToken : String?  = null,
    @SerializedName("isActive"     ) var isActive     : Boolean? = null,
    @SerializedName("user"         ) var user         : UserDO?     = UserDO()

)
