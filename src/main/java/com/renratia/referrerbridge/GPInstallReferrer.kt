package com.renratia.referrerbridge

import android.content.Context
import android.util.Log
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.serialization.json.Json

/**
 * An object for fetching details from the Google Play Install Referrer API
 *
 * First the client should check if the referrer details have already been set.
 * If they haven't, launch the Google Play services [InstallReferrerClient] using [initGpReferrerDetailsApi] and save the results.
 */

object GPInstallReferrer {

    // constants for the saved referral details and prefs
    const val referralDetailsKey = "referralDetailsKey"
    const val didCheckReferralKey = "didCheckReferralKey"
    const val prefsKey = "GPReferrerPrefs"

    const val TAG = "GooglePlayInstallRef"

    /**
     * Gets [GpReferrerDetails] data that was saved from SharedPreferences on device
     * @param ctx Application context
     * @return [String] JSON representation of the save [GpReferrerDetails]
     */
    @JvmStatic
    fun getGpReferrerDetailsString(ctx: Context): String {
        val details = getGpReferrerDetails(ctx)
        details?.let {
            return details.toJson()
        }
        // An empty string, not null, means nothing usable is saved, so callers always get a
        // non-null value.
        return ""
    }

    /**
     * Gets [GpReferrerDetails] data that was saved from SharedPreferences on device
     * @param ctx Application context
     * @return [GpReferrerDetails] or null if not saved
     */
    @JvmStatic
    fun getGpReferrerDetails(ctx: Context): GpReferrerDetails? {
        val sharedPrefs = ctx.getSharedPreferences(prefsKey, Context.MODE_PRIVATE)
        val savedRefDets = sharedPrefs.getString(referralDetailsKey, "")
        // check saved data is found
        if (!savedRefDets.isNullOrEmpty()) {
            // A decode failure returns null instead of throwing.
            try {
                // check the saved data has a URL
                val details = Json.decodeFromString<GpReferrerDetails>(savedRefDets)
                // A missing referrer is stored as an empty URL, and such a result is reported the
                // same as nothing saved.
                if (details.referralUrl.isNotEmpty()) {
                    return details
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Instantiate and launch the Google play install referral flow
     * unless the referrer has already previously been checked
     *
     * If un-successful the error will be logged
     * @param ctx Application context
     */
    @JvmStatic
    fun initGpReferrerDetailsApi(ctx: Context) {
        Log.i(TAG, "initGpReferrerDetailsApi called")
        val referrerClient = InstallReferrerClient.newBuilder(ctx).build()

        val sharedPrefs = ctx.getSharedPreferences(prefsKey, Context.MODE_PRIVATE)
        val didCheckRef = sharedPrefs.getBoolean(didCheckReferralKey, false)

        // don't attempt to get referrer again if already set
        if (didCheckRef) {
            return
        }

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Log.i(TAG, "onInstallReferrerSetupFinished returned with response $responseCode")
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerDetails = GpReferrerDetails(
                                response.installReferrer ?: "",
                                response.referrerClickTimestampSeconds,
                                response.referrerClickTimestampServerSeconds,
                                response.installBeginTimestampSeconds,
                                response.installBeginTimestampServerSeconds,
                                response.installVersion ?: ""
                            )
                            // The details are saved before the flag, so the flag is set only after
                            // a referrer has been stored; both writes are asynchronous.
                            sharedPrefs.edit().putString(referralDetailsKey, referrerDetails.toJson()).apply()
                            // once set, do not perform the check again
                            sharedPrefs.edit().putBoolean(didCheckReferralKey, true).apply()
                        } catch (e: RemoteException) {
                            Log.e(TAG, "Install Referrer threw Exception: $e")
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.d(TAG, "onInstallReferrerSetupFinished: Feature Not Supported for app")
                        // Marks the check as done without saving details, so getGpReferrerDetails
                        // returns null from then on and no later call connects again.
                        sharedPrefs.edit().putBoolean(didCheckReferralKey, true).apply()
                    }
                    else -> {
                        // Any other response leaves the flag unset, so the next call to
                        // initGpReferrerDetailsApi tries again.
                        Log.d(TAG, "Install referrer client failed to setup, code: $responseCode")
                    }
                }
                // the answer is handled, so the service binding is released
                referrerClient.endConnection()
            }

            // Nothing reconnects here; a later call to initGpReferrerDetailsApi opens a new
            // connection while the flag is unset.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }
}
