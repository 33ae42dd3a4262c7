/*
 * Runs the app under Robolectric through Device and checks the launch path, the tab switching and
 * each tab's list against the stub server's sample data. Each test gets its own Device, made on
 * first use. reset clears the stub replies after each test, so an override set by one test does
 * not reach the next. items waits for the list to hold the expected number of children and reads
 * the item lines back from screen().
 */
package com.dorletra.chadafm

import android.os.Bundle
import android.view.View
import com.dorletra.chadafm.helper.CompanionObject
import com.dorletra.chadafm.helper.SplashScreen
import com.dorletra.chadafm.homeFragmrnt.RadiosFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The start, the tabs, and the lists of the home, countries and Quran tabs. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * lazy, so the Device, which starts the stub server and registers the decoder, is built only
     * when a test first uses it.
     */
    private val device by lazy { Device() }

    @After
    fun reset() = StubServer.replies.clear()

    /** The items of the list that shows, as the start command prints them. */
    private fun items(count: Int): List<String> {
        // until steps for at most 15000 ms of the app's clock, and the assert fails if the count
        // never matches.
        assertTrue(device.until { device.list().childCount == count })
        // screen() prints items as "[N] texts". "[4] (logo) Atlas FM" becomes "Atlas FM" here.
        return device.screen().lines().filter { it.startsWith("[") }.map { it.substringAfter("] ").removePrefix("(logo) ") }
    }

    /**
     * The cast fails if the activity on top is not MainActivity.
     */
    private fun tabs() = (device.top as MainActivity).supportFragmentManager

    @Test
    fun startGoesThroughTheSplashScreenToTheHomeTab() {
        // The splash is the launcher, yet after launch() only MainActivity is left, because
        // settle's 3000 ms covers the splash's 1500 ms delay and finish().
        assertEquals(SplashScreen::class.java.name,
            device.app.packageManager.getLaunchIntentForPackage(device.app.packageName)!!.component!!.className)
        device.launch()
        assertEquals(listOf(MainActivity::class.java), device.activities.map { it.get().javaClass })
        // Each tab's fragment is tagged with its menu item id as a string.
        assertTrue(tabs().findFragmentByTag("${R.id.navigation_home}") is RadiosFragment)
    }

    @Test
    fun eachTabShowsItsOneFragmentAndHidesTheOneBefore() {
        device.launch()
        for (name in listOf("quran", "countries", "home", "quran")) {
            device.tab(name)
            // Exactly one fragment is visible after each switch, and it is the one tagged with
            // that tab's id.
            assertEquals(listOf("${Device.TABS[name]}"), tabs().fragments.filter { !it.isHidden }.map { it.tag })
        }
        // quran is visited twice, but only three fragments exist, so a revisited tab reuses its
        // fragment.
        assertEquals(3, tabs().fragments.size)
    }

    @Test
    fun aRestoredTabWithNoTabBeforeItGoesThroughTheSplashScreen() {
        // A MainActivity's saved state is fed to a fresh MainActivity, which must then ask for
        // SplashScreen.
        val state = Bundle().also { Robolectric.buildActivity(MainActivity::class.java).setup().saveInstanceState(it) }
        Robolectric.buildActivity(MainActivity::class.java).setup(state)
        assertEquals(SplashScreen::class.java.name, shadowOf(device.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTabWhoseViewIsGoneBeforeItsListArrivesLetsTheAppRunOn() {
        device.launch()
        for (name in listOf("quran", "countries", "home")) {
            val tag = "${Device.TABS[name]}"
            // Removes the tab's fragment if it exists, lets the click add a new one, then removes
            // that one before the database reply lands. The test passes as long as nothing throws
            // during settle.
            tabs().findFragmentByTag(tag)?.let { tabs().beginTransaction().remove(it).commitNow() }
            device.top.findViewById<View>(Device.TABS.getValue(name)).performClick()
            tabs().executePendingTransactions()
            tabs().beginTransaction().remove(tabs().findFragmentByTag(tag)!!).commitNow()
            device.settle()
        }
    }

    @Test
    fun homeTabListsEveryStationByCategoryAndKeyAndATapOpensIt() {
        device.launch()
        // Categories come in key order and stations by key inside each one, so the fourth tile is
        // Atlas FM.
        assertEquals(listOf("Radio Alger", "Radio Oran", "راديو مارس", "Atlas FM", "Live HLS", "Offline Radio"), items(6))
        device.tap(4)
        assertTrue(device.top is AudioPlayer)
        assertEquals(listOf("Atlas FM", "https://localhost/stream.mp3", "https://localhost/logo.png"),
            listOf(CompanionObject.name, CompanionObject.link, CompanionObject.logo))
    }

    @Test
    fun countriesTabShowsEachCategoryAndItsStationsByKeyAndATapOpensOne() {
        device.launch()
        device.tab("countries")
        // The countries list puts each category's name before its stations, so tap(2) opens the
        // first station of Morocco.
        assertEquals(listOf("Morocco", "راديو مارس", "Atlas FM", "Algeria", "Radio Alger", "Radio Oran",
            "Saudi Arabia", "Live HLS", "Offline Radio"), items(9))
        device.tap(2)
        assertTrue(device.top is AudioPlayer)
        assertEquals("راديو مارس", CompanionObject.name)
    }

    @Test
    fun quranTabListsTheRadiosWithoutHyphensAndOpensThemAsPrivate() {
        device.launch()
        device.tab("quran")
        // tap(2) opens the second Quran radio, and the player is marked private.
        assertEquals(listOf("Quran Radio  Cairo", "Tafsir Radio", "Recitations"), items(3))
        device.tap(2)
        assertTrue(device.top is AudioPlayer)
        assertEquals(listOf("Tafsir Radio", "private"), listOf(CompanionObject.name, CompanionObject.type))
    }

    @Test
    fun aQuranReplyWithoutRadiosLeavesTheSpinnerShowing() {
        // An empty object in place of radio_arabic.json leaves the Quran list without an adapter
        // and its spinner showing.
        StubServer.replies["radio_arabic.json"] = "{}"
        device.launch()
        device.tab("quran")
        assertNull(device.list().adapter)
        assertEquals(View.VISIBLE, device.top.findViewById<View>(R.id.quran_spinner).visibility)
    }
}
