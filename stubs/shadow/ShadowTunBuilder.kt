// Stand-in for the device's tun, used by the tests and the start through robolectric.properties:
// under Robolectric VpnService.Builder.establish() gives null, as the host has no tun device.
// This one gives a real descriptor, of /dev/null, so GovGunVpnService's own code runs to the end.
package com.example.govgun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
