/*
 * Binds each Radio to a row that shows its logo, loaded with Picasso, and its name in a bundled
 * font. Tapping a row stores that radio's fields in CompanionObject and opens AudioPlayer. The
 * context used for the font and for starting the activity comes from the RecyclerView in
 * onAttachedToRecyclerView, so binding relies on that call happening first. The constructor's
 * context is used only to inflate rows.
 */
package com.dorletra.chadafm.quranFragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorletra.chadafm.AudioPlayer
import com.dorletra.chadafm.R
import com.dorletra.chadafm.helper.CompanionObject
import com.dorletra.chadafm.helper.Radio
import com.squareup.picasso.Picasso

class QuranImageAdapter(private val c: Context, private val items: ArrayList<Radio>) : RecyclerView.Adapter<QuranImageAdapter.ItemsViewHolder>() {

    // Gets the number of radios in the list
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemsViewHolder {
        // Inflate the custom layout
        val  view = LayoutInflater.from(c).inflate(R.layout.quran_recycle_layout, parent,false)

        // Return a new holder instance
        return ItemsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemsViewHolder, position: Int) {

        val item = items[position]

        // Scales the image to 100×100 px. It shows the animation while loading and the launcher
        // icon if loading fails.
        Picasso.get()
                .load(item.logo)
                .resize(100, 100)
                .placeholder(R.drawable.progress_animation)
                .error(R.mipmap.ic_launcher)
                .priority(Picasso.Priority.HIGH)
                .into(holder.imgView)

        // Throws if the radio has no name.
        holder.txtView.text = item.name!!
        // Reads the font from assets on every bind. The file must exist under assets/fonts.
        holder.txtView.typeface = Typeface.createFromAsset(context!!.assets,  "fonts/hacenbold.ttf")

        holder.itemView.setOnClickListener{
            val intent = Intent(context, AudioPlayer::class.java)
            // AudioPlayer gets the station through these shared setters rather than intent extras,
            // so all four are set before startActivity. Any null field throws here.
            CompanionObject.setName(item.name!!)
            CompanionObject.setLink(item.link!!)
            CompanionObject.setLogo(item.logo!!)
            CompanionObject.setType("private")
            context!!.startActivity(intent)
        }



    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // RecyclerView attaches the adapter before binding any row, so context is set before
        // onBindViewHolder uses it.
        context = recyclerView.context
    }

    class ItemsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Cache all the views for a given radio
        val imgView = view.findViewById<ImageView>(R.id.quran_imgview_id)
        val txtView = view.findViewById<TextView>(R.id.quran_text_view_id)
    }

    /**
     * Null until the adapter is attached to a RecyclerView.
     */
    private var context: Context? = null
}
