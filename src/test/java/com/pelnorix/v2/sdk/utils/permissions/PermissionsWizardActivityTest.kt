/*
 * Opens PermissionsWizardActivity from getStartWizardIntent and walks its ViewPager pages by
 * tapping each page's button and feeding back the system's permission result. setUp gives every
 * test a fresh TrackingApi, a battery exemption and GPS on, so pages are offered for what a test
 * leaves missing; with GPS off, the GPS page makes four. The tests cover the full walk and its
 * ALL_GRANTED result, a refused page being skipped, aggressive mode restarting and refusing back,
 * approximate-only location in page mode, the settings offer after a permanent denial, and a
 * vendor power screen.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.pelnorix.android.tracking.R
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.GpsPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsWizardActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // TrackingApi is one per process; a fresh one keeps this test's application.
        TrackingApi::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, TrackingApi::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        // This must follow the swap, so the new instance is the one initialized.
        TrackingApi.getInstance().initialize(app, Settings())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        setGps(true)
    }

    private fun setGps(on: Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(on)
            setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        }
    }

    /**
     * setup() runs the activity through create, start and resume; both modes default to off.
     */
    private fun open(aggressive: Boolean = false, pageMode: Boolean = false): PermissionsWizardActivity =
        Robolectric.buildActivity(
            PermissionsWizardActivity::class.java,
            PermissionsWizardActivity.getStartWizardIntent(app, aggressive, pageMode)
        ).setup().get()

    private fun PermissionsWizardActivity.pager() = findViewById<ViewPager>(R.id.permissionsWizardPager)

    private fun PermissionsWizardActivity.tap() = findViewById<Button>(R.id.permissionsWizardShowBtn).performClick()

    /** Taps the page's button and answers the system request it makes; returns what was asked. */
    private fun PermissionsWizardActivity.answer(vararg granted: String): List<String> {
        tap()
        // lastRequestedPermission holds the permissions the tap asked for.
        val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
        // The system permission dialog is recorded as an activity started for a result; its intent
        // is what receiveResult answers below.
        val systemDialog = shadowOf(this).nextStartedActivityForResult
        // Grants in the shadow app too, so later permission checks see the new state.
        shadowOf(app).grantPermissions(*granted)
        // One result per asked permission: asking for [FINE, COARSE] with only COARSE granted
        // gives [DENIED, GRANTED].
        val results = IntArray(asked.size) { if (asked[it] in granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        // These extras are what the platform reads back into onRequestPermissionsResult.
        shadowOf(this).receiveResult(
            systemDialog.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        )
        // Runs posted work, such as the page change, before the caller asserts.
        idle()
        return asked.toList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun walksItsPagesAsPermissionsAreGrantedAndReturnsAllGranted() {
        setGps(false)
        val wizard = open()
        // Location, background location, activity recognition and GPS pages, in the order answered
        // below.
        assertEquals(4, wizard.pager().adapter!!.count)

        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), wizard.answer(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
        assertEquals(1, wizard.pager().currentItem)
        // The step label is one-based: page index 1 of 4 is formatted with 2 and 4.
        assertEquals(
            app.getString(R.string.wizard_telematics_step, "2", "4"),
            wizard.findViewById<TextView>(R.id.permissionsWizardPagerStep).text.toString()
        )
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), wizard.answer(ACCESS_BACKGROUND_LOCATION))
        assertEquals(listOf(ACTIVITY_RECOGNITION), wizard.answer(ACTIVITY_RECOGNITION))

        // The GPS page starts GpsPermissionActivity instead of a permission request.
        wizard.tap()
        val gps = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(GpsPermissionActivity::class.java.name, gps.intent.component!!.className)
        // GPS goes on before the result arrives, so the last missing item is met when the result
        // comes back.
        setGps(true)
        shadowOf(wizard).receiveResult(gps.intent, Activity.RESULT_OK, null)

        assertTrue(wizard.isFinishing)
        assertEquals(PermissionsWizardActivity.WIZARD_RESULT_ALL_GRANTED, shadowOf(wizard).resultCode)
    }

    @Test
    fun refusedPageIsSkippedAndTheResultIsNotAllGranted() {
        // With a rationale to show, the background denial is not treated like the permanent denial
        // in the settings test, so the wizard moves past the page.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        val wizard = open()
        wizard.answer(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Denies everything the background page asks for.
        wizard.answer()
        assertEquals(2, wizard.pager().currentItem)
        wizard.answer(ACTIVITY_RECOGNITION)

        assertTrue(wizard.isFinishing)
        // One skipped page is enough for the not-all-granted result.
        assertEquals(PermissionsWizardActivity.WIZARD_RESULT_NOT_ALL_GRANTED, shadowOf(wizard).resultCode)
    }

    @Test
    fun aggressiveModeStartsAgainInsteadOfReturningAndBlocksBack() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        val wizard = open(aggressive = true)
        wizard.answer(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        wizard.answer()
        wizard.answer(ACTIVITY_RECOGNITION)
        assertFalse(wizard.isFinishing)
        // After the last page, aggressive mode goes back to the first page instead of finishing.
        assertEquals(0, wizard.pager().currentItem)

        // Back is refused, and a toast asks the user to grant.
        wizard.onBackPressed()
        assertFalse(wizard.isFinishing)
        assertEquals(app.getString(R.string.wizard_telematics_please_grant), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun approximateLocationOnlyKeepsThePageAndAsksForPreciseInPageMode() {
        val wizard = open(pageMode = true)
        // Only approximate location is granted.
        wizard.answer(ACCESS_COARSE_LOCATION)

        assertEquals(0, wizard.pager().currentItem)
        val pager = wizard.pager()
        // Every page the pager has built is searched, since the current page's view need not be
        // its first child.
        val texts = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.permissionsDialogDesc).text.toString() }
        assertTrue(texts.contains(app.getString(R.string.wizard_telematics_location_desc_precise)))
    }

    @Test
    fun permanentDenialOffersTheSettingsAndNotNowMovesOn() {
        val wizard = open()
        // Denying with no rationale to show counts as permanent, so the settings dialog comes up
        // and the page stays.
        wizard.answer()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.dialog_telematics_instructions_permission), shadowOf(dialog).message.toString())
        assertEquals(0, wizard.pager().currentItem)
        // The negative button moves on to the next page without opening the settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, wizard.pager().currentItem)
    }

    @Test
    fun vendorPowerScreenIsOpenedAndRememberedOnceAllowed() {
        // Sets the manufacturer whose power screen this test expects.
        ShadowBuild.setManufacturer("Xiaomi")
        // With every permission granted and GPS on, no permission page is left.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        val power = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        // Registers an exported activity for the power component, so the wizard finds it
        // resolvable.
        shadowOf(app.packageManager).addOrUpdateActivity(
            shadowOf(app.packageManager).addActivityIfNotPresent(power).apply { exported = true }
        )
        val wizard = open()
        // No activity resolves the vendor's autostart and notification screens here, so only its power page is offered.
        assertEquals(1, wizard.pager().adapter!!.count)

        wizard.tap()
        val opened = shadowOf(wizard).nextStartedActivityForResult
        assertEquals(power, opened.intent.component)
        // The power screen is told which package to configure.
        assertEquals(app.packageName, opened.intent.getStringExtra("package_name"))
        // The reply carries user_configure set to no_restrict, which the wizard takes as allowed.
        shadowOf(wizard).receiveResult(opened.intent, Activity.RESULT_OK, Intent().putExtra("user_configure", "no_restrict"))

        assertTrue(wizard.isFinishing)
        // A new SdkSettings reads the flag back, so it is stored in settings, not held by the
        // activity.
        assertTrue(SdkSettings(app).getPowerManagementSettingsShown())
    }
}
