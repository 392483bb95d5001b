/*
 * Shows the floating-action menu as a reverse-ordered grid. Its entries come from the UX service
 * config loader and are turned into FabMenuItems by FabMenuItemsFactory. The item-click listener
 * must be set before onViewCreated, because it is handed to the adapter only while the
 * RecyclerView is being prepared. A press whose reported view is the grid closes the menu through
 * the parent NavigationBarFragment.
 */
package com.dorlezo.transplantbuddy.fab_menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.navigation_bar.NavigationBarFragment
import com.dorlezo.transplantbuddy.utils.OnItemClickListener
import com.dorlezo.transplantbuddy.ux_service.configuration.FabMenuItemsConfigLoader
import com.dorlezo.transplantbuddy.ux_service.configuration.UxServiceConfigLoader
import kotlinx.android.synthetic.main.fragment_fab_menu.*

class FabMenuFragment : Fragment(), View.OnTouchListener {

    companion object {
        const val TAG = "FabMenuFragment"
        fun newInstance() = FabMenuFragment()
    }

    // Supplies the list of item ids, read each time the view is created.
    private val fabMenuItemConfigLoader: UxServiceConfigLoader<List<String>> = FabMenuItemsConfigLoader()

    private var onItemClickListener: OnItemClickListener<FabMenuItem>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<FabMenuItem>?) {
        onItemClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fab_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prepareRecyclerView()
    }

    private fun prepareRecyclerView() {
        // context!! and activity!! throw if the fragment is not attached when its view is built.
        val menuItemIds = fabMenuItemConfigLoader.loadConfig(context!!)
        val items = FabMenuItemsFactory(menuItemIds).loadMenuItems()
        val adapter = FabMenuAdapter(context!!, items)
        rvMenuGrid.adapter = adapter

        // The column count comes from a resource value, and reverseLayout makes the grid fill from
        // the opposite end.
        rvMenuGrid.layoutManager = RTLGridLayoutManager(activity!!, resources.getInteger(R.integer.menu_number_of_columns)).apply {
            reverseLayout = true
        }

        rvMenuGrid.setOnTouchListener(this)
        onItemClickListener?.let { adapter.setOnItemClickListener(it) }
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Only ACTION_DOWN reported on rvMenuGrid is consumed; all other events return false so
        // normal handling continues.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            when (view?.id) {
                com.dorlezo.transplantbuddy.R.id.rvMenuGrid -> {
                    ((parentFragment) as NavigationBarFragment).hideMenu()
                    return true
                }
            }
        }

        return false
    }
}
