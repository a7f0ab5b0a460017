package com.nortedor.dm.retrofit

import com.nortedor.dm.model.Data
import com.nortedor.dm.model.DeviceCredentialsResponse
import com.nortedor.dm.model.LoginRequest
import com.nortedor.dm.model.LoginResponse
import com.nortedor.dm.model.PollStatusRequestDO
import com.nortedor.dm.model.PollStatusRequestWithoutIPDO
import com.nortedor.dm.model.RequestCertificateResponseDO
import com.nortedor.dm.model.TVAdminDO
import com.nortedor.dm.model.TrackingInsertRequestDO
import com.nortedor.dm.model.TrackingInsertResponseDO
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Declares the Retrofit endpoints the app calls: JSON device, tracking, login and poll-status
 * calls, plus action.cgi calls whose ActionID query selects the operation. Paths are relative and
 * resolve against whichever Retrofit instance creates the interface. Each method returns an
 * unexecuted Call, so the caller chooses between a blocking execute, as the alarm poll does, and
 * an asynchronous enqueue.
 */
interface APIInterface {

    @Headers(
        "Accept: application/json",
        "Content-type:application/json"
    )
    @POST("device")
    fun trackingInsert(@Body trackingInsertRequest: TrackingInsertRequestDO): Call<TrackingInsertResponseDO>

    @GET("device/{userID}/{deviceID}")
    @Headers(
        "Accept: application/json",
        "Content-type:application/json"
    )
    fun getDeviceCredentials(
        @Path("userID") userID: String,
        @Path("deviceID") deviceID: String
    ): Call<DeviceCredentialsResponse>

    @Headers(
        "Accept: application/json",
        "Content-type:application/json"
    )
    /**
     * Shares its path with pollStatusWithoutIP; only the body type differs, and that decides
     * whether an IP field is serialized.
     */
    @POST("device/pollStatus")
    fun pollStatus(@Body requestBody: PollStatusRequestDO): Call<Any>

    @Headers(
        "Accept: application/json",
        "Content-type:application/json"
    )
    @POST("device/pollStatus")
    fun pollStatusWithoutIP(@Body requestBody: PollStatusRequestWithoutIPDO): Call<Any>

    @Headers(
        "Accept: application/json",
        "Content-type:application/json"
    )
    @POST("auth/login")
    fun login(@Body loginRequest: LoginRequest): Call<LoginResponse>

    /**
     * Sends no body and no fixed headers; the caller supplies the content type on each call.
     */
    @POST("action.cgi")
    fun requestSessionIDAPI(
        @Header("Content-type") contentType : String,
        @Query("ActionID") actionID : String
    ): Call<Any>

    /**
     * The Cookie header and the SessionID query are both supplied per request, and the TVAdminDO
     * body is serialized by the client's converter.
     */
    @Headers("Content-type:application/json")
    @POST("action.cgi")
    fun requestCertificateAPI(
        @Header("Cookie") cookie : String,
        @Header("Content-type") contentType : String,
        @Query("ActionID") actionID : String,
        @Query("SessionID") sessionID : String,
        @Body tvAdminDO: TVAdminDO
    ): Call<RequestCertificateResponseDO>

    /**
     * Unlike requestCertificateAPI, it sends no SessionID query, only the cookie, and returns an
     * untyped body.
     */
    @POST("action.cgi")
    fun tvActionWithPowerAPI(
        @Header("Cookie") cookie : String,
        @Header("Content-type") contentType : String,
        @Query("ActionID") actionID : String,
        @Body data: Data
    ): Call<Any>
}
