package app.ui.list

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvero.robotmon.R
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback

class ItemViewHolder(view: View): RecyclerView.ViewHolder(view)  {
    private val iconView: ImageView = itemView.findViewById(R.id.idRootM)
    private val titleView: TextView = itemView.findViewById(R.id.idItemI)
    private val summaryView: TextView = itemView.findViewById(R.id.idItemE)
    private val detailsLayout: LinearLayout = itemView.findViewById(R.id.idRootN)
    private val statusView: TextView = itemView.findViewById(R.id.idItemA)
    private val versionView: TextView = itemView.findViewById(R.id.idItemB)
    private val packageLayout: LinearLayout = itemView.findViewById(R.id.idItemD)
    private val actionView: TextView = itemView.findViewById(R.id.idItemJ)

    // 设置状态
    fun setStatus(status: String?) {
        statusView.text = itemView.context.getString(R.string.string_big_b, status)
    }

    // 设置状态的可见性
    fun setStatusVisibility(visibility: Int) {
        statusView.visibility = visibility
    }

    // 加载图标：先只读缓存，失败后再联网加载
    fun loadIcon(iconUrl: String?) {
        // A null or empty URL never reaches Picasso, and ic_close is set directly, so a recycled
        // holder does not keep the previous item's icon.
        if (!iconUrl.isNullOrEmpty()) {
            // The first load reads only Picasso's caches (NetworkPolicy.OFFLINE); the reload
            // in onError drops that policy and may go to the network, showing ic_close if that also
            // fails.
            Picasso.get()
                .load(iconUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(iconView, object : Callback {
                    override fun onError(e: Exception) {
                        Picasso.get().load(iconUrl).error(R.drawable.ic_close).into(iconView)
                    }

                    override fun onSuccess() {}
                })
        } else {
            iconView.setImageResource(R.drawable.ic_close)
        }
    }

    // 设置点击事件
    fun setItemClickListener(listener: View.OnClickListener?) {
        itemView.setOnClickListener(listener)
    }

    // 设置长按事件
    fun setItemLongClickListener(listener: View.OnLongClickListener?) {
        itemView.setOnLongClickListener(listener)
    }

    // 设置版本信息
    fun setVersion(version: String?) {
        versionView.text = itemView.context.getString(R.string.string_big_y, version)
    }

    // 更新包名视图的可见性
    fun updatePackageVisibility(packageName: String?) {
        // The safe call turns a null packageName into null, not true, so a null name hides the
        // layout just like any name outside the "com.ralvero." prefix.
        if (packageName?.startsWith("com.ralvero.") == true) {
            setPackageVisibility(View.VISIBLE)
        } else {
            setPackageVisibility(View.GONE)
        }
    }

    // 设置包名视图的可见性
    fun setPackageVisibility(visibility: Int) {
        packageLayout.visibility = visibility
    }

    // 设置摘要信息
    fun setSummary(summary: String?) {
        summaryView.text = summary
    }

    // 设置摘要字体大小
    fun setSummaryTextSize(size: Float) {
        summaryView.textSize = size
    }

    // 设置标题
    fun setTitle(title: String?) {
        titleView.text = title
    }

    // 设置动作点击监听器
    fun setActionClickListener(listener: View.OnClickListener?) {
        actionView.setOnClickListener(listener)
    }

    // 设置动作视图可见性
    fun setActionVisibility(visibility: Int) {
        actionView.visibility = visibility
    }

    // 设置详情布局可见性
    fun setDetailsVisibility(visibility: Int) {
        detailsLayout.visibility = visibility
    }
}
