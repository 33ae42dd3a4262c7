/*
 * Loads radio stations from the Firebase realtime database and shows them in a four-column grid,
 * with a banner ad below. onActivityCreated sets up the grid, asks for one snapshot of the whole
 * database and then loads the ad. When the snapshot arrives, each top-level child fills one of the
 * shared companion maps: ICONS fills icons, and every other key becomes a station group in dict.
 * getRows then turns the groups into a flat list of header and station rows for ARContentAdapter,
 * and the spinner is hidden.
 */
package com.dorletra.chadafm.arabicFragment

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dorletra.chadafm.R
import com.dorletra.chadafm.helper.ItemOffsetDecoration
import com.dorletra.chadafm.helper.Radio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CountriesFragment : Fragment() {

  /**
   * Created and loaded in loadBannerAd and released in onDestroy.
   */
  private var adView: AdView? = null

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.countryes_fragment_layout, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    val manager = GridLayoutManager(context, 4)
    // Content rows take one cell, every other row spans the full width
    manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        val recyclerView: RecyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter is set in the same block as this layout manager, so spans are asked for only
        // once it exists.
        return when (recyclerView.adapter!!.getItemViewType(position)) {
          ARContentAdapter.TYPE_CONTENT -> 1
          else -> 4
        }
      }
    }

    var database = FirebaseDatabase.getInstance()

    // The query covers the database root, so the snapshot holds every group and the ICONS entry,
    // ordered by key.
    var myRef = database.reference.orderByKey()!!
    val stationsListener = object : ValueEventListener {
      override fun onDataChange(dataSnapshot: DataSnapshot) {
        val children = dataSnapshot.children
        children.forEach {

          // Each top-level child must be a map, or this cast throws.
          var value = it.value as HashMap<*, *>
          var key = it.key

          var stations: MutableList<Radio> = mutableListOf()

          when {
            key != "ICONS" -> {
              value.forEach { it ->
                var stationKey = it.key
                val map =
                    it.value as HashMap<*, *>
                // A missing field becomes the text "null" through the string template, not a
                // Kotlin null.
                val stationName = "${map["name"]}"
                val stationLink = "${map["link"]}"
                val stationLogo = "${map["logo"]}"

                stations.add(Radio(stationKey.toString(), stationName, stationLink, stationLogo))
              }
              stations = stations.sortedBy { it.id }.toMutableList()
              // put replaces any earlier list under the same key, so a second load does not
              // duplicate stations.
              dict.put("${key}", ArrayList(stations))
            }
            key == "ICONS" -> {
              value.forEach { it ->
                val map =
                    it.value as HashMap<*, *>
                val categoryName = "${map["name"]}"
                val categoryLogo = "${map["logo"]}"
                // Icons are keyed by each entry's name field, and getRows looks them up by group
                // key, so these two must match.
                icons.put(categoryName, categoryLogo)
              }
            }
          }
        }
        CoroutineScope(Dispatchers.Main).launch {
          // The view is gone if the user left the screen before the reply came.
          view?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = manager
            adapter =
                ARContentAdapter(getRows(dict))
          }
          view?.findViewById<ProgressBar>(R.id.countries_grid_spinner)?.setVisibility(View.INVISIBLE)
        }
      }

      override fun onCancelled(databaseError: DatabaseError) {
        Log.d(ContentValues.TAG, databaseError.message)
      }
    }
    // A single read: later changes in the database do not refresh the grid.
    myRef.addListenerForSingleValueEvent(stationsListener)

    requireView().findViewById<RecyclerView>(R.id.recyclerView)
        .addItemDecoration(ItemOffsetDecoration(18))
    loadBannerAd()
  }

  private fun loadBannerAd() {
    adView =
      AdView(
        context,
        getString(R.string.second_facebook_banner),
        AdSize.BANNER_HEIGHT_50
      )
    val adContainer = requireView().findViewById<LinearLayout>(R.id.countries_banner_container)
    adContainer.addView(adView)
    val loadAdConfig = adView!!.buildLoadAdConfig()
        .withAdListener(object : AdListener {
          override fun onError(ad: Ad?, adError: AdError) {
          }

          override fun onAdLoaded(ad: Ad?) {
          }

          override fun onAdClicked(ad: Ad?) {
          }

          override fun onLoggingImpression(ad: Ad?) {
          }
        })
        .build()
    adView!!.loadAd(loadAdConfig)
  }

  override fun onDestroy() {
    // adView is assigned in loadBannerAd, which onActivityCreated always calls.
    adView!!.destroy()
    super.onDestroy()
  }

  companion object {
    @JvmStatic
    fun newInstance(): CountriesFragment {
      val args = Bundle()
      val fragment = CountriesFragment()
      fragment.arguments = args
      return fragment
    }

    /**
     * Companion state is shared by every instance and outlives the fragment, so it keeps the last
     * loaded data.
     */
    var dict: HashMap<String, ArrayList<Radio>> = HashMap<String, ArrayList<Radio>>()
    var icons: HashMap<String, String> = HashMap<String, String>()
  }

  /**
   * keys.elementAt(q) and values.elementAt(q) pair up because both iterate the same unchanged map.
   * For example, {"A": [r1, r2]} gives HeaderRow("A", icon of A), then ContentRow(r1) and
   * ContentRow(r2). The header spans all four columns, and the two stations share the next row.
   * Groups follow HashMap order, not key order.
   */
  fun getRows(dic: HashMap<String, ArrayList<Radio>> = HashMap()): List<ARContentAdapter.IRow> {
    val data = mutableListOf<ARContentAdapter.IRow>()

    for (q in 0 until dic.size) {
      data.add(
          ARContentAdapter.HeaderRow(dic.keys.elementAt(q),
              icons.get(dic.keys.elementAt(q))!!)
      )
      for (i in 0 until dic.values.elementAt(q).size) {
        data.add(
            ARContentAdapter.ContentRow(dic.values.elementAt(q)[i].name!!,
                dic.values.elementAt(q)[i].link!!,
                dic.values.elementAt(q)[i].logo!!)
        )
      }
    }
    return data
  }
}
