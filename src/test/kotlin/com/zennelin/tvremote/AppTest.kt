/*
 * Drives MainActivity under Robolectric through Screen's taps, typing and screen text, against
 * StandInTv instances bound to the loopback pairing and remote ports. Each test then checks what
 * the TV printed and what the app saved in its "tv" preferences. Each test gets a fresh activity
 * from the field initializer. Tests that need a TV call startTv or pair, and stopTvs closes every
 * TV started so the ports are free for the next test. Background work is awaited with until, which
 * also runs the main looper so that callbacks posted to it take effect. As the assertions show,
 * saved devices are lines of host, name and a 0 or 1 paired flag, separated by tabs.
 */
package com.zennelin.tvremote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.zennelin.tvremote.stubs.Screen
import com.zennelin.tvremote.stubs.StandInTv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

/** The app's jobs, each run as a person runs it: MainActivity on its host, the stand-in TV on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Each TV gets a new folder, so each one makes a new identity and starts with an empty list of
     * paired clients.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Every TV started is kept here, because tv is reassigned when a test starts a second one, and
     * all of them must be stopped.
     */
    private val tvs = ArrayList<StandInTv>()
    private lateinit var tv: StandInTv
    /**
     * This is a var because restart replaces the controller.
     */
    private var app = Screen.launch()
    /**
     * Read through a getter so it always gives the current activity after a restart.
     */
    private val a get() = app.get()
    private val prefs get() = a.getSharedPreferences("tv", Context.MODE_PRIVATE)

    @After fun stopTvs() { tvs.forEach { it.stop() } }

    private fun startTv() { tv = StandInTv(tmp.newFolder(), pingMs = 500).start().also { tvs.add(it) } }

    /**
     * Fails after 20 s with the current screen text in the message. Between checks it sleeps 20 ms
     * and pumps the main looper, so results posted from network threads reach the UI.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what:\n" + Screen.text(a) }
            Thread.sleep(20); Screen.pump()
        }
    }
    private fun shows(text: String) = text in Screen.text(a)
    private fun waitShows(text: String) = until(text) { shows(text) }
    /**
     * The preferences and the files folder outlive the activity, and the restart tests rely on
     * that.
     */
    private fun restart() { app.pause().stop().destroy(); app = Screen.launch() }
    /**
     * The app starts in Arabic, so English labels such as "Add" exist only after this tap.
     */
    private fun english() = Screen.tap(a, "EN")

    /**
     * Field 1 on the device list is the address field.
     */
    private fun addByIp(ip: String) { Screen.fields(a)[0].setText(ip); Screen.tap(a, "Add") }

    /** Starts the stand-in TV, adds it by IP and pairs with the code it shows. */
    private fun pair() {
        startTv(); english(); addByIp("127.0.0.1")
        waitShows("Enter the code now showing")
        // The code is typed exactly as the TV printed it.
        Screen.fields(a)[0].setText(tv.code); Screen.tap(a, "Confirm")
        waitShows("Connected: Zennelin Stand-in TV")
    }

    @Test fun startShowsTheDeviceListInArabic() {
        listOf("أجهزتي", "أجهزة قريبة", "إضافة يدوية (عنوان IP)", "Android TV Remote Service").forEach { assertTrue(it, shows(it)) }
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).layoutDirection)
    }

    /**
     * The choice is stored as "ar" = false and survives the restart, and the "ع" button switches
     * back to Arabic.
     */
    @Test fun languageSwitchIsKeptAfterARestart() {
        english()
        assertTrue(shows("My devices")); assertFalse(prefs.getBoolean("ar", true))
        restart()
        assertTrue(shows("Nearby")); assertTrue(shows("(ع)"))
        Screen.tap(a, "ع"); assertTrue(shows("أجهزتي"))
    }

    @Test fun nearbyTvsAreResolvedOneAtATimeAndSavedHostsFollowThem() {
        prefs.edit().putString("devs", "127.0.0.5\tDen\t1").commit()
        restart(); english()
        val nsd = shadowOf(a.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val listener = nsd.getDiscoveryListeners("_androidtvremote2._tcp")!!.single()
        fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_androidtvremote2._tcp" }
        val (hall, attic, den) = listOf("Hall", "Attic", "Den").map(::service)
        listOf(hall, attic, den).forEach { listener.onServiceFound(it) }
        Screen.pump()
        // While Hall's resolve is pending, Attic has no resolve listener, so only one service is
        // resolved at a time.
        assertTrue(nsd.getResolveListeners(attic).isNullOrEmpty())
        fun resolve(s: NsdServiceInfo, host: String) {
            nsd.getResolveListeners(s)!!.single().onServiceResolved(service(s.serviceName).apply { this.host = InetAddress.getByName(host) })
            Screen.pump()
        }
        resolve(hall, "127.0.0.7")
        assertTrue(shows("(Hall — 127.0.0.7)"))
        // An IPv6 result is not listed.
        resolve(attic, "::1")
        assertFalse(shows("Attic"))
        resolve(den, "127.0.0.9")
        // Den's saved entry moves to the new host and keeps its name and its paired flag of 1.
        assertEquals("127.0.0.9\tDen\t1", prefs.getString("devs", ""))
        assertTrue(shows("(Den — 127.0.0.9  ·  paired)"))
        listener.onServiceLost(hall); Screen.pump()
        assertFalse(shows("Hall"))
    }

    @Test fun addByIpSavesTheTvOrSaysTheAddressIsInvalid() {
        // A host name is refused, and the error shows on the address field.
        english(); addByIp("tv.local")
        assertEquals("Invalid address", Screen.fields(a)[0].error.toString())
        addByIp("127.0.0.1")
        // The new device is saved unpaired, with "TV " and its address as its name, and pairing
        // starts at once.
        assertEquals("127.0.0.1\tTV 127.0.0.1\t0", prefs.getString("devs", ""))
        assertTrue(shows("Pair with TV 127.0.0.1"))
        // No TV listens here, so pairing says it can't be reached and offers to try again.
        waitShows("Cannot reach the TV")
        startTv(); Screen.tap(a, "Try again")
        waitShows("Enter the code now showing")
    }

    @Test fun longPressOffersRePairAndForget() {
        prefs.edit().putString("devs", "127.0.0.3\tKitchen\t1\n127.0.0.4\tOffice\t1").commit()
        restart(); english()
        // A long press opens a dialog whose items Screen.tap clicks by text.
        Screen.button(a, "Kitchen").performLongClick(); Screen.tap(a, "Forget device")
        assertEquals("127.0.0.4\tOffice\t1", prefs.getString("devs", "")); assertFalse(shows("Kitchen"))
        Screen.button(a, "Office").performLongClick(); Screen.tap(a, "Re-pair")
        // Re-pair sets the flag back to 0 and opens pairing again.
        assertEquals("127.0.0.4\tOffice\t0", prefs.getString("devs", "")); assertTrue(shows("Pair with Office"))
    }

    @Test fun pairingTakesOnlyTheCodeTheTvShows() {
        startTv(); english(); addByIp("127.0.0.1")
        // The code field stays disabled until the TV has sent its code.
        assertFalse(Screen.fields(a)[0].isEnabled)
        waitShows("Enter the code now showing")
        assertTrue(Screen.fields(a)[0].isEnabled)
        // A code of the wrong form, then one whose check byte is off.
        for (wrong in listOf("12G4", "%02X".format(tv.code.substring(0, 2).toInt(16) xor 1) + tv.code.substring(2))) {
            // shown keeps the current code so the wait below can tell that a new round has begun.
            // For a TV code A1B2C3, the second wrong entry is A0B2C3.
            val shown = tv.code
            Screen.fields(a)[0].setText(wrong); Screen.tap(a, "Confirm")
            waitShows("Wrong code")
            until("a new code") { tv.code != shown && shows("Enter the code now showing") }
        }
        // Lower case is accepted.
        Screen.fields(a)[0].setText(tv.code.lowercase()); Screen.tap(a, "Confirm")
        waitShows("Connected: Zennelin Stand-in TV")
        assertEquals("127.0.0.1\tTV 127.0.0.1\t1", prefs.getString("devs", ""))
    }

    @Test fun everyKeyReachesTheTvAndVolumeIsShown() {
        pair()
        waitShows("10/30")
        Thread.sleep(1200)   // the TV pings twice meanwhile and ends a link that doesn't answer
        // Each button label is paired with the Android key code that the TV must print for it.
        val keys = listOf("▲" to 19, "◀" to 21, "OK" to 23, "▶" to 22, "▼" to 20, "Back" to 4, "Home" to 3,
            "Menu" to 82, "Settings" to 176, "VOL −" to 25, "Mute" to 164, "VOL +" to 24, "|◀" to 88, "◀◀" to 89,
            "▶ II" to 85, "▶▶" to 90, "▶|" to 87, "POWER" to 26, "Delete" to 67, "Enter" to 66)
        keys.forEach { (label, _) -> Screen.tap(a, label) }
        until("every key") { tv.screen.count { it.startsWith("key") } == keys.size }
        assertEquals(keys.map { "key ${it.second}" }, tv.screen.filter { it.startsWith("key") })
        // Mute was tapped once, so the volume line shows muted at the same level.
        waitShows("Muted  10/30")
        tv.screen.clear()
        // Holding ▲ for 1 s sends the six repeats asserted below.
        Screen.hold(Screen.button(a, "▲"), 1000)
        // The phone's volume key is sent to the TV as key 24, which raises the level from 10 to
        // 11.
        assertTrue(Screen.phoneKey(a, KeyEvent.KEYCODE_VOLUME_UP))
        until("six repeats and the phone's key") { tv.screen.count { it.startsWith("key") } == 7 }
        assertEquals(List(6) { "key 19" } + "key 24", tv.screen.filter { it.startsWith("key") })
        waitShows("Muted  11/30")
    }

    @Test fun typedTextGoesToTheTvWithItsCounters() {
        pair()
        // Send with an empty field sends nothing, so the count below is 1.
        Screen.tap(a, "Send")
        Screen.fields(a)[0].setText("héllo 👋"); Screen.tap(a, "Send")
        // The TV prints "match" only when the text came back with the IME and field counters it
        // sent at connect.
        until("the text") { "text \"héllo 👋\" counters match" in tv.screen }
        assertEquals("", Screen.fields(a)[0].text.toString())
        assertEquals(1, tv.screen.count { it.startsWith("text") })
    }

    @Test fun shortcutsAndTheOpenFieldSendLinks() {
        pair()
        listOf("YouTube", "Netflix", "Prime Video", "Disney+", "Shahid", "Spotify").forEach { Screen.tap(a, it) }
        // The spaces around the name are trimmed before sending.
        Screen.fields(a)[1].setText(" com.example.player "); Screen.tap(a, "Open")
        until("seven links") { tv.screen.count { it.startsWith("link") } == 7 }
        assertEquals(listOf("https://www.youtube.com", "netflix://", "https://app.primevideo.com",
            "https://www.disneyplus.com", "https://shahid.mbc.net", "spotify://", "com.example.player"),
            tv.screen.filter { it.startsWith("link") }.map { it.removePrefix("link ") })
    }

    @Test fun aLostTvIsRetriedThenOffersRetryAndRePair() {
        pair()
        tv.stop()
        waitShows("Disconnected, retrying…")
        // A link that was ready gets four retries 1 s apart, though each fails before it is ready.
        repeat(3) { Screen.pump(1000); waitShows("Disconnected, retrying…") }
        Screen.pump(1000)
        waitShows("Cannot reach the TV")
        assertTrue(shows("(Retry)") && shows("(Re-pair)"))
        // A TV that forgot the client refuses it, and Re-pair pairs again.
        startTv(); Screen.tap(a, "Retry")
        waitShows("The TV closed the connection.")
        Screen.tap(a, "Re-pair")
        waitShows("Enter the code now showing")
        Screen.fields(a)[0].setText(tv.code); Screen.tap(a, "Confirm")
        waitShows("Connected: Zennelin Stand-in TV")
        Screen.tap(a, "Devices")
        assertTrue(shows("My devices"))
        // Leaving for the device list closes the link.
        until("the link to close") { tv.screen.last() == "disconnected" }
        // A link that never came up gets one retry, and only when the TV can't be reached.
        tv.stop(); Screen.tap(a, "TV 127.0.0.1")
        waitShows("No answer, retrying…")
        // After its single retry, this link gives up once 2.5 s have passed.
        Screen.pump(2500)
        waitShows("Cannot reach the TV")
    }

    @Test fun theClientIdentityIsKeptSoAPairingLasts() {
        pair()
        val file = File(a.filesDir, "identity.p12")
        val before = file.readBytes()
        restart()
        Screen.tap(a, "TV 127.0.0.1")
        waitShows("Connected: Zennelin Stand-in TV")
        // The identity file is unchanged after the restart, and the TV accepted the same
        // certificate without pairing again.
        assertTrue(before.contentEquals(file.readBytes()))
        assertFalse(tv.screen.any { it.startsWith("refused") })
    }
}
