/*
 * Base of the launch steps: it inflates one shared layout, holds the host activity as its result
 * listener between onAttach and onDetach, and gives subclasses report to deliver a FragmentResult.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renratia.R

/**
 * A launch step shown in main_container that reports its result to the host activity.
 */
abstract class TaskFragment : Fragment() {

    private var mListener: OnFragmentResultListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnFragmentResultListener; any other context fails at attach time
        // instead of silently dropping results.
        mListener = context as? OnFragmentResultListener
                ?: throw RuntimeException("$context must implement OnFragmentResultListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    protected fun report(result: FragmentResult) {
        mListener?.onFragmentComplete(result)
    }
}
