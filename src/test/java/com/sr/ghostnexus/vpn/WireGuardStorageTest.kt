package com.sr.ghostnexus.vpn

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardStorageTest {

    private val storage = WireGuardStorage(ApplicationProvider.getApplicationContext())

    @Test
    fun importsUnderCleanUniqueNamesAndRefusesMalformedConfig() {
        val first = storage.importConfig(SAMPLE_CONF.byteInputStream(), "My VPN #1")
        val second = storage.importConfig(SAMPLE_CONF.byteInputStream(), "My VPN #1")

        // Here the space and the '#' each become '_'.
        assertEquals("My_VPN__1", first)
        // A taken name gets a number appended with no separator: "My_VPN__1" plus 2.
        assertEquals("My_VPN__12", second)
        assertEquals(listOf("My_VPN__1", "My_VPN__12"), storage.listTunnelNames())
        assertTrue(storage.loadConfigText(first).contains("Endpoint = 127.0.0.1:51820"))

        try {
            storage.importConfig("[Interface]\nPrivateKey = nope\n".byteInputStream(), "broken")
            fail("a malformed config must be refused")
        } catch (expected: Exception) {
        }
        // The refused import leaves nothing behind.
        assertEquals(listOf("My_VPN__1", "My_VPN__12"), storage.listTunnelNames())
    }

    companion object {
        /**
         * Has no DNS line. VpnFragmentTest relies on that when it checks which DNS servers a
         * connect adds.
         */
        val SAMPLE_CONF = """
            [Interface]
            PrivateKey = AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=
            Address = 10.8.0.2/32

            [Peer]
            PublicKey = AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
    }
}
