/*
 * Fills the avatar picker with one tile per Skin. Tapping a real skin reports its name to
 * onItemClick and closes the given dialog.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chess.online.boardfree.R

// The avatar picker: one image per skin with its level; "placeholder" entries are blank spacers
class SkinAdapter(
    private val skins: ArrayList<Skin>,
    private val onItemClick: (String) -> Unit,
    private val dialog: Dialog
) : RecyclerView.Adapter<SkinAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.img_skin)
        val level: TextView = itemView.findViewById(R.id.txt_skin_level)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_skin, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val skin = skins[position]
        if (skin.name == "placeholder") {
            // INVISIBLE keeps the spacer's slot in the layout, and its click is removed so that a
            // recycled holder does nothing.
            holder.itemView.visibility = View.INVISIBLE
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
            return
        }
        // Restored because this holder may have been a placeholder before it was recycled.
        holder.itemView.visibility = View.VISIBLE
        holder.image.setImageResource(skin.resId)
        holder.level.text = "Level ${skin.level}"
        // Level 0 hides the label but keeps its space.
        holder.level.visibility = if (skin.level > 0) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            // The name is reported before the dialog closes.
            onItemClick(skin.name)
            dialog.dismiss()
        }
    }

    override fun getItemCount(): Int = skins.size
}
