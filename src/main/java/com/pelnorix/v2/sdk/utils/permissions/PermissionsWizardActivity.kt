/*
 * Walks the user through the permissions, sensors and vendor settings that are still missing,
 * showing one page at a time in a pager. initWizard checks the current device state and builds an
 * ordered list of page codes. That list feeds both PermissionsWizardAdapter and the single
 * button's click handler, which turns the current page's code into a runtime permission request or
 * a settings activity launch. The answers come back through onRequestPermissionsResult and
 * onActivityResult, which call manageWizardPage to advance, stay or finish. finishWizard asks
 * TrackingApi for the overall state and either returns one of three result codes or, in aggressive
 * mode, rewinds to the first page. SdkSettings keeps flags for settings screens already shown, and
 * those flags hide pages the next time the wizard starts.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.pelnorix.android.tracking.R
import com.pelnorix.android.tracking.databinding.ActivityPermissionsWizardBinding
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import com.velrenix.appkillermanager.devices.Asus
import com.velrenix.appkillermanager.devices.HTC
import com.velrenix.appkillermanager.devices.Huawei
import com.velrenix.appkillermanager.devices.Letv
import com.velrenix.appkillermanager.devices.Meizu
import com.velrenix.appkillermanager.devices.OnePlus
import com.velrenix.appkillermanager.devices.Samsung
import com.velrenix.appkillermanager.devices.Xiaomi
import com.velrenix.appkillermanager.devices.ZTE
import com.velrenix.appkillermanager.managers.DevicesManager
import com.velrenix.appkillermanager.managers.KillerManager
import com.velrenix.appkillermanager.managers.KillerManager.Actions

/**
 * Wizard for required permissions.
 */
class PermissionsWizardActivity : Activity() {

    /**
     * Pager position applied once the adapter is attached in initWizard. onCreate fills it from
     * the saved state, and it defaults to 0 on a first launch.
     */
    private var currentPageIndex = 0

    /**
     * When true, finishWizard keeps the activity open until TrackingApi reports everything
     * granted, and onBackPressed refuses to leave.
     */
    private var enabledAggressivePermissionsWizard = false
    /**
     * When true, a refused page is not skipped: manageWizardPage keeps the pager where it is and
     * asks the adapter to refresh. On the last page the wizard stays open instead of finishing.
     */
    private var enabledAggressivePermissionsWizardPage = false

    private lateinit var binding: ActivityPermissionsWizardBinding

    /**
     * Null until initWizard creates it. That happens before the bluetooth check, which
     * dereferences it with !!. Later uses go through ?. so they are skipped while it is unset.
     */
    internal var sdkSettings: SdkSettings? = null

    /**
     * Holds the same page list the click handler indexes into. manageWizardPage and the page
     * listener dereference it with !!. It is only assigned when initWizard finds at least one
     * page, and only then are the button and the pager wired up.
     */
    private var adapterForWizard: PermissionsWizardAdapter? = null

    /**
     * Landscape gets the 8 margin dimension and every other orientation the 16 one, applied to all
     * four sides of both the step label and the button. The casts require both views to sit in a
     * LinearLayout; any other parent makes them throw ClassCastException.
     */
    private fun updateLayout(mode: Int) {
        val dpDimen = if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            resources.getDimension(R.dimen.wizard_telematics_margin_8).toInt()
        }
        else {
            resources.getDimension(R.dimen.wizard_telematics_margin_16).toInt()
        }
        // Assigning layoutParams back, rather than only mutating them, makes the view request a
        // new layout so the new margins take effect.
        binding.permissionsWizardPagerStep.layoutParams = (binding.permissionsWizardPagerStep.layoutParams as LinearLayout.LayoutParams).apply { setMargins(dpDimen, dpDimen, dpDimen, dpDimen) }
        binding.permissionsWizardShowBtn.layoutParams = (binding.permissionsWizardShowBtn.layoutParams as LinearLayout.LayoutParams).apply { setMargins(dpDimen, dpDimen, dpDimen, dpDimen) }
    }

    /**
     * Only the margins are recomputed here. The pager, its adapter and the page list built by
     * initWizard are left untouched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateLayout(newConfig.orientation)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores 0 under the key that onCreate reads back into currentPageIndex when the activity
        // is recreated.
        outState.putInt(ARG_EXTRA_STATE, 0)
    }



    /**
     * Order matters here. The binding must be inflated before updateLayout and initWizard touch
     * its views. currentPageIndex and both mode flags must be set before initWizard, because it
     * positions the pager and may call finishWizard, which reads the flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPermissionsWizardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        updateLayout(resources.configuration.orientation)

        // A null bundle, as on a fresh launch, falls back to page 0.
        currentPageIndex = savedInstanceState?.getInt(ARG_EXTRA_STATE) ?: 0

        // A missing intent or a missing extra both read as false, so the wizard runs in normal
        // mode unless the caller opted in through getStartWizardIntent.
        enabledAggressivePermissionsWizard = intent?.getBooleanExtra(WIZARD_AGGRESSIVE_MODE, false) ?: false
        enabledAggressivePermissionsWizardPage = intent?.getBooleanExtra(WIZARD_AGGRESSIVE_PAGE_MODE, false) ?: false

        initWizard()
    }

    /**
     * The order of the adds below fixes the page order: location, background location, activity
     * recognition, GPS, bluetooth, power saving, autostart, notifications, and battery
     * optimization last. For example, on API 29 with fine location granted, background location
     * denied, activity recognition granted, GPS available, no vendor actions and the app still
     * battery optimized, the list is [10002, 10005] and the label reads step 1 of 2.
     */
    private fun initWizard() {
        // A false result adds the GPS page (10004), which is handled by GpsPermissionActivity.
        val hasGpsSensor = LocationUtils.isGpsAvailable(this)

        val hasFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED


        // A true result both adds the battery page and, further down, keeps the power saving page
        // eligible even after it was shown once.
        val isBatteryOptimized: Boolean = BatteryUtils.checkBatteryOptimized(this)

        // Background location and activity recognition only became separate runtime permissions in
        // API 29. Below that they are reported as granted so that no page is added for them.
        val hasBackgroundPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            true // if OS Version < 10 , no separate rationale required, required permissions
        }

        val hasActivityRecognitionPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        } else {
            true // if OS Version < 10 , no separate rationale required, required permissions
        }

        // Page codes: 10002 location, 10003 activity recognition, 10004 GPS, 10005 battery optimization,
        // 10006 power saving, 10007 autostart, 10008 notifications, 10009 background location, 10010 bluetooth
        val filteredPageList = mutableListOf<Int>()

        // Below API 30 a single location page covers both fine and background location, and the
        // API 29 click branch requests the two together. From API 30 on, background location gets
        // its own page (10009), placed right after the fine location page. Below API 29 only fine
        // location can trigger the page, because hasBackgroundPermission is forced true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (!hasFineLocationPermission || !hasBackgroundPermission) {
                filteredPageList.add(10002)
            }
        }
        else {
            if (!hasFineLocationPermission) {
                filteredPageList.add(10002)
            }
            if (!hasBackgroundPermission) {
                filteredPageList.add(10009)
            }
        }

        if (!hasActivityRecognitionPermission) {
            filteredPageList.add(10003)
        }

        if (!hasGpsSensor) {
            filteredPageList.add(10004)
        }

        // Created before the bluetooth check because that check calls isElmFeatureEnabled on it
        // with !!.
        sdkSettings = SdkSettings(this)

        // The bluetooth page needs API 31 or higher, at least one of the two bluetooth permissions
        // still missing (as judged by ContextUtils.checkPermissionsGranted), and the ELM feature
        // enabled in settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ContextUtils.checkPermissionsGranted(this, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
            if (sdkSettings!!.isElmFeatureEnabled()) {
                filteredPageList.add(10010)
            }
        }

        // These flags are persisted in onActivityResult once the matching settings screen returns,
        // and they suppress pages on later launches.
        val isPowerSavingTypeUsed = sdkSettings!!.getPowerManagementSettingsShown()
        val isAutostartTypeUsed = sdkSettings!!.getAutostartSettingsShown()
        val isNotificationTypeUsed = sdkSettings!!.getNotificationSettingsShown()

        // A null intent means KillerManager has nothing for this device. Each null intent forces
        // the matching page to stay out of the list below.
        val powerSavingSettingsIntent = KillerManager.getIntentFromAction(this, Actions.ACTION_POWERSAVING)
        val autoStartSettingsIntent = KillerManager.getIntentFromAction(this, Actions.ACTION_AUTOSTART)

        val notificationSettingsIntent = KillerManager.getIntentFromAction(this, Actions.ACTION_NOTIFICATIONS)

        // The power saving page needs an available action, a non-null intent, and either no
        // earlier showing or the app still battery optimized. A shown flag therefore does not hide
        // it while optimization is still on. Autostart and notification pages disappear for good
        // once their flag is set.
        val powerSavingSettingsAvailable = KillerManager.isActionAvailable(this, Actions.ACTION_POWERSAVING)
                && powerSavingSettingsIntent != null && (!isPowerSavingTypeUsed || isBatteryOptimized)
        val autoStartSettingsAvailable = KillerManager.isActionAvailable(this, Actions.ACTION_AUTOSTART)
                && autoStartSettingsIntent != null && !isAutostartTypeUsed
        val notificationSettingsAvailable = KillerManager.isActionAvailable(this, Actions.ACTION_NOTIFICATIONS)
                && notificationSettingsIntent != null && !isNotificationTypeUsed



        // These log lines record the device and the inputs that decided the vendor pages, so a
        // page missing on a given device can be traced in the log.
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "device = " + DevicesManager.getDevice())
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "powerSavingSettingsIntent = " + powerSavingSettingsIntent)
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "autoStartSettingsIntent = " + autoStartSettingsIntent)
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "notificationSettingsIntent = " + notificationSettingsIntent)
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "powerSavingSettingsAvailable = $powerSavingSettingsAvailable")
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "autoStartSettingsAvailable = $autoStartSettingsAvailable")
        SdkLogger.sdkLogger?.info(this, ModulesPrefixes.PERMISSIONS,  this::class.java.simpleName, "notificationSettingsAvailable = $notificationSettingsAvailable")

        if (powerSavingSettingsAvailable) {
            filteredPageList.add(10006)
        }
        if (autoStartSettingsAvailable) {
            filteredPageList.add(10007)
        }
        if (notificationSettingsAvailable) {
            filteredPageList.add(10008)
        }

        // This transaction only writes a debug line; it changes no setting.
        sdkSettings?.executeTransaction {
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction powerSavingSettingsAvailable = $powerSavingSettingsAvailable, autoStartSettingsAvailable = $autoStartSettingsAvailable, notificationSettingsAvailable = $notificationSettingsAvailable, isAppOnBatteryWhiteList = $isBatteryOptimized")
        }

        // Added after every other page, so the battery optimization page is always last when
        // present.
        if (isBatteryOptimized) {
            filteredPageList.add(10005)
        }

        // done, wizard has nothing to show, instantly finishing it
        if (filteredPageList.isEmpty()) {
            // The returned result comes from TrackingApi, not from this empty list, so a state
            // this list does not cover can still yield NOT_ALL_GRANTED. Nothing below, including
            // the button listener and the adapter, is set up on this path.
            finishWizard()
            return
        }

        // add button click listener for "Allow" button to request permissions
        binding.permissionsWizardShowBtn.setOnClickListener { view ->
            // Handle the current page, depending on the OS version
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // currentItem indexes the same list the adapter was built from, so a pager
                // position maps straight to a page code. The list and the vendor intents are the
                // ones captured when initWizard ran. Below API 29, 10003 never reaches this switch
                // because activity recognition is reported as granted.
                when (filteredPageList[binding.permissionsWizardPager.currentItem]) {
                    10002 -> {
                        // The page code doubles as the request code, so onRequestPermissionsResult
                        // can tell the location request apart and apply checkFineLocation.
                        showPermissionsDialog(10002, Manifest.permission.ACCESS_FINE_LOCATION)
                    }

                    10004 -> {
                        // The outcome arrives in onActivityResult under 10004: RESULT_OK advances
                        // the wizard, anything else counts as a refusal.
                        startActivityForResult(Intent(this, GpsPermissionActivity::class.java), 10004)
                    }

                    10005 -> {
                        val batteryIntent = Intent()
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        // Checked live rather than trusting isBatteryOptimized, since the app may
                        // have been exempted after the list was built. In that case the page
                        // counts as granted without opening any settings screen.
                        if (pm.isIgnoringBatteryOptimizations(packageName)) {
                            //If app is already ignoring optimization
                            manageWizardPage(true)
                        } else {
                            batteryIntent.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            batteryIntent.data = Uri.parse("package:$packageName")
                            // If no exported activity resolves the intent, the click does nothing
                            // and the page stays.
                            if (batteryIntent.isIntentAccessible()) startActivityForResult(batteryIntent, 10005)
                        }
                    }

                    10006 -> {
                        // The vendor settings intents are launched only when they resolve to an
                        // exported activity. Otherwise the click has no effect and the user stays
                        // on the page.
                        if (powerSavingSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(powerSavingSettingsIntent, 10006)
                        }
                    }

                    10007 -> {
                        if (autoStartSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(autoStartSettingsIntent, 10007)
                        }
                    }

                    10008 -> {
                        if (notificationSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(notificationSettingsIntent, 10008)
                        }
                    }
                }
            }
            else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                when (filteredPageList[binding.permissionsWizardPager.currentItem]) {
                    10002 -> {
                        // On API 29 fine and background location are asked for in one dialog,
                        // matching the single location page the list builder produces below API
                        // 30.
                        showPermissionsDialog(
                            10002,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    }

                    10003 -> {
                        showPermissionsDialog(10003, Manifest.permission.ACTIVITY_RECOGNITION)
                    }

                    10004 -> {
                        startActivityForResult(Intent(this, GpsPermissionActivity::class.java), 10004)
                    }

                    10005 -> {
                        val batteryIntent = Intent()
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (pm.isIgnoringBatteryOptimizations(packageName)) {
                            //If app is already ignoring optimization
                            manageWizardPage(true)
                        } else {
                            batteryIntent.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            batteryIntent.data = Uri.parse("package:$packageName")
                            if (batteryIntent.isIntentAccessible()) startActivityForResult(batteryIntent, 10005)
                        }
                    }

                    10006 -> {
                        if (powerSavingSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(powerSavingSettingsIntent, 10006)
                        }
                    }

                    10007 -> {
                        if (autoStartSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(autoStartSettingsIntent, 10007)
                        }
                    }

                    10008 -> {
                        if (notificationSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(notificationSettingsIntent, 10008)
                        }
                    }
                }
            }
            else {
                when (filteredPageList[binding.permissionsWizardPager.currentItem]) {
                    10002 -> {
                        // From API 30 the location page asks for fine and coarse together, and
                        // background location follows on its own 10009 page. If the user grants
                        // only approximate location, checkFineLocation returns false, which is
                        // handled in onRequestPermissionsResult.
                        showPermissionsDialog(
                            10002,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    }

                    10003 -> {
                        showPermissionsDialog(10003, Manifest.permission.ACTIVITY_RECOGNITION)
                    }

                    10004 -> {
                        startActivityForResult(Intent(this, GpsPermissionActivity::class.java), 10004)
                    }

                    10005 -> {
                        val batteryIntent = Intent()
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (pm.isIgnoringBatteryOptimizations(packageName)) {
                            //If app is already ignoring optimization
                            manageWizardPage(true)
                        } else {
                            batteryIntent.action = ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            batteryIntent.data = Uri.parse("package:$packageName")
                            if (batteryIntent.isIntentAccessible()) startActivityForResult(batteryIntent, 10005)
                        }
                    }

                    10006 -> {
                        if (powerSavingSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(powerSavingSettingsIntent, 10006)
                        }
                    }

                    10007 -> {
                        if (autoStartSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(autoStartSettingsIntent, 10007)
                        }
                    }

                    10008 -> {
                        if (notificationSettingsIntent?.isIntentAccessible() == true) {
                            startActivityForResult(notificationSettingsIntent, 10008)
                        }
                    }

                    10009 -> {
                        // Background location is requested alone here, because from API 30 it
                        // cannot be requested in the same dialog as the foreground location
                        // permissions.
                        showPermissionsDialog(10009, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                    10010 -> {
                        // 10010 is only ever added on API 31 or higher. This guard keeps the
                        // request for the API 31 bluetooth permissions inside an SDK check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            showPermissionsDialog(10010, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                        }
                    }
                }
            }
        }

        // Assigned only when still null, so a later call to initWizard would keep the first page
        // list in the adapter while the click handler used the new one.
        if (adapterForWizard == null) {
            adapterForWizard = PermissionsWizardAdapter(filteredPageList, this)
        }

        // The step label starts at "1" whatever currentPageIndex is. After that, onPageSelected
        // keeps it in sync as the pager moves.
        binding.permissionsWizardPagerStep.text = getString(R.string.wizard_telematics_step, "1", adapterForWizard!!.count.toString())

        binding.permissionsWizardPager.adapter = adapterForWizard
        binding.permissionsWizardPager.setPagingEnabled(false)
        // Keeps every page's view alive instead of letting the pager destroy far pages. With a
        // single page this computes 0, and ViewPager raises any limit below 1 back to 1.
        binding.permissionsWizardPager.offscreenPageLimit = binding.permissionsWizardPager.adapter!!.count - 1
        // ViewPager clamps an index outside 0..count-1 to the nearest valid page.
        binding.permissionsWizardPager.currentItem = currentPageIndex

        binding.permissionsWizardPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                // position is zero-based, so the third of four pages reads "3" of "4".
                binding.permissionsWizardPagerStep.text = getString(R.string.wizard_telematics_step, (position + 1).toString(), adapterForWizard!!.count.toString())
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * The page code is passed as the request code, and the system answers through
     * onRequestPermissionsResult with that same code.
     */
    private fun showPermissionsDialog(code: Int, vararg requiredPermissions: String) {
        requestPermissions(requiredPermissions, code)
    }

    /**
     * Called when user made his choice in permissions dialog
     * Compares grantResults to check are all permission granted or not
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Keeps only the results that are not PERMISSION_GRANTED. An empty list means every
        // requested permission came back granted, unless the request was cancelled.
        val listOfNotGrantedResults = grantResults
            .mapIndexed { index, grantResult -> if (grantResult != PackageManager.PERMISSION_GRANTED) grantResult else null }
            .filterNotNull()

        // When request is cancelled, the results array are empty, and the page stays as it is
        if (grantResults.isNotEmpty() && listOfNotGrantedResults.isEmpty()) {
            // This branch is reached only when the results array is non-empty and every entry is
            // PERMISSION_GRANTED.
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - permissions were granted")

            manageWizardPage(true)
            return // skip next checks
        }
        else if (requestCode == 10002) {
            // false here means exactly one of fine or coarse location is held. true or null falls
            // through to the per-permission loop.
            val locationGrantState = checkFineLocation()

            // true == both granted
            // false == only one of them granted
            // null == none granted
            if (locationGrantState == false) {
                // A location grant limited to one of fine or coarse, for example the user choosing
                // approximate location, counts as a refusal. The rationale and settings dialog
                // logic below is skipped for it.
                manageWizardPage(false)

                return // skip next checks
            }
        }

        // Android can deny some permissions on single dialog for multiple permissions
        for (index in permissions.indices.reversed()) {

            // Checking the permissionResults for every permission.
            val permissionResult = grantResults[index]
            // The loop runs from the last permission back to the first and acts only on the first
            // denial it meets, then returns. For [FINE, COARSE] with only COARSE denied, it is
            // COARSE that decides between the rationale path and the settings dialog.
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - permissions DENIED")

                // false after a denial means the system will not show the request dialog again for
                // this permission, so only the app's settings screen can grant it now. That is why
                // the else branch offers to open it.
                val showRationale = shouldShowRequestPermissionRationale(permissions[index])
                if (showRationale) {
                    SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - permissions DENIED but not permanently")

                    manageWizardPage(false)
                }
                else {
                    SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - permissions DENIED user has denied permission permanently!")
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                    alertDialogBuilder.setMessage(R.string.dialog_telematics_instructions_permission)
                        .setTitle(R.string.dialog_telematics_permission_denied)
                        .setPositiveButton(getString(R.string.dialog_telematics_settings)) { _, _ -> openAppSettings() }
                        .setNegativeButton(getString(R.string.dialog_telematics_not_now)) { _, _ ->
                            manageWizardPage(false)
                        }

                    // Choosing Settings only opens app details and never calls manageWizardPage,
                    // so the wizard stays on the current page. Choosing Not now is treated as a
                    // refusal.
                    alertDialogBuilder.create().show()
                }
                return // skip next iterations
            }
        }
    }

    /**
     * true == fine and coarse location granted, false == only one of them granted, null == none granted
     */
    private fun checkFineLocation(): Boolean? {
        // Reads the live grant state rather than the result arrays, so permissions granted in an
        // earlier request also count.
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // For example, fine denied and coarse granted gives false, both granted gives true, and
        // neither gives null.
        return if (fineLocation && coarseLocation) true
        else if (fineLocation || coarseLocation) false
        else null
    }

    /**
     * Each request code has its own if, and since the codes are distinct, at most one block runs
     * for a given result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // GPS result: RESULT_OK advances, and any other code goes through the refusal path of
        // manageWizardPage.
        if (requestCode == 10004) {
            if (resultCode == RESULT_OK) {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult GPS Google sensors - RESULT_OK permissions were granted")

                manageWizardPage(true)
            }
            else {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult GPS Google sensors - RESULT_CANCELED permissions were NOT granted")

                manageWizardPage(false)
            }
        }
        if (requestCode == 10006) {
            if (resultCode == RESULT_OK) {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - data: $data, ${data?.dataString}")
                // The keys are copied into a LinkedHashSet so that the logging loop and the later
                // contains check work on a fixed snapshot.
                val dataKeys: MutableSet<String>? = data?.extras?.keySet()?.let { LinkedHashSet(it) }
                dataKeys?.forEach {
                    SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - key: $it, data = ${data?.extras?.get(it)}")
                }


                // List of whitelisted devices that should execute only manageWizardPage(true) after user granted permissions
                val device = DevicesManager.getDevice()
                // For the eight device types listed first, returning with RESULT_OK persists the
                // power management flag and advances. The one type checked on its own advances
                // only when the "user_configure" extra equals "no_restrict"; any other value is a
                // refusal, and a missing key changes nothing. Devices of any other type get no
                // page change at all.
                when (device) {
                    is Asus,
                    is Huawei,
                    is Letv,
                    is Meizu,
                    is OnePlus,
                    is HTC,
                    is Samsung,
                    is ZTE -> {
                        sdkSettings?.executeTransaction {
                            sdkSettings?.setPowerManagementSettingsShown(true)
                            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setPowerManagementSettingsShown true")
                        }

                        manageWizardPage(true)

                    }
                    is Xiaomi -> {
                        // Without the key, this branch neither persists the flag nor moves the
                        // pager, so the user stays on the page.
                        if (dataKeys?.contains("user_configure") == true) {
                            if (data?.extras?.get("user_configure") == "no_restrict") {
                                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_OK permissions were granted")

                                sdkSettings?.executeTransaction {
                                    sdkSettings?.setPowerManagementSettingsShown(true)
                                    SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setPowerManagementSettingsShown true for XIAOMI")
                                }

                                manageWizardPage(true)

                            } else {
                                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_OK permissions were NOT granted, choosed ${data?.extras?.get("user_configure")}")

                                manageWizardPage(false)

                            }
                        }

                    }
                }
            }
            else {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_POWER_MANAGMENT - RESULT_CANCELED permissions were NOT granted")
                // Without RESULT_OK, the power management flag is persisted for every device
                // before the device switch. The next launch then drops this page unless the app is
                // still battery optimized.
                sdkSettings?.executeTransaction {
                    sdkSettings?.setPowerManagementSettingsShown(true)
                    SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setPowerManagementSettingsShown true")
                }

                // List of whitelisted devices that should execute only manageWizardPage(true) after user cancelled permissions
                val device = DevicesManager.getDevice()
                // On a cancelled result, the eight listed device types still advance as if
                // granted, while the separately checked type goes through the refusal path. Any
                // other device type stays on the page.
                when (device) {
                    is Asus,
                    is Huawei,
                    is Letv,
                    is Meizu,
                    is OnePlus,
                    is HTC,
                    is Samsung,
                    is ZTE -> {
                        sdkSettings?.executeTransaction {
                            sdkSettings?.setPowerManagementSettingsShown(true)
                            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setPowerManagementSettingsShown true")
                        }

                        manageWizardPage(true)

                    }
                    is Xiaomi -> {
                        manageWizardPage(false)
                    }
                }



            }
        }

        if (requestCode == 10007) {
            // The result code and extras are only logged. The page advances whatever the user did
            // on that screen.
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - resultCode = $resultCode")
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - data: $data, ${data?.dataString}")
            data?.extras?.keySet()?.toMutableSet()?.forEach {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_AUTOSTART_SETTINGS - key: $it, data = ${data?.extras?.get(it)}")
            }

            // Autostart settings count as shown whatever the result is
            sdkSettings?.executeTransaction {
                sdkSettings?.setAutostartSettingsShown(true)
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setAutostartSettingsShown true")
            }

            // Always treated as granted, so this page never triggers the refusal path of
            // manageWizardPage.
            manageWizardPage(true)

        }

        if (requestCode == 10008) {
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - resultCode = $resultCode")
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - data: $data, ${data?.dataString}")
            data?.extras?.keySet()?.toMutableSet()?.forEach {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_NOTIFICATION_SETTINGS - key: $it, data = ${data?.extras?.get(it)}")
            }

            // Notification settings count as shown whatever the result is
            sdkSettings?.executeTransaction {
                sdkSettings?.setNotificationSettingsShown(true)
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "sdkSettings.executeTransaction setNotificationSettingsShown true")
            }

            // As with autostart, the notification page always advances, and the flag set just
            // above hides it on later launches.
            manageWizardPage(true)

        }

        // Nothing is persisted for battery optimization; the next launch checks the live state
        // through BatteryUtils.
        if (requestCode == 10005) {

            // RESULT_OK from the system exemption dialog advances the wizard, and any other code
            // is a refusal.
            if (resultCode == RESULT_OK) {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - RESULT_OK permissions were granted")
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - data: $data, ${data?.dataString}")

                manageWizardPage(true)
            }
            else {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onActivityResult REQUEST_CODE_ASK_IGNORE_BATTERY_OPTIMIZATIONS - RESULT_CANCELED permissions were NOT granted")

                manageWizardPage(false)
            }
        }
    }

    /**
     * With 3 pages and currentItem 2, a grant calls finishWizard. A refusal also finishes, unless
     * page mode is on, in which case nothing happens. With currentItem 1, a grant moves to page 2.
     * A refusal also moves there in normal mode, while page mode keeps page 1 and calls
     * updateLocationPage on the adapter.
     */
    private fun manageWizardPage(isRequestedPermissionGranted: Boolean) {
        if (isRequestedPermissionGranted) {
            if (adapterForWizard!!.count - 1 == binding.permissionsWizardPager.currentItem) {
                finishWizard()
            } else {
                // Moving the pager fires onPageSelected, which updates the step label.
                binding.permissionsWizardPager.currentItem += 1
            }
        } else {
            if (adapterForWizard!!.count - 1 == binding.permissionsWizardPager.currentItem) {
                if (!enabledAggressivePermissionsWizardPage) finishWizard()
            } else {
                if (!enabledAggressivePermissionsWizardPage) {
                    binding.permissionsWizardPager.currentItem += 1
                } else {
                    adapterForWizard?.updateLocationPage()
                }
            }
        }
    }

    /**
     * Finish Wizard and notify calling activity if all required permissions and sensors are granted
     */
    private fun finishWizard() {
        // The outcome depends on TrackingApi's overall check, not on which pages were accepted, so
        // a page skipped after a refusal still leads to NOT_ALL_GRANTED when it matters.
        val isAllPermissionGranted = TrackingApi.getInstance().areAllRequiredPermissionsAndSensorsGranted()

        if (isAllPermissionGranted) {
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - sendAllPermissionsGrantedResult WIZARD_RESULT_ALL_GRANTED, enabledAggressivePermissionsWizard $enabledAggressivePermissionsWizard")

            // RESULT_OK (-1) tells the caller everything required is in place.
            this.setResult(WIZARD_RESULT_ALL_GRANTED)
            this.finish()
        }
        else {
            if (enabledAggressivePermissionsWizard) {
                Toast.makeText(this, getString(R.string.wizard_telematics_please_grant), Toast.LENGTH_SHORT).show()
                // The same page list is reused rather than rebuilt, so pages granted since launch
                // stay in it. Pressing the button on one of those may advance it without asking
                // again.
                binding.permissionsWizardPager.currentItem = 0
            }
            else {
                SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "checkPermissions - sendAllPermissionsGrantedResult WIZARD_RESULT_NOT_ALL_GRANTED, enabledAggressivePermissionsWizard $enabledAggressivePermissionsWizard")

                // Returns 1, distinct from RESULT_OK and from the cancel code set by back press,
                // so the caller can tell an incomplete run from an abandoned one.
                this.setResult(WIZARD_RESULT_NOT_ALL_GRANTED)
                this.finish()
            }
        }
    }

    /**
     * Back press is blocked in aggressive mode
     */
    override fun onBackPressed() {
        // In aggressive mode back press only shows a toast, and the wizard can be left only
        // through finishWizard with everything granted.
        if (enabledAggressivePermissionsWizard) {
            SdkLogger.sdkLogger?.debug(this, ModulesPrefixes.PERMISSIONS, this::class.java.simpleName, "onBackPressed enabledAggressivePermissionsWizard true - do not call super.onBackPressed()")

            Toast.makeText(this, getString(R.string.wizard_telematics_please_grant), Toast.LENGTH_SHORT).show()
        }
        else {
            // The result is set before super.onBackPressed finishes the activity, so the caller
            // receives WIZARD_RESULT_CANCELED (0).
            setResult(WIZARD_RESULT_CANCELED)

            super.onBackPressed()
        }
    }

    /**
     * Shows the system "app details" settings activity
     */
    private fun openAppSettings() {
        // Builds a "package:" URI for this app, which the app details settings action uses to open
        // this app's page.
        val packageUri = Uri.fromParts("package", packageName, null)
        val applicationDetailsSettingsIntent = Intent()
        applicationDetailsSettingsIntent.action = ACTION_APPLICATION_DETAILS_SETTINGS
        applicationDetailsSettingsIntent.data = packageUri
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task, and it is started
        // without a request code, so no result comes back to this activity.
        applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (applicationDetailsSettingsIntent.isIntentAccessible()) startActivity(applicationDetailsSettingsIntent)
    }

    /**
     * Exported value of the activity should be "true" to get access to nested activities to get intent back
     */
    private fun Intent.isIntentAccessible(): Boolean {
        // A null ActivityInfo, meaning nothing resolves the intent, or a resolved activity that is
        // not exported both yield false. Every launch in this class checks this first, except the
        // GPS activity.
        val defaultActivity: ActivityInfo? = resolveActivityInfo(packageManager, flags)
        return defaultActivity?.exported == true
    }

    companion object {
        // Calling activity Request code value
        const val WIZARD_PERMISSIONS_CODE = 50005 //calling activity's request code

        /**
         * Three distinct result codes: -1 (RESULT_OK), 0 (RESULT_CANCELED) and 1.
         */
        const val WIZARD_RESULT_ALL_GRANTED = Activity.RESULT_OK
        const val WIZARD_RESULT_CANCELED = Activity.RESULT_CANCELED
        const val WIZARD_RESULT_NOT_ALL_GRANTED = WIZARD_RESULT_CANCELED + 1 // 1

        private const val WIZARD_AGGRESSIVE_MODE = "wizard_aggressive_mode"
        private const val WIZARD_AGGRESSIVE_PAGE_MODE = "wizard_aggressive_page_mode"

        private val ARG_EXTRA_STATE = "arg_extra_state"

        /**
         * For example, (context, true, false) gives a wizard that cannot be left until TrackingApi
         * reports everything granted, but that still moves past refused pages.
         * FLAG_ACTIVITY_SINGLE_TOP makes the system reuse an instance already at the top of the
         * task instead of creating a new one.
         */
        fun getStartWizardIntent(context: Context, enableAggressivePermissionsWizard: Boolean, enableAggressivePermissionsWizardPage: Boolean): Intent {
            return Intent(context, PermissionsWizardActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(WIZARD_AGGRESSIVE_MODE, enableAggressivePermissionsWizard)
                putExtra(WIZARD_AGGRESSIVE_PAGE_MODE, enableAggressivePermissionsWizardPage)
            }
        }
    }
}
