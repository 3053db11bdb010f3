/*
 * Shows a dialog with one row per tracking requirement: GPS, location, background location,
 * activity recognition, battery optimization, and Bluetooth when the ELM feature is on. Each row
 * starts the matching system request and carries an end icon showing whether that requirement is
 * met. Runtime-permission rows first show a disclosure dialog and then call requestPermissions.
 * The GPS and battery rows start activities for result. onStart, GPS broadcasts, granted
 * permission results and most activity results all lead to checkPermissions, which recomputes
 * every flag, redraws the icons and reports the combined result to the listener.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.pelnorix.android.tracking.R
import com.pelnorix.android.tracking.databinding.LayoutTelematicsDialogBinding
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * Suppresses the lint warning raised by requesting the ignore-battery-optimizations settings
 * screen directly; the fragment must be shown with arguments from newInstants so the getters below
 * find their keys.
 */
@SuppressLint("BatteryLife")
class PermissionsDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateView; checkPermissions and the update methods read it, so they only work
     * once the view exists, which holds from onStart on.
     */
    private lateinit var binding: LayoutTelematicsDialogBinding
    /**
     * Can be set before attachment through setPermissionsGrantedListener; onAttach keeps a
     * non-null value and only falls back to the parent fragment or activity when it is null.
     */
    private var permissionsGrantedListener: PermissionsGrantedListener? = null
    /**
     * Created in onStart and passed to unregisterReceivers in onStop, or earlier when the dialog
     * dismisses itself.
     */
    private var gpsStateChangedReceiver: BroadcastReceiver? = null
    private val TAG = "PermissionsDialog"

    /**
     * Read from the arguments on each access; null leaves the layout's own title text in place.
     */
    private val title: String?
        get() = arguments?.getString(TITLE)

    private val desc: String?
        get() = arguments?.getString(DESC)

    /**
     * False when there are no arguments, so by default the dialog stays open after everything is
     * granted.
     */
    private val dismissIfAllGranted: Boolean
        get() = arguments?.getBoolean(DISMISS) ?: false


    /**
     * Runs before the view exists; it makes the dialog cancelable so onCancel can fire on back or
     * outside touch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate $view")
        isCancelable = true
        setStyle(STYLE_NO_FRAME, R.style.TelematicsDialogTheme)
    }



    /**
     * Inflates the binding, applies the optional title and description, and wires each row's
     * click. Three rows are set visible only under version or feature conditions, and each request
     * code used here is matched in onRequestPermissionsResult or onActivityResult.
     */
    @SuppressLint("BatteryLife")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = LayoutTelematicsDialogBinding.inflate(inflater, container, false)
        title?.let { binding.telematicsDialogTitle.text = it }
        desc?.let { binding.telematicsDialogDescription.text = it }

        // act recognition
        if (SDK_INT > Build.VERSION_CODES.P) {
            // SDK_INT > P means API 29 and up, which is where checkPermissions also starts
            // checking ACTIVITY_RECOGNITION.
            binding.telematicsDialogButtonActivityRecognition.visibility = View.VISIBLE
            binding.telematicsDialogButtonActivityRecognition.setOnClickListener {
                showPermissionsDialogWithProminentDisclosure(
                    10003,
                    arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                    R.string.wizard_telematics_activity_recognition_desc
                )
            }
        }

        // background location
        if (SDK_INT > Build.VERSION_CODES.Q) {
            // Shown only from API 30 (SDK_INT > Q). On API 29, background location is requested
            // together with fine location by the location row instead.
            binding.telematicsDialogButtonBackgroundLocation.visibility = View.VISIBLE
            binding.telematicsDialogButtonBackgroundLocation.setOnClickListener {
                showPermissionsDialogWithProminentDisclosure(
                    10009,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    R.string.wizard_telematics_background_location_desc
                )
            }
        }

        // bluetooth permissions - android 12
        if (SDK_INT >= Build.VERSION_CODES.S && SdkSettings(requireContext())
                .isElmFeatureEnabled()
        ) {
            // Uses the same API 31 and ELM condition as the Bluetooth check in checkPermissions,
            // so the row is shown exactly when its flag can be false.
            binding.telematicsDialogButtonBluetooth.visibility = View.VISIBLE
            binding.telematicsDialogButtonBluetooth.setOnClickListener {
                showPermissionsDialogWithProminentDisclosure(
                    10010,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    R.string.wizard_telematics_bluetooth_desc
                )
            }
        }

        // gps
        binding.telematicsDialogButtonGPS.setOnClickListener {
            // check if google state with sensors is enable (gps)
            Intent(context, GpsPermissionActivity::class.java).takeIf {
                // The GPS activity is started only while GPS is off; when it is already on, a tap
                // does nothing. The result comes back as code 10004.
                !LocationUtils.isGpsAvailable(
                    context!!
                )
            }?.let {
                startActivityForResult(it, 10004)
            }
        }

        // fine locations
        val locationPermissions = if (SDK_INT == Build.VERSION_CODES.Q) {
            // API 29 exactly: background location is asked for in the same request as fine
            // location, because the separate background row appears only from API 30.
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            // Every other version asks for fine and coarse location together. From API 30,
            // background location goes through its own row.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Always clickable; requests under code 10002, which onRequestPermissionsResult answers
        // with a refresh.
        binding.telematicsDialogButtonLocation.setOnClickListener {
            showPermissionsDialogWithProminentDisclosure(
                10002,
                locationPermissions,
                R.string.wizard_telematics_location_desc
            )
        }

        // Builds an ignore-battery-optimizations request for this package and starts it under code
        // 10005 only when isIntentAccessible finds an exported activity for it; otherwise the tap
        // does nothing.
        binding.telematicsDialogButtonBattery.setOnClickListener {
            Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:${context?.packageName}")
            }.takeIf { isIntentAccessible(it) }?.also {
                startActivityForResult(
                    it,
                    10005
                )
            }
        }

        Log.d(TAG, "onCreateView $view")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated $view")
    }

    /**
     * Listener precedence: an explicitly set listener, then the parent fragment, then the host
     * activity. Each is used only if it implements the interface, and the result is null when none
     * does.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        permissionsGrantedListener = permissionsGrantedListener
            ?: parentFragment.takeIf { it is PermissionsGrantedListener } as? PermissionsGrantedListener
                    ?: activity.takeIf { it is PermissionsGrantedListener }
                            as? PermissionsGrantedListener
    }

    /**
     * Registers the receiver before the first check, so GPS changes while the dialog is visible
     * also redraw the rows.
     */
    override fun onStart() {
        super.onStart()
        registerGpsStateChanged()
        checkPermissions()
    }

    /**
     * Unregisters before super.onStop so no broadcast reaches checkPermissions while the fragment
     * is stopped.
     */
    override fun onStop() {
        unregisterGpsStateChanged()
        super.onStop()
    }

    private fun registerGpsStateChanged() {
        // Each onStart stores a fresh receiver whose callback re-runs checkPermissions on a GPS
        // state change.
        gpsStateChangedReceiver = ContextUtils.registerGpsChangeReceiver(context!!) {
            checkPermissions()
        }
    }

    private fun unregisterGpsStateChanged() {
        gpsStateChangedReceiver?.let { ContextUtils.unregisterReceivers(context!!, it) }
    }

    /**
     * Returns at once when detached. Otherwise it gathers each flag, redraws all rows, notifies
     * the listener, and may dismiss. Flags for checks the device's API level does not need stay
     * true so they never block allGranted.
     */
    private fun checkPermissions() {
        context ?: return
        // check Google state with sensors is enable = gps on
        val gpsEnable = LocationUtils.isGpsAvailable(context!!)

        // fineLocation
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            context!!, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // backgroundLocation
        var backgroundLocationGranted = true
        // Checked from API 29. There it is covered by the location row's combined request, and
        // from API 30 by its own row.
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationGranted = ContextCompat.checkSelfPermission(
                context!!, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        // activity recognition
        var activityRecognitionGranted = true
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            activityRecognitionGranted = ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        }

        // bluetooth
        var bluetoothPermission = true
        // Example: on API 31 with ELM off, the flag stays true and the hidden Bluetooth row cannot
        // block allGranted.
        if (SDK_INT >= Build.VERSION_CODES.S && SdkSettings(requireContext()).isElmFeatureEnabled()) {
            bluetoothPermission = ContextUtils.checkPermissionsGranted(
                requireContext(),
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        }

        // batteryOptimizations
        val batteryOptimized = BatteryUtils.checkBatteryOptimized(context)

        // Logs each flag separately under the permissions module prefix.
        SdkLogger.sdkLogger?.debug(
            context!!,
            ModulesPrefixes.PERMISSIONS,
            "PermissionsWizardDialog",
            "gpsEnable $gpsEnable"
        )
        SdkLogger.sdkLogger?.debug(
            context!!,
            ModulesPrefixes.PERMISSIONS,
            "PermissionsWizardDialog",
            "fineLocation $fineLocationGranted"
        )
        SdkLogger.sdkLogger?.debug(
            context!!,
            ModulesPrefixes.PERMISSIONS,
            "PermissionsWizardDialog",
            "backgroundLocation $backgroundLocationGranted"
        )
        SdkLogger.sdkLogger?.debug(
            context!!,
            ModulesPrefixes.PERMISSIONS,
            "PermissionsWizardDialog",
            "activityRecognition $activityRecognitionGranted"
        )
        SdkLogger.sdkLogger?.debug(
            context!!,
            ModulesPrefixes.PERMISSIONS,
            "PermissionsWizardDialog",
            "batteryOptimized $batteryOptimized"
        )

        // All of these must hold: fine location, background location and activity recognition
        // granted where the SDK requires them, GPS on, battery optimization off, and bluetooth
        // granted on S or newer when the ELM feature shows its row. Otherwise the missing checks
        // default to true.
        val allGranted = (fineLocationGranted && backgroundLocationGranted
                && activityRecognitionGranted && gpsEnable && !batteryOptimized
                && bluetoothPermission)

        // Example: API 29, GPS on, fine granted, background denied, others fine: allGranted is
        // false and the location row shows ok. The background row's icon would show the map icon,
        // but that row stays hidden on API 29.
        updateGpsSensorStatus(gpsEnable)
        updateLocationPermissionsStatus(fineLocationGranted)
        // The background row shows ok only when fine location is also granted, since background
        // access depends on it.
        updateBackgroundLocationPermissionsStatus(
            fineLocationGranted, backgroundLocationGranted
        )
        updateActRecognitionPermissionsStatus(activityRecognitionGranted)
        updateBatteryPermissionsStatus(batteryOptimized)
        updateBluetoothPermissionsStatus(bluetoothPermission)
        // Called on every completed check, with false as well as true, so the listener sees each
        // change in state.
        permissionsGrantedListener?.onGrantedStatus(allGranted)

        if (allGranted) {
            SdkLogger.sdkLogger?.debug(
                context!!,
                ModulesPrefixes.PERMISSIONS,
                "PermissionsWizardDialog",
                "allGranted"
            )
            // Clears the listener and unregisters the receiver before dismissing, so no later
            // broadcast or result triggers another callback. dismissAllowingStateLoss tolerates
            // being called from a broadcast or result after state is saved.
            if (dismissIfAllGranted) {
                permissionsGrantedListener = null
                unregisterGpsStateChanged()
                dismissAllowingStateLoss()
            }
        } else {
            SdkLogger.sdkLogger?.debug(
                context!!,
                ModulesPrefixes.PERMISSIONS,
                "PermissionsWizardDialog",
                "!allGranted"
            )
        }
    }

    /**
     * A true flag, including the default when the row is hidden, shows the ok icon as the end
     * drawable.
     */
    private fun updateBluetoothPermissionsStatus(bluetooth: Boolean) {
        binding.telematicsDialogButtonBluetooth.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (bluetooth) R.drawable.ic_telematics_ok
            else R.drawable.ic_telematics_map_geo,
            0
        )
    }

    /**
     * Runs only on back press or outside touch, not on programmatic dismissal. It drops the
     * listener so a cancelled dialog reports nothing more.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        context?.let {
            SdkLogger.sdkLogger?.debug(
                it,
                ModulesPrefixes.PERMISSIONS,
                "PermissionsWizardDialog",
                "onCancel removeListeners()"
            )
        }
        removeListeners()
    }

    private fun removeListeners() {
        permissionsGrantedListener = null
    }

    /**
     * Resource id 0 means no drawable, so only the end (right) slot holds an icon.
     */
    private fun updateGpsSensorStatus(gpsEnable: Boolean) {
        binding.telematicsDialogButtonGPS.setCompoundDrawablesWithIntrinsicBounds(
            0, 0,
            if (gpsEnable) R.drawable.ic_telematics_ok
            else R.drawable.ic_telematics_map_geo, 0
        )
    }

    private fun updateLocationPermissionsStatus(fineLocation: Boolean) {
        binding.telematicsDialogButtonLocation.setCompoundDrawablesWithIntrinsicBounds(
            0, 0,
            if (fineLocation) R.drawable.ic_telematics_ok
            else R.drawable.ic_telematics_map_geo, 0
        )
    }

    private fun updateBackgroundLocationPermissionsStatus(
        fineLocation: Boolean, backgroundLocation: Boolean
    ) {
        binding.telematicsDialogButtonBackgroundLocation.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (fineLocation && backgroundLocation) R.drawable.ic_telematics_ok
            else R.drawable.ic_telematics_map_geo,
            0
        )
    }

    private fun updateActRecognitionPermissionsStatus(activityRecognition: Boolean) {
        binding.telematicsDialogButtonActivityRecognition.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (activityRecognition) R.drawable.ic_telematics_ok
            else R.drawable.ic_telematics_motion,
            0
        )
    }

    /**
     * The logic is inverted compared with the other rows: optimized shows the tracking icon, not
     * optimized shows ok.
     */
    private fun updateBatteryPermissionsStatus(batteryOptimized: Boolean) {
        binding.telematicsDialogButtonBattery.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (batteryOptimized) R.drawable.ic_telematics_background_tracking
            else R.drawable.ic_telematics_ok,
            0
        )
    }

    /**
     * The fragment's own requestPermissions is used, so the result arrives in this fragment's
     * onRequestPermissionsResult with the same code.
     */
    private fun showPermissionsDialog(code: Int, vararg requiredPermissions: String) {
        requestPermissions(requiredPermissions, code)
    }

    /**
     * The system request is made only from the positive button. Closing the disclosure any other
     * way sends no request.
     */
    private fun showPermissionsDialogWithProminentDisclosure(
        code: Int, permissions: Array<String>, disclosureResId: Int
    ) {
        AlertDialog
            .Builder(context!!)
            .setTitle(R.string.wizard_telematics_attention)
            .setMessage(context!!.getText(disclosureResId))
            .setPositiveButton(R.string.wizard_telematics_show_request) { dialog, _ ->
                dialog.dismiss()
                showPermissionsDialog(code, *permissions)
            }
            .show()
    }

    /**
     * Walks the results from last to first and stops at the first denial found. Example: [SCAN,
     * CONNECT] with CONNECT denied: i=1 fails, and the code logs and returns without a refresh. An
     * empty result array runs no iteration and refreshes nothing. Each granted entry reached
     * triggers its own checkPermissions call.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        for (i in permissions.indices.reversed()) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog", "checkPermissions - permissions DENIED"
                )
                // No rationale after a denial is treated as a permanent refusal, and the user is
                // then offered the app settings screen.
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    SdkLogger.sdkLogger?.debug(
                        context!!, ModulesPrefixes.PERMISSIONS,
                        "PermissionsWizardDialog",
                        "checkPermissions - permissions DENIED but not permanently"
                    )
                } else {
                    SdkLogger.sdkLogger?.debug(
                        context!!, ModulesPrefixes.PERMISSIONS,
                        "PermissionsWizardDialog",
                        "checkPermissions - permissions DENIED user has denied permission permanently!"
                    )
                    // Built with the framework AlertDialog, not the AppCompat builder used for the
                    // disclosure.
                    val builder = android.app.AlertDialog.Builder(context!!)
                    builder.setMessage(R.string.dialog_telematics_instructions_permission)
                        .setTitle(R.string.dialog_telematics_permission_denied)
                        .setPositiveButton(getString(R.string.dialog_telematics_settings)) { _, _ ->
                            openAppSettings()
                        }.setNegativeButton(
                            getString(R.string.dialog_telematics_not_now),
                            null
                        )
                    builder.create().show()
                }
                // Ends the whole method, so entries earlier in the array are not examined and no
                // row is refreshed.
                return
            } else {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog", "checkPermissions - permissions were granted"
                )
                // Only these request codes refresh the rows here.
                when (requestCode) {
                    10002 -> checkPermissions()

                    10003 -> checkPermissions()

                    10009 -> checkPermissions()

                    10010 -> checkPermissions()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // check gps sensors
        if (requestCode == 10004) {
            if (resultCode == Activity.RESULT_OK) {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog",
                    "onActivityResult GPS Google sensors - RESULT_OK permissions were granted"
                )
                checkPermissions()
            } else {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog",
                    "onActivityResult GPS Google sensors - RESULT_CANCELED permissions were NOT granted"
                )
                checkPermissions()
            }
        }

        // check battery optimization
        if (requestCode == 10005) {
            if (resultCode == Activity.RESULT_OK) {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog",
                    "onActivityResult Battery not optimize - RESULT_OK permissions were granted"
                )
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS, "PermissionsWizardDialog",
                    "onActivityResult Battery not optimize - data: $data, ${data?.dataString}"
                )

                // Logs every extra returned by the battery settings screen, one entry per key.
                data?.extras?.keySet()?.let {
                    for (key in it) {
                        SdkLogger.sdkLogger?.debug(
                            context!!, ModulesPrefixes.PERMISSIONS, "PermissionsWizardDialog",
                            "onActivityResult Battery not optimize - key: $key, data = ${data!!.extras!![key]}"
                        )
                    }
                }

                checkPermissions()
            } else {
                SdkLogger.sdkLogger?.debug(
                    context!!, ModulesPrefixes.PERMISSIONS,
                    "PermissionsWizardDialog",
                    "onActivityResult Battery not optimize - RESULT_CANCELED permissions were NOT granted"
                )
            }
        }
    }

    /**
     * Opens this app's system details page, where denied permissions can be granted by hand.
     * NEW_TASK starts it as a separate task.
     */
    private fun openAppSettings() {
        val packageUri = Uri.fromParts("package", context?.packageName, null)
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = packageUri
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Call before the fragment attaches to override the parent or activity lookup done in
     * onAttach.
     */
    fun setPermissionsGrantedListener(permissionsGrantedListener: PermissionsGrantedListener) {
        this.permissionsGrantedListener = permissionsGrantedListener
    }

    @SuppressLint("UseKtx")
    private fun isIntentAccessible(intent: Intent): Boolean {
        // Resolves the intent with its own flags. A null result, or an activity that is not
        // exported, gives false.
        val info: ActivityInfo? = intent.resolveActivityInfo(context!!.packageManager, intent.flags)
        return info?.exported == true
    }

    companion object {
        /**
         * Public tag for adding or finding this dialog in a FragmentManager.
         */
        const val PERMISSION_FRAGMENT_TAG = "telematics_permission_tag"
        private const val TITLE = "title"
        private const val DESC = "desc"
        private const val DISMISS = "dismiss"

        /**
         * Stores the values in the arguments Bundle so they survive fragment recreation; the
         * getters read them back by these keys.
         */
        fun newInstants(
            title: String? = null,
            desc: String? = null,
            dismissIfAllGranted: Boolean = false
        ) = PermissionsDialogFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE, title)
                putString(DESC, desc)
                putBoolean(DISMISS, dismissIfAllGranted)
            }
        }
    }

    /**
     * Implemented by the caller, or by the parent fragment or activity; it receives the combined
     * result of each checkPermissions run.
     */
    interface PermissionsGrantedListener {
        fun onGrantedStatus(allPermsGranted: Boolean)
    }
}
