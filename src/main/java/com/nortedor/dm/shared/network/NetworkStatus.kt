/*
 * The two singleton states that NetworkStatusHelper posts as its value.
 */
package com.nortedor.dm.shared.network

sealed class NetworkStatus {

    object Available : NetworkStatus()

    object Unavailable : NetworkStatus()
}
