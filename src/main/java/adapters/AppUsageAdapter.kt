/*
 * Shows usage rows in a RecyclerView. submitList passes in a new list, and DiffUtil compares it
 * with the current one off the main thread through ItemDiff. onBindViewHolder then fills each
 * visible row from its item.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.whotrackmyphonemhk.R
import utils.AppUsageItem

class AppUsageAdapter : ListAdapter<AppUsageItem, AppUsageAdapter.ViewHolder>(ItemDiff) {
	class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		/**
		 * With !!, a layout that lacks one of these ids fails when the holder is made, not when a
		 * row is bound.
		 */
		val icon = view.findViewById<ImageView>(R.id.app_icon)!!
		val name = view.findViewById<TextView>(R.id.app_name)!!
		val percent = view.findViewById<TextView>(R.id.usage_percent)!!
		val duration = view.findViewById<TextView>(R.id.usage_duration)!!
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
		ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.app_usage_item, parent, false))

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = getItem(position)
		holder.icon.setImageDrawable(item.icon)
		holder.name.text = item.name
		holder.percent.text = "${item.percent}%"
		holder.duration.text = item.duration
	}

	private object ItemDiff : DiffUtil.ItemCallback<AppUsageItem>() {
		/**
		 * Identity is the name alone, while contents compare all four fields through the data
		 * class's equals.
		 */
		override fun areItemsTheSame(oldItem: AppUsageItem, newItem: AppUsageItem) = oldItem.name == newItem.name

		override fun areContentsTheSame(oldItem: AppUsageItem, newItem: AppUsageItem) = oldItem == newItem
	}
}
