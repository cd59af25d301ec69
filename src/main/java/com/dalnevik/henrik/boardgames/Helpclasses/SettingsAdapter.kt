/*
 * Binds SettingsItem rows for the settings dialog. Each arrow runs the item's action, then
 * re-reads the item's preference through ActivityGame.getPref, so the shown value follows whatever
 * the action stored.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chess.online.boardfree.R
import com.dalnevik.henrik.boardgames.ActivityGame

// Rows of the settings dialog of ActivityGame: icon, title, "<", current value, ">"
class SettingsAdapter(private val items: ArrayList<SettingsItem>) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.img_settings_icon)
        val title: TextView = itemView.findViewById(R.id.txt_settings_title)
        val value: TextView = itemView.findViewById(R.id.txt_settings_value)
        val left: Button = itemView.findViewById(R.id.btn_settings_left)
        val right: Button = itemView.findViewById(R.id.btn_settings_right)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The list must sit in an ActivityGame, because the row's context is cast to it; any other
        // context throws ClassCastException.
        val game = holder.itemView.context as ActivityGame
        holder.icon.setImageResource(item.iconRes)
        holder.title.text = item.title
        holder.value.text = game.getPref(item.prefKey)
        // Listeners are replaced on every bind, so a recycled row acts for its current item.
        holder.left.setOnClickListener {
            item.leftAction()
            // Read again after the action instead of being changed in place, so the row shows the
            // stored value.
            holder.value.text = game.getPref(item.prefKey)
        }
        holder.right.setOnClickListener {
            item.rightAction()
            holder.value.text = game.getPref(item.prefKey)
        }
    }

    override fun getItemCount(): Int = items.size
}
