package com.sr.ghostnexus.ui

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sr.ghostnexus.databinding.ItemRomBinding
import com.sr.ghostnexus.games.RomEntry
import java.util.Date

/**
 * The ROM list: name, size and date per row, and a button that launches the ROM.
 */
class RomAdapter(
    private val onLaunch: (RomEntry) -> Unit
) : RecyclerView.Adapter<RomAdapter.ViewHolder>() {

    private val items = mutableListOf<RomEntry>()

    class ViewHolder(val binding: ItemRomBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun submit(items: List<RomEntry>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemRomBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rom = items[position]
        val context = holder.itemView.context
        holder.binding.romName.text = rom.name
        holder.binding.romMeta.text = "${Formatter.formatShortFileSize(context, rom.sizeBytes)} · " +
            DateFormat.getDateFormat(context).format(Date(rom.lastModified))
        holder.binding.launchRomButton.setOnClickListener { onLaunch(rom) }
    }

    override fun getItemCount(): Int = items.size
}
