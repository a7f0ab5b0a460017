/*
 * Gson model for one device entry in a credentials list, mapping the _id, deviceid, school_id and
 * __v keys to Kotlin names; the other fields use their own names.
 */
package com.nortedor.dm.model

import com.google.gson.annotations.SerializedName

data class Datum(
    @SerializedName("_id")
    val id: String,
    @SerializedName("deviceid")
    val deviceID: String,
    val ip: String,
    @SerializedName("school_id")
    val schoolID: String,
    val deviceName: String,
    val createdAt: String,
    val updatedAt: String,
    @SerializedName("__v")
    val v: Long,
    val command: String,
    val devicePass: String,
    val deviceUserName: String
)
