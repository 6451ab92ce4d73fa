/*
 * Sets up Firebase analytics, and remote config when enabled, and then reports AnalyticsComplete
 * to the host activity, which moves the launch flow on to the license step. onActivityCreated
 * skips all setup in three cases: the skip-init extra is set, the package is the Unity test
 * runner, or remote config has already synced. Otherwise it enters defaultAnalyticsFlow. For debug
 * builds of "tocalifeworld" packages, an alert first picks between the default app and a staging
 * app named from a string array. defaultAnalyticsFlow reports straight away without waiting for
 * remote config, and the completed flag turns later reports into no-ops. The listener exists only
 * between onAttach and onDetach.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.extensions.alertFirebase
import com.renratia.extensions.isDebugApp
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.utils.RemoteConfigInitCallback
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import java.util.Objects

class AnalyticsFragment : Fragment() {

    /**
     * The host activity, cast in onAttach and cleared in onDetach. If onComplete runs while this
     * is null, completed is still set but nothing is delivered.
     */
    private var mListener: OnFragmentResultListener? = null

    // Set once this run has reported AnalyticsComplete, so the remote config callback that arrives
    // after the immediate report does not report it again.
    private var completed = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reset on each onActivityCreated, so every run through this setup can send one report.
        completed = false
        // If there is no activity or no extra, this counts as false and setup is not skipped.
        val skipInit = activity?.intent?.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false) ?: false
        if (skipInit) {
            Logging.logWarning(TAG, "Analytics already gone through initialization phase. Call onComplete")
            onComplete()
        } else if (context?.packageName == "com.UnityTestRunner.UnityTestRunner") {
            Logging.log(TAG, "This is a unity test runner build. Will skip initialising analytics.")
            onComplete()
        } else {
            // check if remote config was already initialised
            if (RemoteConfigManager.getInstance(requireActivity().application).hasSyncedWithCloud) {
                Logging.logWarning(TAG, "remote config has already initialized and synced. Call onComplete()")
                onComplete()
            } else {
                val packageId = requireActivity().packageName
                // This is a substring match, so any package id containing "tocalifeworld" takes
                // this branch.
                if (packageId.contains("tocalifeworld")) {
                    Logging.logWarning(TAG, "onActivityCreated: init firebase for tocalifeworld")
                    initTocaLifeWorldFirebase()
                } else {
                    defaultAnalyticsFlow()
                }
            }
        }
    }

    private fun initTocaLifeWorldFirebase() {
        // Release builds always use the default FirebaseApp. Only debug builds ask, through the
        // alert, whether to use production or the staging array.
        if (!requireActivity().isDebugApp()) {
            defaultAnalyticsFlow()
        } else {
            activity?.let {
                alertFirebase(activity = it,
                        prodCallback =
                        {
                            defaultAnalyticsFlow()
                        },
                        stagingCallback =
                        {
                            initFirebaseManually(R.array.firebase_staging)
                        })
            }
        }
    }

    /**
     * Gives the position of the application id in the Firebase string array. A package id
     * containing "amazon" reads entry 2; any other package id reads entry 1.
     */
    private val appIdIndex: Int
        get() {
            val packageId = requireActivity().packageName
            return if (packageId.contains("amazon")) {
                2
            } else 1
        }

    /**
     * Initializes a named FirebaseApp from the given string-array resource
     */
    private fun initFirebaseManually(firebaseAttrArrayRes: Int) {
        Logging.logWarning(TAG, "initFirebaseManually")
        // first check if already initialized matching app
        val appName = this.resources.getStringArray(firebaseAttrArrayRes)[5]
        // An app already registered under this name is reused instead of registering a second app.
        if (FirebaseApp.getApps(requireContext()).any { it.name == appName }) {
            Logging.logWarning(TAG, "FirebaseApp already initialized with name $appName")
            defaultAnalyticsFlow(FirebaseApp.getInstance(appName))
        } else {
            val options = FirebaseOptions.Builder()
                    .setProjectId(this.resources.getStringArray(firebaseAttrArrayRes)[0])
                    .setApplicationId(this.resources.getStringArray(firebaseAttrArrayRes)[appIdIndex])
                    .setApiKey(this.resources.getStringArray(firebaseAttrArrayRes)[3])
                    .setStorageBucket(this.resources.getStringArray(firebaseAttrArrayRes)[4])
                    .build()
            val firebaseApp = FirebaseApp.initializeApp(requireContext(), options, appName)
            Logging.logWarning(TAG, "firebaseApp ${firebaseApp.name}")
            defaultAnalyticsFlow(firebaseApp)
        }
    }

    private fun defaultAnalyticsFlow(manualFirebaseApp: FirebaseApp? = null) {
        // With no app passed in, the default FirebaseApp is used.
        val firebaseApp = manualFirebaseApp ?:  FirebaseApp.getInstance()
        Logging.logWarning(TAG, "FirebaseApp instance: ${firebaseApp.name}")
        // init firebase analytics
        Logging.logWarning(TAG, "Initializing Analytics!")
        initAnalytics()
        // Attempt to init remote config if build param is enabled
        if (TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            // From API 30 onward remote config starts without a storage check. Below that,
            // WRITE_EXTERNAL_STORAGE must be granted; if it is not, remote config is skipped but
            // the fragment still reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                initRemoteConfig(firebaseApp = firebaseApp)
            } else {
                // check required permission
                val permissionCheck = ContextCompat.checkSelfPermission(requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    initRemoteConfig(firebaseApp = firebaseApp)
                } else {
                    Logging.log(TAG, "Missing required permission to launch RemoteConfig")
                }
            }
        }
        // Called without waiting for the remote config result; onComplete reports only once.
        onComplete()
    }

    private fun initRemoteConfig(firebaseApp: FirebaseApp) {
        // Returning here sends no callback. The report still comes from the onComplete call in
        // defaultAnalyticsFlow.
        if (this.activity == null) {
            Logging.logWarning(TAG, "initRemoteConfig() failed activity is null")
            return
        }
        // check if already has synced
        if (RemoteConfigManager.getInstance(requireActivity().application).hasSyncedWithCloud) {
            Logging.logWarning(TAG, "remote config hasSyncedWithCloud")
            return
        }
        Logging.logWarning(TAG, "initRemoteConfig()")

        // The callback can arrive after defaultAnalyticsFlow has already reported. In that case
        // onComplete in either branch does nothing because of the completed flag.
        RemoteConfigManager.getInstance(requireActivity().application).initConfig(firebaseApp, object : RemoteConfigInitCallback {
            override fun onRemoteConfigState(state: RemoteConfigState) {
                when (state) {
                    RemoteConfigState.SUCCESS -> {
                        Logging.logWarning(TAG, "remote config initialized successfully")
                        onComplete()
                    }
                    else -> {
                        notifyRemoteConfigInitFailed(state)
                    }
                }
            }

        })
    }

    private fun notifyRemoteConfigInitFailed(state: RemoteConfigState) {

        // Each failure state has its own message. Any other non-success state maps to "unknown
        // error".
        val msg: String = when(state) {
            RemoteConfigState.FAILED ->  "Exception: trying to fetch and activate Remote config"
            RemoteConfigState.FAILED_TOKEN -> "Error: trying to get firebase token"
            RemoteConfigState.FAILED_ID ->  "Error: trying to get installation id"
            RemoteConfigState.CANCELLED -> "Remote config init cancelled"
            else -> "unknown error"
        }
        Logging.logWarning(TAG, msg)
        // With no activity there is neither a toast nor a report here. Debug builds show the
        // message as a long toast.
        activity?.let {
            // only notify for debug builds
            if (it.isDebugApp()) {
                Toast.makeText(it, msg, Toast.LENGTH_LONG).show()
            }
            // continue
            onComplete()
        }
    }

    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")
        try {
            Logging.log(TAG, "Will not init crashlytics, crashlytics has been removed from this version")
        } catch (ex: IllegalStateException) {
            Logging.logError(TAG, Objects.requireNonNull(ex.message).toString())
        }
        activity?.let {
            // getIdentifier returns 0 when no such string resource exists. In that case the return
            // leaves initAnalytics and analytics is not set up.
            val google_api_key_id = resources.getIdentifier("google_api_key", "string", it.packageName)
            if (google_api_key_id == 0) {
                Logging.logError(TAG, "Failed to initialize FirebaseAnalyticsManager: google_api_key is not exist")
                return
            }
            // Once an analytics instance exists, it is not initialised a second time, for example
            // when this fragment runs again.
            if (FirebaseAnalyticsManager.getFirebaseAnalytics() != null) {
                Logging.log(TAG, "Analytics already initialized")
                return
            }
            Logging.log(TAG, "will init firebase analytics")
            FirebaseAnalyticsManager.initializeFirebaseAnalytics(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // reuse license fragment view
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnFragmentResultListener. RenraTiaMainActivity does, so
        // attaching to it sets the listener; any other host fails at attach time.
        mListener = if (context is OnFragmentResultListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentResultListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Delivers at most one AnalyticsComplete per run, however many of the skip, immediate and
     * remote config paths call it.
     */
    private fun onComplete() {
        if (completed) return
        completed = true
        Logging.logWarning(TAG, "AnalyticsComplete")
        mListener?.onFragmentComplete(AnalyticsComplete())
    }

    companion object {

        private val TAG = "AnalyticsFragment"

        /**
         * The fragment reads nothing from its arguments, so an empty Bundle is attached.
         */
        fun newInstance(): AnalyticsFragment {
            val fragment = AnalyticsFragment()
            // Supply creation arguments.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
