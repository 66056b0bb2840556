/*
 * Shows a fixed list of DeviceInfoItem as RecyclerView sections, each a category title above a
 * container of detail rows. onCreateViewHolder inflates one section layout per holder.
 * onBindViewHolder rebuilds the detail rows from the item's strings on every bind, splitting each
 * into a label and a value.
 */
package com.sr.ghostnexus.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.R
import com.sr.ghostnexus.model.DeviceInfoItem

class DeviceInfoAdapter(
    private val items: List<DeviceInfoItem>
) : RecyclerView.Adapter<DeviceInfoAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val categoryTitle: TextView = view.findViewById(R.id.sectionTitle)
        val infoContainer: ViewGroup = view.findViewById(R.id.infoContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.categoryTitle.text = item.category
        holder.categoryTitle.visibility = View.VISIBLE

        // Holders are recycled, so rows from an earlier bind must be cleared or they would pile up
        // under the new category.
        holder.infoContainer.removeAllViews()
        for (info in item.items) {
            val infoView = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.item_device_info_detail, holder.infoContainer, false)
            val label = infoView.findViewById<TextView>(R.id.infoLabel)
            val value = infoView.findViewById<TextView>(R.id.infoValue)

            // The split is on the first ": " only, so "Kernel: 5.4: arm64" gives label "Kernel"
            // and value "5.4: arm64".
            val parts = info.split(": ", limit = 2)
            if (parts.size == 2) {
                label.text = parts[0]
                value.text = parts[1]
            } else {
                // A string without ": " becomes the whole label, and its value view is hidden.
                label.text = info
                value.visibility = View.GONE
            }
            holder.infoContainer.addView(infoView)
        }
    }

    override fun getItemCount(): Int = items.size
}
