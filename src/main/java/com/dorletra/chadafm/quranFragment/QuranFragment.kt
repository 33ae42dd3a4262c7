/*
 * Downloads a JSON list of radio stations on a background thread, turns each entry into a Radio,
 * then shows them in a single-column list on the main thread and hides the spinner. The worker
 * thread replaces the radios field before the main-thread block reads it, so the adapter receives
 * the finished list. The layout inflated in onCreateView must contain the list and spinner ids
 * looked up later.
 */
package com.dorletra.chadafm.quranFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorletra.chadafm.R
import com.dorletra.chadafm.helper.ItemOffsetDecoration
import com.dorletra.chadafm.helper.Radio
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class QuranFragment : Fragment() {

    /**
     * Replaced by the worker thread in onActivityCreated. It stays empty if the download or
     * parsing fails.
     */
    var radios = ArrayList<Radio>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.quran_fragment_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val url = URL("https://api.mp3quran.net//radios//radio_arabic.json")
        // Runs on a plain thread because Android rejects network access on the main thread.
        Thread {
            try {

                val text = url.readText()
                val root = JSONObject(text)
                // Null when "radios" is missing or not an array. The !! below then throws, and the
                // catch leaves radios unchanged.
                val radiosArray = root.optJSONArray("radios")

                this@QuranFragment.radios = radiosArray?.let {
                    val list   = ArrayList<Radio>()
                    for( i in 0 until it.length()){
                        val item = it.getJSONObject(i)
                        // Strips every hyphen, so "a-b" becomes "ab".
                        val name = item.getString("name").replace("-","")
                        val link = item.getString("radio_url")
                        // Every station gets this same logo address.
                        val logo = "https://cdn.example/logoquran.png?alt=media&token=YOUR_STORAGE_TOKEN"
                        // The array index becomes the id, so the first entry is "0".
                        list.add(Radio("$i",name,link,logo))
                    }
                    list
                }!!

                // Views may only be touched on the main thread, so the list is handed back here.
                CoroutineScope(Dispatchers.Main).launch {

                    // The user may have left the screen by now: then there is no view to fill.
                    if (context == null || view == null) return@launch
                    // A span count of 1 gives one vertical column.
                    val layoutManager = GridLayoutManager(context,1,GridLayoutManager.VERTICAL,false)
                    val adapter = QuranImageAdapter(context!!,radios)
                    view!!.findViewById<RecyclerView>(R.id.quran_recycle_view_id).adapter = adapter
                    view!!.findViewById<RecyclerView>(R.id.quran_recycle_view_id).layoutManager = layoutManager
                    view!!.findViewById<RecyclerView>(R.id.quran_recycle_view_id).addItemDecoration(ItemOffsetDecoration(5))

                    view!!.findViewById<ProgressBar>(R.id.quran_spinner).visibility = View.INVISIBLE
                }


            } catch (e: Exception) {
                // Network, JSON or missing-key failures end here. The spinner then stays visible
                // and no adapter is set.
                e.printStackTrace()
            }
        }.start()


    }

    companion object {

        @JvmStatic
        fun newInstance() =
            QuranFragment()
                .apply {
                    // Gives the fragment an empty Bundle; onCreate reads nothing from it.
                    arguments = Bundle()
                }
    }
}
