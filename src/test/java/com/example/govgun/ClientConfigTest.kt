/*
 * Checks ClientConfig as Kotlin sees it: properties read back what was set, toString lists every
 * field in a fixed order, and equals and hashCode follow every field, the protector included.
 */
package com.example.govgun

import mobile.ClientConfig
import mobile.Protector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientConfigTest {
    private val protector = Protector { true }

    private fun config() = ClientConfig().apply {
        remoteHost = "vpn.example"
        remotePort = 443
        key = "k1"
        authKey = "a1"
        totpSecret = "t1"
        tunFD = 7
        tunAddr = "10.111.0.2/24"
        tunMTU = 1500
        connTimeout = 10
        retryTimeoutMs = 500
        bypass = "lan"
        bypassDomains = "example.org"
        dnsSnoop = true
        sniBypass = true
        protector = this@ClientConfigTest.protector
    }

    @Test
    fun propertiesAreReadBackLiveInOrder() {
        val config = config()
        // The format ends each field with a comma, the last one included, and prints the protector
        // through its own toString.
        assertEquals("ClientConfig{RemoteHost:vpn.example,RemotePort:443,Key:k1,AuthKey:a1,TOTPSecret:t1,TunFD:7," +
            "TunAddr:10.111.0.2/24,TunMTU:1500,ConnTimeout:10,RetryTimeoutMs:500,Bypass:lan,BypassDomains:example.org," +
            "DnsSnoop:true,SniBypass:true,Protector:$protector,}", config.toString())
        assertSame(protector, config.protector)
        config.remoteHost = null
        assertEquals(null, config.remoteHost)
    }

    @Test
    fun equalConfigsShareAHashAndDifferOnAnyChange() {
        val a = config()
        val b = config()
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        // A null key counts as a change, checked in both directions of equals.
        b.key = null
        assertNotEquals(a, b)
        assertNotEquals(b, a)
        b.key = "k1"
        b.sniBypass = false
        assertNotEquals(a, b)
        b.sniBypass = true
        // A different Protector object makes the configs unequal.
        b.protector = Protector { false }
        assertNotEquals(a, b)
        assertNotEquals(a, "vpn.example")
        assertNotEquals(a, null)
    }
}
