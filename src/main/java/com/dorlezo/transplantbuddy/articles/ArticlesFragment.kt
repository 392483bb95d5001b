/*
 * Shows the article list held in the activity-scoped StatefulViewModel. When the view is created,
 * it configures the RecyclerView and attaches an ArticlesCardAdapter only when the state is Data.
 * Tapping a card opens the article's URL with an ACTION_VIEW intent, so another app handles the
 * link.
 */
package com.dorlezo.transplantbuddy.articles

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.ArticleLink
import com.dorlezo.transplantbuddy.stateful_view.StatefulViewModel
import com.dorlezo.transplantbuddy.stateful_view.ViewState
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import kotlinx.android.synthetic.main.fragment_articles.view.*

class ArticlesFragment : BaseFragment(), OnItemClickListener<ArticleLink> {

    companion object {
        fun newInstance(): ArticlesFragment {
            return ArticlesFragment()
        }
    }

    private lateinit var statefulViewModel: StatefulViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_articles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity so it reads the same state that ArticlesActivity wrote before
        // adding this fragment.
        statefulViewModel = ViewModelProviders.of(requireActivity()).get(StatefulViewModel::class.java)
        showArticles()
    }

    private fun showArticles() {
        requireView().recyclerView.visibility = View.VISIBLE
        // Fixed size is declared because the list never changes after the adapter is built.
        requireView().recyclerView.setHasFixedSize(true)
        requireView().recyclerView.itemAnimator = DefaultItemAnimator()
        requireView().recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        // If the state is not Data when this view is created, no adapter is attached. The
        // element type is unchecked and is not verified until items are read.
        val data = (statefulViewModel.state.value as? ViewState.Data<List<ArticleLink>>)?.data ?: return
        val adapter = ArticlesCardAdapter(
            requireActivity(),
            data
        )
        requireView().recyclerView.adapter = adapter
        // The listener is set right after the adapter is attached, before any rows are bound on
        // the next layout pass, so every card gets it.
        adapter.setOnItemClickListener(this)
    }

    override fun onItemClicked(item: ArticleLink?, view: View?) {
        // A null item is ignored, and nothing opens.
        item?.let {
            val i = Intent(Intent.ACTION_VIEW)
            // The URL string is parsed without checks; the ACTION_VIEW intent passes it to
            // whichever app claims the resulting URI.
            i.data = Uri.parse(it.url)
            startActivity(i)
        }
    }
}
