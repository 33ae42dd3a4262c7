/*
 * Hosts three tab fragments in one container and switches between them from the bottom navigation
 * bar, using each menu item id, as a string, for the fragment's tag. Each selection goes through
 * loadFragment. It reuses a fragment already held by the fragment manager, or creates one, then
 * hides the previous tab's fragment and adds or shows the selected one in a single transaction.
 * MainViewModel stores the tag of the last fragment shown, so the next switch knows which fragment
 * to hide. Ad initialization runs on each onCreate, before the home tab is loaded.
 */
package com.dorletra.chadafm

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.dorletra.chadafm.arabicFragment.CountriesFragment
import com.dorletra.chadafm.helper.SplashScreen
import com.dorletra.chadafm.homeFragmrnt.RadiosFragment
import com.dorletra.chadafm.quranFragment.QuranFragment

class MainActivity : AppCompatActivity() {
    private lateinit var viewModel: MainViewModel

    /**
     * Its tag survives configuration changes because it lives in the ViewModel, and it stays null
     * until the first loadFragment call finishes.
     */
    class MainViewModel:ViewModel(){
        var lastActiveFragmentTag:String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AudienceNetworkAds.initialize(this)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // The home tab is loaded on every create; if the fragment manager already holds a fragment
        // with that tag, it is reused rather than duplicated.
        loadFragment(R.id.navigation_home)
    }

    private val onNavigationItemSelectedListener = object :BottomNavigationView.OnNavigationItemSelectedListener{
        override fun onNavigationItemSelected(item: MenuItem): Boolean {


            when(item.itemId){
                R.id.navigation_home -> { loadFragment(item.itemId) }

                R.id.navigation_quran_radios -> {loadFragment(item.itemId)}

                R.id.navigation_countrys -> {loadFragment(item.itemId)}
            }
            // Returns true for every item, so the bar marks any tapped item as selected, even an
            // id that the when above does not handle.
            return true
        }

    }

    private fun loadFragment(fragmentId: Int) {
        // The tag is the menu id's decimal text, which lets findFragmentByTag find the same
        // fragment on later selections.
        val fragmentTag = fragmentId.toString()

        var fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        if (fragment == null) {
            fragment = when(fragmentId){
                R.id.navigation_home -> {RadiosFragment.newInstance()}
                R.id.navigation_quran_radios -> {QuranFragment.newInstance()}
                R.id.navigation_countrys -> {CountriesFragment.newInstance()}
                else -> null
            }
        }
        //SHOW FRAGMENT
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            val lastFragment = supportFragmentManager.findFragmentByTag(viewModel.lastActiveFragmentTag)
            // The previous fragment is hidden only when it is still found by its stored tag, so
            // fragments are kept alive rather than removed.
            if (viewModel.lastActiveFragmentTag != null && lastFragment != null) {
                transaction.hide(lastFragment)
            }
            //ITS NEW
            if (!fragment.isAdded) {
                transaction.add(R.id.container, fragment, fragmentTag)

            }
            //ITS NOT NEW
            else {
                transaction.show(fragment)
                // This branch runs when the selected fragment is already added but no fragment
                // matches the stored tag. One such case is a null tag while the manager still
                // holds restored fragments.
                if (lastFragment == null) {
                    val intent = Intent(applicationContext, SplashScreen::class.java)
                    startActivity(intent)
                }
            }
            transaction.commit()
            // The tag is recorded right after commit, which schedules the transaction rather than
            // running it at once.
            viewModel.lastActiveFragmentTag = fragmentTag
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.e("onLowMemory", "onLowMemory")
    }

    override fun onStop() {
        super.onStop()
        Log.e("onStop", "onStop")
    }
}
