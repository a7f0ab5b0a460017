/*
 * Publishes Available or Unavailable as LiveData while it has active observers. onActive registers
 * a callback for networks with INTERNET capability and tracks the ones it has seen in a set.
 * onInactive unregisters that callback. Activation posts nothing by itself; every value comes from
 * a callback.
 */
package com.nortedor.dm.shared.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

class NetworkStatusHelper(context: Context) : LiveData<NetworkStatus>() {

    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback

    var isNetworkConnected = false

    var connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


    /**
     * Callbacks arrive off the main thread, so postValue is used. If several posts land before the
     * main thread runs, observers see only the last one.
     */
    fun announceStatus() {
        if (isNetworkConnected)
            postValue(NetworkStatus.Available)
        else
            postValue(NetworkStatus.Unavailable)
    }


    @SuppressLint("MissingPermission")
    override fun onActive() {
        super.onActive()
        // A new callback is created on each activation; onInactive must unregister this same
        // instance. validNetworks holds the networks with INTERNET that this callback saw come up.
        val validNetworks = HashSet<Network>()
        connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Null capabilities, such as for a network that has already gone, count as no
                // internet.
                val networkCapability = connectivityManager.getNetworkCapabilities(network)
                val hasNetworkConnection =
                    networkCapability?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ?: false

                if (hasNetworkConnection) {

                    // The set ignores a repeated onAvailable for the same network, so onLost still
                    // clears it correctly.
                    validNetworks.add(network)
                    isNetworkConnected = true
                    announceStatus()

                }


            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Unavailable only once no network with INTERNET remains.
                validNetworks.remove(network)
                isNetworkConnected = validNetworks.isNotEmpty()
                announceStatus()
            }

        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Registering also reports networks that already match, so the current state follows
        // shortly after activation.
        connectivityManager.registerNetworkCallback(networkRequest, connectivityManagerCallback)

    }

    override fun onInactive() {
        super.onInactive()
        // LiveData calls onInactive only after onActive, so the lateinit callback is set.
        // isNetworkConnected keeps its last value while inactive.
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }
}
