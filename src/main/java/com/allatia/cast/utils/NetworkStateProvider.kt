package com.allatia.cast.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter
import android.util.Log

/**
 * Answers whether the device is on a local network, and its Wi-Fi address there.
 */
class NetworkStateProvider(context: Context) {

    private val context = context.applicationContext

    /**
     * True when the active network is a connected Wi-Fi or Ethernet network.
     */
    fun isConnectedToLan(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val connected = networkInfo != null && networkInfo.isConnected &&
                (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_ETHERNET)
        Log.d(TAG, "isConnectedToLan: $connected, network: $networkInfo")
        return connected
    }

    /**
     * The Wi-Fi IPv4 address as dotted text, e.g. "192.168.1.5".
     */
    val ipAddress: String
        get() {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            return Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
        }

    companion object {
        private const val TAG = "SR.NetworkStateProvider"
    }
}
