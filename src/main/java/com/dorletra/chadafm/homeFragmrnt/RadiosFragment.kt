/*
 * Builds the home tab's grid of station logos from one read of the database. After the view is
 * made, onActivityCreated sets up a four-column grid and asks for the whole tree once. On reply it
 * flattens every category except ICONS into one list of ContentRow items, in the order the
 * snapshot gives the categories. It hands that list to ARContentAdapter and hides the spinner. A
 * failed read is only logged, so the spinner keeps showing and the grid stays empty.
 */
package com.dorletra.chadafm.homeFragmrnt

import android.content.ContentValues
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorletra.chadafm.R
import com.dorletra.chadafm.arabicFragment.ARContentAdapter
import com.dorletra.chadafm.helper.ItemOffsetDecoration
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/** The home tab: every station of every category as one grid of logo tiles. */
class RadiosFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.radios_fragment_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireView is safe here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.radios_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // Each side of each tile gets 18 px, so two neighbouring tiles sit 36 px apart.
        recyclerView.addItemDecoration(ItemOffsetDecoration(18))

        // Reads the whole database once; ICONS holds the categories' logos, not stations.
        FirebaseDatabase.getInstance().reference.orderByKey().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val rows = mutableListOf<ARContentAdapter.IRow>()
                dataSnapshot.children.filter { it.key != "ICONS" }.forEach { category ->
                    (category.value as HashMap<*, *>).entries.sortedBy { "${it.key}" }.forEach {
                        val map = it.value as HashMap<*, *>
                        // The string templates turn a missing field into the text "null" instead
                        // of failing.
                        rows.add(ARContentAdapter.ContentRow("${map["name"]}", "${map["link"]}", "${map["logo"]}"))
                    }
                }
                // The recyclerView captured above is used, not looked up again through the
                // fragment.
                recyclerView.adapter = ARContentAdapter(rows)
                // view is null when the reply arrives after the fragment's view is gone, so the
                // spinner update is skipped instead of throwing.
                view?.findViewById<ProgressBar>(R.id.radios_spinner)?.visibility = View.INVISIBLE
            }

            // Only logs: no adapter is set and the spinner is left visible.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(ContentValues.TAG, databaseError.message)
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance() = RadiosFragment()
    }
}
