package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

/**
 * The logged-in user inside DataDO; both default to null so that UserDO() builds.
 */
data class UserDO (

    @SerializedName("username" ) var username : String? = null,
    @SerializedName("userId"   ) var userId   : String? = null

)
