/*
 * Hosts the app's bottom tab bar and its floating action button menu. Tapping a tab records a
 * tracker action, highlights that button and shows a new content fragment through the inherited
 * showFragment. The floating button opens or closes the menu: showMenu puts a FabMenuFragment into
 * menuContainer as a child fragment and fades in a dim overlay, and hideMenu fades both out and
 * then removes that fragment. Menu item picks come back through onItemClicked, which either starts
 * an activity or shows a My Data fragment holding a pending action, then closes the menu. The
 * shared flag btnFab.isSelected marks the menu as open.
 */
package com.dorlezo.transplantbuddy.navigation_bar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TransplantApplication
import com.dorlezo.transplantbuddy.add_friend.AddFriendActivity
import com.dorlezo.transplantbuddy.bluetooth.BluetoothUtils
import com.dorlezo.transplantbuddy.bluetooth.device_list.DeviceListFragment
import com.dorlezo.transplantbuddy.calendar.AppointmentActivity
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity
import com.dorlezo.transplantbuddy.fab_menu.FabMenuFragment
import com.dorlezo.transplantbuddy.fab_menu.FabMenuItem
import com.dorlezo.transplantbuddy.home.HomeFragment
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity
import com.dorlezo.transplantbuddy.more_menu.MoreMenuFragment
import com.dorlezo.transplantbuddy.my_data.MyDataFragment
import com.dorlezo.transplantbuddy.my_data.add_data.AddDataActivity
import com.dorlezo.transplantbuddy.my_data.add_ranged_data.AddRangedDataActivity
import com.dorlezo.transplantbuddy.my_data.breathlessness.AddBreathlessnessActivity
import com.dorlezo.transplantbuddy.my_data.data_flow.AddDataFlowActivity
import com.dorlezo.transplantbuddy.my_data.pulse_ox.PulseOxActivity
import com.dorlezo.transplantbuddy.my_symptoms.MySymptomsFragment
import com.dorlezo.transplantbuddy.tasks.TasksFragment
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.tracker.UserTracker
import com.dorlezo.transplantbuddy.utils.OnItemClickListener

/**
 * Acts as the click listener for the five tab buttons and the floating button, and also for
 * menuContainer and vDim once showMenu has run. Also acts as the item listener for the menu
 * fragment.
 */
class NavigationBarFragment : BaseFragment(), View.OnClickListener, OnItemClickListener<FabMenuItem> {

    private lateinit var btnHome: Button
    private lateinit var btnMySymptoms: Button
    private lateinit var btnMyData: Button
    private lateinit var btnSurveys: Button
    private lateinit var btnMore: Button
    private lateinit var btnFab: ImageButton
    private lateinit var menuContainer: FrameLayout
    /**
     * Overlay behind the open menu. Tapping it closes the menu.
     */
    private lateinit var vDim: View



    private val alphaHidden = 0f
    val alphaVisible =  1f

    /**
     * Read from resources on every access. requireContext throws if the fragment is detached, so
     * this must only be used while the fragment is attached.
     */
    private val dimDuration: Long
        get() = requireContext().resources.getInteger(R.integer.anim_duration_medium).toLong()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_navigation_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

        // Home is shown only on first creation. After a state restore, this method neither shows a
        // fragment nor selects a tab.
        if (savedInstanceState == null) {
            showHomeFragment()
        }
    }

    /**
     * Must run before any click or select method, because the lateinit fields throw until they are
     * assigned. menuContainer and vDim get their listeners later, in showMenu.
     */
    private fun initViews() {
        btnHome = findViewById(R.id.btnHome)
        btnMySymptoms = findViewById(R.id.btnMySymptoms)
        btnMyData = findViewById(R.id.btnMyData)
        btnSurveys = findViewById(R.id.btnSurveys)
        btnMore = findViewById(R.id.btnMore)
        btnFab = findViewById(R.id.btnFab)
        menuContainer = findViewById(R.id.menuContainer)
        vDim = findViewById(R.id.vDim)

        btnHome.setOnClickListener(this)
        btnMySymptoms.setOnClickListener(this)
        btnMyData.setOnClickListener(this)
        btnSurveys.setOnClickListener(this)
        btnMore.setOnClickListener(this)
        btnFab.setOnClickListener(this)

    }

    /**
     * Each select method calls this first, so at most one of the five tabs is ever highlighted.
     * btnFab is left out because its selected state tracks the menu, not a tab.
     */
    private fun deselectAll() {
        btnHome.isSelected = false
        btnMySymptoms.isSelected = false
        btnMyData.isSelected = false
        btnSurveys.isSelected = false
        btnMore.isSelected = false
    }

    private fun showHomeFragment() {
        selectHome()
        showFragment(HomeFragment.newInstance())
    }

    private fun showMySymptomsFragment() {
        selectMySymptoms()
        showFragment(MySymptomsFragment.newInstance())
    }

    private fun showMyDataFragment() {
        selectMyData()
        showFragment(MyDataFragment.newInstance())
    }

    private fun showSurveysFragment() {
        selectSurveys()
        showFragment(TasksFragment.newInstance())
    }

    private fun showMoreMenuFragment() {
        selectMoreMenu()
        showFragment(MoreMenuFragment.newInstance())
    }

    /**
     * btnFab.isSelected acts as the open-menu flag. showMenu sets it to true and hideMenu sets it
     * to false.
     */
    private fun toggleMenu() {
        if (btnFab.isSelected) {
            hideMenu()
        } else {
            showMenu()
        }
    }

    /**
     * Every tab tap builds a fresh fragment instance, even when that tab is already showing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnHome -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_HOME)
                showHomeFragment()
            }
            R.id.btnMySymptoms -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_MY_SYMPTOMS)
                showMySymptomsFragment()
            }
            R.id.btnMyData -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_MY_DATA)

                showMyDataFragment()
            }
            R.id.btnSurveys -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_SURVEYS)

                showSurveysFragment()
            }
            R.id.btnMore -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_MORE)

                showMoreMenuFragment()
            }
            R.id.btnFab -> {
                getTransplantApplication().userTracker.recordAction(UserAction.TAB_FAB)
                toggleMenu()
            }
            // These ids only arrive after showMenu has registered the listeners. They close the
            // menu without recording a tracker action.
            R.id.menuContainer, R.id.vDim -> {
                hideMenu()
            }
        }
    }

    private fun showMenu() {
        // The fragment transaction is skipped while the activity is finishing, but the visual
        // state below is still set.
        if (!requireActivity().isFinishing) {
            val fabMenuFragment = FabMenuFragment.newInstance()
            fabMenuFragment.setOnItemClickListener(this)
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.menuContainer, fabMenuFragment, "FabMenuFragment")
            transaction.commit()
        }

        // Clears the listener left by an unfinished hideMenu fade and stops that fade. Without
        // this, its end callback could remove the menu fragment that was just added and set the
        // container to GONE.
        menuContainer.animate().setListener(null).cancel()
        menuContainer.alpha = alphaVisible
        menuContainer.visibility = View.VISIBLE
        menuContainer.setOnClickListener(this)
        // The dim fades from 0 to 1 over dimDuration. animate() returns the view's single
        // animator, so the listener set next applies to this fade and replaces any listener
        // hideMenu left on vDim.
        vDim.alpha = alphaHidden
        vDim.visibility = View.VISIBLE
        vDim.setOnClickListener(this)
        vDim.animate().alpha(alphaVisible).duration = dimDuration
        vDim.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                vDim.alpha = alphaVisible
            }
        })

        val animation = AnimationUtils.loadAnimation(
            context,
            R.anim.fab_menu_open_animation
        )

        btnFab.startAnimation(animation)

        // This flips at once, before either animation ends.
        btnFab.isSelected = true
    }

    /**
     * Public, and also called for every menu item pick. Both views fade to 0, and the menu
     * fragment is removed only when the container fade ends, so the menu stays visible while it
     * fades.
     */
    fun hideMenu() {
        menuContainer.animate().alpha(alphaHidden).duration = dimDuration
        menuContainer.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The callback can fire after the fragment has been detached. Using
                // childFragmentManager then would throw, so it returns early, and the container is
                // not set to GONE either.
                if (!isAdded) return
                val fabMenuFragment =
                    childFragmentManager.findFragmentByTag("FabMenuFragment")

                if (!activity!!.isFinishing) {
                    // The fragment is removed only if it was found by its tag and the container is
                    // still shown. Neither is certain if showMenu or another hideMenu ran during
                    // the fade.
                    if (fabMenuFragment != null && menuContainer.visibility == View.VISIBLE) {
                        val transaction = childFragmentManager.beginTransaction()
                        transaction.remove(fabMenuFragment)
                        transaction.commit()
                    }
                }
                menuContainer.visibility = View.GONE
            }
        })
        // The dim fade always starts from full opacity, so an unfinished open fade jumps to 1
        // before fading out.
        vDim.alpha = alphaVisible
        vDim.animate().alpha(alphaHidden).duration = dimDuration
        vDim.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                vDim.visibility = View.GONE
            }
        })

        val animation = AnimationUtils.loadAnimation(
            context,
            R.anim.fab_menu_close_animation
        )

        btnFab.startAnimation(animation)

        btnFab.isSelected = false
    }

    /**
     * A null item only closes the menu. Otherwise the activity or fragment is started before the
     * close animation begins.
     */
    override fun onItemClicked(item: FabMenuItem?, view: View?) {
        if (item != null) {
            resolveActionAndStartActivity(item.actionID)
        }
        hideMenu()
    }

    /**
     * Each branch records its own tracker action before acting. An id with no branch does nothing,
     * and the menu still closes in onItemClicked. The QR and spirometer picks launch no activity;
     * they show My Data with the action id held as pending.
     */
    private fun resolveActionAndStartActivity(actionID: Int) {
        val application = (requireContext().applicationContext as TransplantApplication)
        val userTracker: UserTracker = application.userTracker
        when (actionID) {
            R.id.action_menu_add_appointment -> {
                userTracker.recordAction(UserAction.FAB_APPOINTMENT)
                startActivity(AppointmentActivity::class.java)
            }
            R.id.action_menu_add_data_flow -> {
                userTracker.recordAction(UserAction.FAB_DATA_FLOW)
                startActivity(AddDataFlowActivity::class.java)
            }
            R.id.action_menu_add_data_manually -> {
                userTracker.recordAction(UserAction.FAB_ADD_DATA)
                startActivity(AddDataActivity::class.java)
            }
            R.id.action_menu_add_diarrhoea -> {
                userTracker.recordAction(UserAction.FAB_DIARRHOEA)
                // This passes an Intent, so it calls the Fragment's own startActivity(Intent), not
                // the Class-based helper below.
                startActivity(AddRangedDataActivity.diarrhoeaDataActivityIntent(requireContext()))
            }
            R.id.action_menu_add_friend -> {
                userTracker.recordAction(UserAction.FAB_ADD_FRIEND)
                startActivity(AddFriendActivity::class.java)
            }
            R.id.action_menu_add_journal_entry -> {
                userTracker.recordAction(UserAction.FAB_JOURNAL_ENTRY)
                startActivity(JournalActivity::class.java)
            }
            R.id.action_menu_add_medication -> {
                userTracker.recordAction(UserAction.FAB_ADD_MEDICATION)
                startActivity(UpdateMedicationActivity::class.java)
            }
            R.id.action_menu_add_qr_code -> {
                userTracker.recordAction(UserAction.FAB_QR)
                showMyDataFragment(R.id.action_menu_add_qr_code)
            }
            R.id.action_menu_breathlessness -> {
                userTracker.recordAction(UserAction.FAB_BREATHLESSNESS)
                startActivity(AddBreathlessnessActivity::class.java)
            }
            R.id.action_menu_breathlessness_covid19 -> {
                userTracker.recordAction(UserAction.FAB_BREATHLESSNESS_COVID19)
                startActivity(AddRangedDataActivity.breathlessnessDataActivityIntent(requireContext()))
            }
            R.id.action_menu_pulse_ox_measurement -> {
                userTracker.recordAction(UserAction.FAB_PULSE_OX)
                // The pairing check reads the app's shared preferences. With no paired pulse
                // oximeter, a long toast is shown and the device list replaces the current
                // content.
                if (BluetoothUtils.hasPairedPulseOximeter(application.sharedPreferences)) {
                    startActivity(PulseOxActivity::class.java)
                } else {
                    Toast.makeText(context, R.string.must_have_paired, Toast.LENGTH_LONG).show()
                    // The tab highlight is left unchanged here.
                    showDeviceListFragment()
                }
            }
            R.id.action_menu_spirometer_measurement -> {
                userTracker.recordAction(UserAction.FAB_SPIROMETER)
                showMyDataFragment(R.id.action_menu_spirometer_measurement)
            }
        }
    }

    /**
     * Built with the constructor rather than newInstance, and carries the action id for
     * MyDataFragment to handle later. Unlike the no-argument overload, it does not call
     * selectMyData, so the highlighted tab stays as it was.
     */
    private fun showMyDataFragment(pendingAction: Int) {
        val myDataFragment = MyDataFragment()
        myDataFragment.addPendingAction(pendingAction)
        showFragment(myDataFragment)
    }

    private fun showDeviceListFragment() {
        showFragment(DeviceListFragment())
    }

    /**
     * Builds an explicit Intent for the given class. requireContext throws if the fragment is
     * detached.
     */
    private fun startActivity(clazz: Class<*>) {
        requireContext().startActivity(Intent(context, clazz))
    }

    /**
     * Public, so other code can sync the highlight to the shown content without swapping
     * fragments.
     */
    fun selectHome() {
        deselectAll()
        btnHome.isSelected = true
    }

    fun selectMySymptoms() {
        deselectAll()
        btnMySymptoms.isSelected = true
    }

    fun selectMyData() {
        deselectAll()
        btnMyData.isSelected = true
    }

    fun selectSurveys() {
        deselectAll()
        btnSurveys.isSelected = true
    }

    fun selectMoreMenu() {
        deselectAll()
        btnMore.isSelected = true
    }

    /**
     * Reports the flag that showMenu and hideMenu flip right away, so it can read false while the
     * menu is still fading out.
     */
    fun isFabMenuVisible(): Boolean = btnFab.isSelected


}
