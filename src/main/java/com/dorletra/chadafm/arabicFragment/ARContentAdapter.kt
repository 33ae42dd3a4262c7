/*
 * Renders a flat list of rows that mixes section headers with station tiles, and picks the view
 * type from each row's class. Headers show their name, with underscores turned to spaces, and a
 * logo. Content rows become square image tiles sized from the screen width. Tapping a tile copies
 * that row's name, link and logo into the shared CompanionObject fields and then starts
 * AudioPlayer. The context comes from the RecyclerView in onAttachedToRecyclerView, so binding
 * depends on the adapter being attached first.
 */
package com.dorletra.chadafm.arabicFragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.dorletra.chadafm.AudioPlayer
import com.dorletra.chadafm.R
import com.dorletra.chadafm.helper.CompanionObject
import com.squareup.picasso.Picasso

class ARContentAdapter(
   private val rows: List<IRow>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        const val TYPE_CONTENT = 1
    }
    /**
     * Null until onAttachedToRecyclerView runs; the bind methods dereference it with !!, so
     * binding before attachment throws.
     */
    private var context: Context?=null


    /**
     * A marker type only. Rows of any class other than HeaderRow or ContentRow make
     * getItemViewType throw.
     */
    interface IRow

    class HeaderRow(val name: String,val imgLogo:String ) : IRow
    class ContentRow(val name: String,val link:String, val logo:String)  : IRow

    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val headerImg = itemView.findViewById<ImageView>(R.id.headerImg)
    }
    class ContentViewHolder(itemView: View) : ViewHolder(itemView) {
        val imgView = itemView.findViewById<ImageView>(R.id.arImgRadio)
    }



    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is HeaderRow -> TYPE_HEADER
        is ContentRow -> TYPE_CONTENT
        else -> throw IllegalArgumentException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.arabic_row_header, parent, false))
            TYPE_CONTENT -> ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.arabic_row_content, parent, false))

            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_HEADER -> onBindHeader(holder, rows[position] as HeaderRow)
            TYPE_CONTENT -> onBindContent(holder, rows[position] as ContentRow)
            else -> throw IllegalArgumentException()
        }
    }

    private fun onBindHeader(holder: ViewHolder, row: HeaderRow) {
        val viewHolder = holder as HeaderViewHolder
        // For example, "North_Africa" is shown as "North Africa".
        viewHolder.titleView.text = row.name.replace(Regex("_"), " ")
        // The font is loaded from the assets again on every header bind.
        viewHolder.titleView.typeface = Typeface.createFromAsset(context!!.assets, "fonts/Comfortaa-Bold.ttf")
        //SET IMAGE
        Picasso.get()
            .load(row.imgLogo)
            .resize(120, 80)
            .placeholder(R.drawable.progress_animation)
            .error(R.mipmap.ic_launcher)
            .priority(Picasso.Priority.HIGH)
            .into(viewHolder.headerImg)

    }

    private fun onBindContent(holder: ViewHolder, row: ContentRow) {
        val contentHolder = holder as ContentViewHolder
        // Uses integer division: on a 1080-pixel-wide screen, 1080 / 4 - 40 gives a 230-pixel
        // tile.
        var tileSize = context!!.resources.displayMetrics.widthPixels / 4 - 40
        // The layout params are changed in place, so every recycled tile gets the same square size
        // before Picasso loads an image scaled to match.
        contentHolder.imgView.layoutParams.width = tileSize
        contentHolder.imgView.layoutParams.height = tileSize
        //SET IMAGE
        Picasso.get()
            .load(row.logo)
            .resize(tileSize, tileSize)
            .placeholder(R.drawable.progress_animation)
            .error(R.mipmap.ic_launcher)
            .priority(Picasso.Priority.HIGH)
            .into(contentHolder.imgView)

        //CALL CLICK LISTENER
        holder.itemView.setOnClickListener {
            // The station fields are set before startActivity so that AudioPlayer can read them
            // from CompanionObject; each tap overwrites the previous values.
            val intent = Intent(context!!, AudioPlayer::class.java)
            CompanionObject.name = row.name
            CompanionObject.link = row.link
            CompanionObject.logo = row.logo
            context!!.startActivity(intent)

        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The adapter takes its context from the RecyclerView instead of from a constructor
        // argument.
        context = recyclerView.context

    }
}
