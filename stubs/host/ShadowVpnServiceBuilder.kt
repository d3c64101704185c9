/*
 * Stand-in for the TUN device behind VpnService.Builder, which Robolectric lacks (addAddress throws
 * NoSuchMethodError, establish() returns null): a Robolectric shadow that keeps the addresses, routes, DNS
 * servers and excluded apps it is given and whose establish() returns a real descriptor, on a temporary file. Put in place by
 * src/test/resources/robolectric.properties for the start and the tests.
 */
package com.pelroto.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "${InetAddress.getByName(address).hostAddress}/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "${InetAddress.getByName(address).hostAddress}/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.also { dnsServers += InetAddress.getByName(address).hostAddress }

    /** Throws NameNotFoundException for a package that is not installed, as Android does. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApplications += packageName
    }

    /** A descriptor open for reading and writing on a file that stands in for the TUN device. */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )
}
