/*
 * Defines the closed set of step outcomes; the class is sealed, so a when over them can be
 * exhaustive, and only Error carries data, its message.
 */
package com.renratia.activity.tasks

/**
 * What a launch step reports to its host activity.
 */
sealed class FragmentResult

class PermissionsComplete : FragmentResult()

class AnalyticsComplete : FragmentResult()

class LicenseComplete : FragmentResult()

class ExpansionComplete : FragmentResult()

class Error(val msg: String) : FragmentResult()

interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}
