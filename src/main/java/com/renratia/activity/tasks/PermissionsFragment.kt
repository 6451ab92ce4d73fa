/*
 * Gets an answer to the storage permission request before the launch goes on. When the permission
 * is already held it reports at once; otherwise it subscribes to EventBus, asks the system, and
 * waits for the forwarded OnRequestPermissionsResultEvent. It unsubscribes when that event arrives
 * or when the fragment detaches, so no stale subscriber stays registered.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renratia.Logging
import com.renratia.events.Events
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Asks for WRITE_EXTERNAL_STORAGE unless it is granted, then reports PermissionsComplete whatever
 * the answer; the analytics step handles a refusal.
 */
class PermissionsFragment : TaskFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = requireActivity()
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            Logging.log(TAG, "$PERMISSION already granted")
            report(PermissionsComplete())
            return
        }
        // the answer comes back through RenraTiaMainActivity.onRequestPermissionsResult
        EventBus.getDefault().register(this)
        Logging.logWarning(TAG, "Requesting $PERMISSION")
        ActivityCompat.requestPermissions(activity, arrayOf(PERMISSION), REQUEST_CODE)
    }

    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        // Other permission requests are forwarded on the same bus, so only the one carrying
        // REQUEST_CODE, 1, is this step's answer.
        if (event.requestCode != REQUEST_CODE) {
            return
        }
        EventBus.getDefault().unregister(this)
        // An empty grantResults, as when the request was interrupted, makes firstOrNull return
        // null and so reads as refused.
        val granted = event.grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        Logging.logWarning(TAG, "$PERMISSION granted: $granted")
        report(PermissionsComplete())
    }

    override fun onDetach() {
        // The check covers the already-granted path, which never registered, and an answer that
        // has already unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDetach()
    }

    companion object {
        private const val TAG = "PermissionsFragment"
        private const val PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
        private const val REQUEST_CODE = 1

        fun newInstance() = PermissionsFragment()
    }
}
