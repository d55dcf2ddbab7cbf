/*
 * Defines the trading API's calls and builds a client for them. The OkHttp client is built once
 * and shared. Each read of apiInterface builds a new Retrofit against the current server's URL, so
 * a changed ServersRepository.currentServer takes effect on the next call.
 */
package com.lanredor.arktrader.data.api

import android.os.Handler
import android.os.Looper
import com.lanredor.arktrader.data.model.DataModel
import com.lanredor.arktrader.data.model.response.BaseResponse
import com.lanredor.arktrader.data.model.response.GetTradesResponse
import com.lanredor.arktrader.data.repository.ServersRepository
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiInterface {
    @POST("SendDeviceToken")
    fun sendDeviceToken(@Body request: DataModel.SendDeviceTokenRequestModel): Call<BaseResponse>

    @GET("GetPositions")
    fun getPositions(): Call<GetTradesResponse>
}

object RetrofitClient {
    /**
     * The interceptor reads this on every request, so a new value applies from the next call, and
     * an empty value sends no Authorization header.
     */
    var token = ""

    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        if (token.isNotEmpty()) request.header("Authorization", "Bearer $token")
        chain.proceed(request.build())
    }.build()

    /** Talks to the current server, whichever that is when the call is made. */
    val apiInterface: ApiInterface
        get() = Retrofit.Builder()
            .baseUrl(ServersRepository.currentServer.serverUrlWithProxy)
            .client(client)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) } // answers on the main thread, as on a device
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiInterface::class.java)
}
