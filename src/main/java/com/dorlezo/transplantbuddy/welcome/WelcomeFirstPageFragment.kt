package com.dorlezo.transplantbuddy.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.R

/**
 * The first page of the welcome tour: the greeting before the app's highlights.
 */
class WelcomeFirstPageFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome_first_page, container, false)
    }
}
