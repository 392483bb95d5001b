/*
 * Binds a fixed list of article links to card views, one card per item. Each bind wraps the item
 * and the listener current at that moment in a RecycledItemClickListenerWrapper. A listener set
 * later reaches only rows bound after it is set.
 */
package com.dorlezo.transplantbuddy.articles

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ArticleLink
import com.dorlezo.transplantbuddy.home.card_view.adapter.ArticleLinkViewHolder
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.utils.RecycledItemClickListenerWrapper

class ArticlesCardAdapter(private val context: Context, private val articles: List<ArticleLink>) :
    RecyclerView.Adapter<ArticleLinkViewHolder>() {

    /**
     * Null until set; rows bound while it is null get a wrapper holding null.
     */
    private var onItemClickListener: OnItemClickListener<ArticleLink>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<ArticleLink>?) {
        onItemClickListener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleLinkViewHolder {
        val root = LayoutInflater.from(context).inflate(R.layout.card_article, parent, false)
        return ArticleLinkViewHolder(root)
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    override fun onBindViewHolder(holder: ArticleLinkViewHolder, position: Int) {
        val item = articles[position]
        // The listener reference is read now, not at click time.
        holder.bindWithListener(item, context, RecycledItemClickListenerWrapper(item, onItemClickListener))
    }
}
