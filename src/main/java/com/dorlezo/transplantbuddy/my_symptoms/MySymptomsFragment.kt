/*
 * Shows the symptoms screen as a swipe-to-refresh list that holds one title card, read from string
 * resources. onCreateView hands a newly inflated toolbar to the base fragment before it inflates
 * the body. onViewCreated then wires the list, hides the footer and progress view, and installs a
 * back handler that opens the home screen. onDetach passes null to the toolbar again.
 */
package com.dorlezo.transplantbuddy.my_symptoms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableFragment
import com.dorlezo.transplantbuddy.home.HomeFragment
import com.dorlezo.transplantbuddy.ui.DystoniaHomePageFooter

class MySymptomsFragment : TrackableFragment() {

    companion object {
        fun newInstance(): MySymptomsFragment {
            return MySymptomsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupToolbar(inflater, container)
        return inflater.inflate(R.layout.fragment_refresh_recycler_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBackButton()

        // Hides the shared layout's footer, which this screen does not use.
        findViewById<DystoniaHomePageFooter>(R.id.dystoniaHomePageFooter).visibility = View.GONE

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(com.dorlezo.transplantbuddy.R.id.swipeContainer)

        val progressLayout = findViewById<View>(com.dorlezo.transplantbuddy.R.id.layoutProgress)

        val title = resources.getString(R.string.my_symptoms_none_title)
        val mySymptomsCardItems = arrayListOf<MySymptomsCardItem>(
            MySymptomsTitleCard(title)
        )

        val mySymptomsLayoutManager = LinearLayoutManager(activity)
        val mySymptomsCardAdapter = MySymptomsCardAdapter(requireContext(), mySymptomsCardItems)

        // Nothing loads in the background, so the progress view is hidden at once.
        progressLayout.visibility = View.GONE

        val mySymptomsRecyclerView = view.findViewById<RecyclerView>(com.dorlezo.transplantbuddy.R.id.recyclerView)
        mySymptomsRecyclerView.layoutManager = mySymptomsLayoutManager

        // A pull only stops the spinner; the one-card list is not rebuilt.
        swipeRefreshLayout.setOnRefreshListener {
            dismissRefreshProgress(swipeRefreshLayout)
        }

        mySymptomsRecyclerView.adapter = mySymptomsCardAdapter
    }

    private fun dismissRefreshProgress(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Inflated without attaching it to the container; updateToolbar receives it as a separate
     * view.
     */
    private fun setupToolbar(inflater: LayoutInflater, container: ViewGroup?) {
        val view = inflater.inflate(R.layout.layout_my_symptoms_toolbar, container, false)
        updateToolbar(view)
    }

    private fun initBackButton() {
        // Registered against viewLifecycleOwner, so the callback is removed when this fragment's
        // view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showFragment(HomeFragment.newInstance())
            }
        })
    }

    /**
     * Pairs with setupToolbar: updateToolbar gets null once the fragment leaves its activity.
     */
    override fun onDetach() {
        super.onDetach()
        updateToolbar(null)
    }
}
