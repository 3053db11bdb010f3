/*
 * Builds the pages of a ViewPager wizard, one page for each integer code in permsNotGrantedCodes,
 * where each code selects its own set of texts and images from resources. instantiateItem inflates
 * a LayoutTelematicsWizardPageBinding, picks a branch by the page's code, fills texts and images,
 * adds the root view to the container and returns that same view as the page key, which
 * isViewFromObject and destroyItem rely on. Most texts pass through parse, which turns font and
 * textSize annotations into spans, and getTextWithSpan builds the mock dialog sentences with the
 * app name in bold. For the location page on S and later the adapter keeps five of its views, so
 * that updateLocationPage can later switch that page to the precise-location wording that
 * checkFineLocation selects at build time.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter

import com.pelnorix.android.tracking.R
import com.pelnorix.android.tracking.databinding.LayoutTelematicsWizardPageBinding
import com.pelnorix.v2.sdk.utils.ContextUtils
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

/**
 * Page order and count follow permsNotGrantedCodes exactly: position n shows the page for the code
 * at index n, and a code outside the handled set makes instantiateItem throw. The constructor's
 * context is used by parse, checkFineLocation, updateLocationPage and the logger, while page
 * building reads resources through each inflated view's own context.
 */
class PermissionsWizardAdapter(val permsNotGrantedCodes: List<Int>, val context: Context) : PagerAdapter() {

    /**
     * instantiateItem returns the inflated root view itself as the page key, so a page matches
     * only its own view; View keeps Object's equals, so this is an identity check.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = `object` == view

    /**
     * One page per list entry, so a code listed twice yields two identical pages.
     */
    override fun getCount(): Int = permsNotGrantedCodes.size

    /**
     * The key is the same root view that instantiateItem added to this container, so the cast
     * holds for every key this adapter creates.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    /**
     * These five views are set only on the location page (10002), on API S or later, when
     * the app provides no ic_wizard_image_location. They keep pointing at the last such page
     * built, even after the pager destroys it.
     */
    private var locationPermissionsDialogDesc: TextView? = null
    private var locationPermissionsDialogAdditional12: View? = null
    private var locationPermissionsDialogAdditional12Approximate: View? = null
    private var locationPermissionsDialogAllowText10: TextView? = null
    private var locationPermissionsDialogAdditional12Precise: TextView? = null

    /**
     * Switches the retained S-or-later location page to the precise-location wording, making the
     * same changes instantiateItem makes at build time when exactly one of fine and coarse
     * location is granted. It does nothing unless all five views were captured; the nested lets
     * give a non-null local for each of them.
     */
    fun updateLocationPage() {
        locationPermissionsDialogDesc?.let { locationPermissionsDialogDesc ->
            locationPermissionsDialogAdditional12?.let { locationPermissionsDialogAdditional12 ->
                locationPermissionsDialogAdditional12Approximate?.let { locationPermissionsDialogAdditional12Approximate ->
                    locationPermissionsDialogAllowText10?.let { locationPermissionsDialogAllowText10 ->
                        locationPermissionsDialogAdditional12Precise?.let { locationPermissionsDialogAdditional12Precise ->
                            locationPermissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_location_desc_precise)))
                            locationPermissionsDialogAdditional12.visibility = View.VISIBLE
                            locationPermissionsDialogAdditional12Approximate.visibility = View.GONE
                            locationPermissionsDialogAllowText10.setText(parse(context.getText(R.string.change_to_precise_location)))
                            locationPermissionsDialogAdditional12Precise.text = ""
                        }
                    }
                }
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Logs each page build together with its position.
        SdkLogger.sdkLogger?.debug(context, ModulesPrefixes.PERMISSIONS, "PermissionsWizardActivity", "PermissionsWizardAdapter - instantiateItem position $position")

        // attachToRoot is false because the PagerAdapter contract has the adapter add the page
        // view itself; each branch calls container.addView(root) just before returning root.
        LayoutTelematicsWizardPageBinding.inflate(LayoutInflater.from(container.context), container, false).run {
            // This local shadows the adapter's context property inside the block, so the resource
            // lookups here use the inflated view's context, while parse and checkFineLocation
            // still use the constructor's context.
            val context = this.root.context
            // The app's display name, shown in bold inside the mock dialogs built by
            // getTextWithSpan.
            val applicationName = context.getString(R.string.app_name)

            // Any code not handled below throws a RuntimeException naming the position, so the
            // list given to the constructor must hold only these codes.
            return when (permsNotGrantedCodes[position]) {
                // Location page. An app-supplied drawable named ic_wizard_image_location replaces
                // the mock dialog; without one, the mock's look depends on the device's API level.
                10002 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_location_desc)))
                    backgroundLocationSettingsLayout.root.visibility = View.GONE
                    try {
                        // getIdentifier returns 0 when the app's package has no drawable of that
                        // name; throwing here sends that case into the catch block, which builds
                        // the mock dialog. Any other exception from the image setup lands there as
                        // well, and the catch then overrides the visibilities set so far.
                        val id = context.resources.getIdentifier("ic_wizard_image_location", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // Q and later get the Android 10 style mock with three buttons; older
                        // levels get the Android 9 style two-button dialog in the else branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.VISIBLE
                            permissionsDialogWhileText10.visibility = View.VISIBLE
                            permissionsDialogText10.setText(getTextWithSpan(
                                context.getString(R.string.wizard_telematics_attention_dialog_location_before),
                                applicationName,
                                context.getString(R.string.wizard_telematics_attention_dialog_location_after)
                            ))
                            permissionsDialogImage10.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_telematics_dialog_location_10))
                            // Q and R have their own button texts; S and every later level use the
                            // Android 12 style.
                            when (Build.VERSION.SDK_INT) {
                                Build.VERSION_CODES.Q -> {
                                    permissionsDialogAdditional11.visibility = View.GONE
                                    permissionsDialogAllowText10.setText(parse(context.getText(R.string.wizard_telematics_allow_all_time)))
                                    permissionsDialogWhileText10.setText(parse(context.getText(R.string.wizard_telematics_allow_while_using)))
                                    permissionsDialogDenyText10.setText(parse(context.getText(R.string.wizard_telematics_deny)))

                                    // Marks the top button as the selected choice; the R and
                                    // S-or-later branches do the same.
                                    permissionsDialogAllowText10.setBackgroundResource(R.drawable.dialog_selected_background)
                                }
                                Build.VERSION_CODES.R -> {
                                    permissionsDialogAdditional11.visibility = View.GONE
                                    // On R the top button gets the while-using text and the middle
                                    // one the only-this-time text; the deny text matches the Q
                                    // branch.
                                    permissionsDialogAllowText10.setText(parse(context.getText(R.string.wizard_telematics_while_using_11)))
                                    permissionsDialogWhileText10.setText(parse(context.getText(R.string.wizard_telematics_only_this_time)))
                                    permissionsDialogDenyText10.setText(parse(context.getText(R.string.wizard_telematics_deny)))

                                    permissionsDialogAllowText10.setBackgroundResource(R.drawable.dialog_selected_background)
                                }
                                else -> {
                                    // These references let updateLocationPage rewrite this page
                                    // later; they replace any set by an earlier location page.
                                    locationPermissionsDialogDesc = permissionsDialogDesc
                                    locationPermissionsDialogAdditional12 = permissionsDialogAdditional12
                                    locationPermissionsDialogAdditional12Approximate = permissionsDialogAdditional12Approximate
                                    locationPermissionsDialogAllowText10 = permissionsDialogAllowText10
                                    locationPermissionsDialogAdditional12Precise = permissionsDialogAdditional12Precise
                                    permissionsDialogAdditional11.visibility = View.GONE
                                    // Unlike the Q and R branches, no deny text is set here, so
                                    // that button keeps the text given by the layout.
                                    permissionsDialogAllowText10.setText(parse(context.getText(R.string.wizard_telematics_while_using_11)))
                                    permissionsDialogWhileText10.setText(parse(context.getText(R.string.wizard_telematics_only_this_time)))

                                    locationPermissionsDialogAllowText10?.apply {
                                        this.setBackgroundResource(R.drawable.dialog_selected_background)
                                    }

                                    locationPermissionsDialogAdditional12?.let { locationPermissionsDialogAdditional12 ->
                                        locationPermissionsDialogAdditional12.visibility = View.VISIBLE
                                        // checkFineLocation returns false only when exactly one of
                                        // fine and coarse location is granted; with both (true) or
                                        // neither (null) the standard wording stays. For example,
                                        // coarse granted and fine denied gives false, so the page
                                        // switches to the change-to-precise-location wording.
                                        if (checkFineLocation() == false) {
                                            locationPermissionsDialogDesc?.setText(parse(context.getText(R.string.wizard_telematics_location_desc_precise)))
                                            locationPermissionsDialogAdditional12.visibility = View.VISIBLE
                                            locationPermissionsDialogAdditional12Approximate?.visibility = View.GONE
                                            locationPermissionsDialogAllowText10?.setText(parse(context.getText(R.string.change_to_precise_location)))
                                            locationPermissionsDialogAdditional12Precise?.text = ""
                                        }
                                    }
                                }
                            }
                        } else {
                            // Below Q: Android 9 style dialog with allow and deny buttons and the
                            // Android 9 location image.
                            permissionsDialogAndroid9.visibility = View.VISIBLE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsDialogDenyBtn.setText(parse(context.getText(R.string.wizard_telematics_deny)))
                            permissionsDialogAllowBtn.setText(parse(context.getText(R.string.wizard_telematics_allow)))
                            permissionsDialogText.setText(getTextWithSpan(
                                context.getString(R.string.wizard_telematics_attention_dialog_location_before),
                                applicationName,
                                context.getString(R.string.wizard_telematics_attention_dialog_location_after)
                            ))
                            permissionsDialogImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_telematics_dialog_location_9))
                        }
                    }
                    container.addView(root)
                    root
                }
                // Activity recognition page. Without an app-supplied image it shows the Android 10
                // style mock on every API level, with the middle button hidden so only allow and
                // deny remain.
                10003 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_activity_recognition_desc)))
                    try {
                        // Same lookup-and-throw pattern as the location page, with its own
                        // drawable name.
                        val id = context.resources.getIdentifier("ic_wizard_image_activity_recognition", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        permissionsDialogAndroid9.visibility = View.GONE
                        permissionsDialogAndroid10.visibility = View.VISIBLE
                        permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_activity_recognition_desc)))
                        permissionsDialogText10.setText(getTextWithSpan(
                            context.getString(R.string.wizard_telematics_attention_dialog_activity_recognition_before),
                            applicationName,
                            context.getString(R.string.wizard_telematics_attention_dialog_activity_recognition_after)
                        ))
                        permissionsDialogImage10.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_telematics_dialog_activity_10))

                        permissionsDialogWhileText10.visibility = View.GONE
                        permissionsDialogAllowText10.setText(parse(context.getText(R.string.wizard_telematics_allow)))
                        permissionsDialogDenyText10.setText(parse(context.getText(R.string.wizard_telematics_deny)))

                        permissionsDialogAllowText10.setBackgroundResource(R.drawable.dialog_selected_background)
                    }
                    container.addView(root)
                    root
                }
                // Page that uses the GPS strings; its fallback is an Android 9 style dialog with
                // no image and its own OK and No labels.
                10004 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_gps_google_desc)))
                    // Use the app's own page image if it provides one.
                    try {
                        val id = context.resources.getIdentifier("ic_wizard_image_gps_sensor", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // In other case create android 9 style alert dialog
                        permissionsDialogAndroid9.visibility = View.VISIBLE
                        permissionsDialogAndroid10.visibility = View.GONE
                        permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_gps_google_desc)))
                        // getString returns a plain String, so this dialog text carries no
                        // resource markup; the other texts on this page go through parse.
                        permissionsDialogText.setText(context.getString(R.string.wizard_telematics_attention_dialog_gps_google))
                        permissionsDialogImage.visibility = View.GONE
                        permissionsDialogAllowBtn.setText(parse(context.getText(R.string.dialog_telematics_attention_dialog_gps_google_ok)))
                        permissionsDialogDenyBtn.setText(parse(context.getText(R.string.dialog_telematics_attention_dialog_gps_google_no)))
                    }
                    container.addView(root)
                    root
                }
                10005 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_ignore_system_battery_optimization_desc)))
                    // Use the app's own page image if it provides one.
                    try {
                        val id = context.resources.getIdentifier("ic_wizard_image_battery_optimization", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        // In other case create android 9 style alert dialog
                        permissionsDialogAndroid9.visibility = View.VISIBLE
                        permissionsDialogAndroid10.visibility = View.GONE
                        permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_ignore_system_battery_optimization_desc)))
                        permissionsDialogText.setText(parse(context.getText(R.string.wizard_telematics_attention_dialog_battery)))
                        permissionsDialogImage.visibility = View.GONE
                        permissionsDialogAllowBtn.setText(parse(context.getText(R.string.dialog_telematics_attention_dialog_battery_ok)))
                        // getString returns a String, which parse hands back unchanged, so
                        // annotations in this resource are not applied, unlike the OK label above,
                        // which uses getText.
                        permissionsDialogDenyBtn.setText(parse(context.getString(R.string.dialog_telematics_attention_dialog_battery_no)))
                    }
                    container.addView(root)
                    root
                }
                // Power-management page: no mock dialog, only an image chosen by the device type
                // that DevicesManager reports, plus the description.
                10006 -> {
                    permissionsDialogAndroid9.visibility = View.GONE
                    permissionsDialogAndroid10.visibility = View.GONE
                    val drawable = if (DevicesManager.getDevice() is Xiaomi) {
                        ContextCompat.getDrawable(context, R.drawable.ic_wizard_power_management_xiaomi)
                    } else {
                        ContextCompat.getDrawable(context, R.drawable.ic_wizard_power_management_default)
                    }
                    // If the drawable cannot be loaded, the image holder is left as the layout
                    // inflated it.
                    drawable?.let { background ->
                        permissionsSettingsImage.setImageDrawable(background)
                        permissionsSettingsImageHolder.visibility = View.VISIBLE
                    }
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_extra_power_management_desc)))
                    container.addView(root)
                    root
                }
                // Autostart page. The brands listed first get no image at all, Huawei and Xiaomi
                // get their own images, and any other device gets the default one.
                10007 -> {
                    permissionsDialogAndroid9.visibility = View.GONE
                    permissionsDialogAndroid10.visibility = View.GONE
                    val drawable = when (DevicesManager.getDevice()) {
                        is Asus,
                        is Letv,
                        is Meizu,
                        is OnePlus,
                        is HTC,
                        is Samsung,
                        is ZTE -> null
                        is Huawei -> ContextCompat.getDrawable(context, R.drawable.ic_wizard_autostart_huawei)
                        is Xiaomi -> ContextCompat.getDrawable(context, R.drawable.ic_wizard_autostart_xiaomi)
                        else -> ContextCompat.getDrawable(context, R.drawable.ic_wizard_autostart_default)
                    }
                    // For the brands mapped to null the image holder is never made visible, so
                    // only the description shows.
                    drawable?.let { background ->
                        permissionsSettingsImage.setImageDrawable(background)
                        permissionsSettingsImageHolder.visibility = View.VISIBLE
                    }
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_extra_autostart_desc)))
                    container.addView(root)
                    root
                }
                // Notifications page: always the default image, with no device check.
                10008 -> {
                    permissionsDialogAndroid9.visibility = View.GONE
                    permissionsDialogAndroid10.visibility = View.GONE
                    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_wizard_notifications_default)
                    drawable?.let { background ->
                        permissionsSettingsImage.setImageDrawable(background)
                        permissionsSettingsImageHolder.visibility = View.VISIBLE
                    }
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_extra_notifications_desc)))
                    container.addView(root)
                    root
                }
                // Background location page, using the same lookup-and-throw pattern with
                // ic_wizard_image_location_background.
                10009 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_background_location_desc)))

                    try {
                        val id = context.resources.getIdentifier("ic_wizard_image_location_background", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                            // On this path the app image replaces both the mock dialog and the
                            // settings layout.
                            backgroundLocationSettingsLayout.root.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        // `until` excludes its upper end, so the range covers M through Q. For
                        // example, a value of 29 (Q) gets the mock dialog showing only the keep
                        // button, while 30 (R) or higher, or anything below M, gets the settings
                        // layout instead.
                        if (ContextUtils.getTargetAppVersion(context) in (Build.VERSION_CODES.M until Build.VERSION_CODES.R)) {
                            backgroundLocationSettingsLayout.root.visibility = View.GONE
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.VISIBLE
                            permissionsDialogWhileText10.visibility = View.GONE
                            permissionsDialogAllowText10.visibility = View.GONE
                            permissionsDialogDenyText10.visibility = View.VISIBLE
                            permissionsDialogAdditional11.visibility = View.VISIBLE
                            firstLine.visibility = View.GONE
                            secondLine.visibility = View.GONE
                            permissionsDialogDenyText10.setText(parse(context.getText(R.string.wizard_telematics_location_additional_keep)))
                            permissionsDialogText10.setText(getTextWithSpan(
                                context.getString(R.string.wizard_telematics_attention_dialog_background_location_before),
                                applicationName,
                                context.getString(R.string.wizard_telematics_attention_dialog_background_location_after)
                            ))
                            permissionsDialogImage10.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_telematics_dialog_location_10))
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            // Only the settings layout shows; both mock dialogs are hidden.
                            backgroundLocationSettingsLayout.root.visibility = View.VISIBLE
                        }
                    }
                    container.addView(root)
                    root
                }
                // Bluetooth page; its fallback is an Android 10 style mock with allow and deny
                // buttons, shown on every API level.
                10010 -> {
                    permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_bluetooth_desc)))
                    backgroundLocationSettingsLayout.root.visibility = View.GONE
                    // Use the app's own page image if it provides one.
                    try {
                        // The Bluetooth page looks up its own override drawable name.
                        val id = context.resources.getIdentifier("ic_wizard_image_bluetooth", "drawable", context.packageName)
                        if (id == 0) {
                            throw Exception()
                        } else {
                            permissionsDialogAndroid9.visibility = View.GONE
                            permissionsDialogAndroid10.visibility = View.GONE
                            permissionsSettingsImage.setImageResource(id)
                            permissionsSettingsImageHolder.visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                        permissionsDialogAndroid9.visibility = View.GONE
                        permissionsDialogAndroid10.visibility = View.VISIBLE
                        permissionsDialogImage10.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_telematics_dialog_neably_10))
                        permissionsDialogDesc.setText(parse(context.getText(R.string.wizard_telematics_bluetooth_desc)))
                        permissionsDialogText10.setText(getTextWithSpan(
                            context.getString(R.string.wizard_telematics_attention_dialog_bluetooth_before),
                            applicationName,
                            context.getString(R.string.wizard_telematics_attention_dialog_bluetooth_after)
                        ))

                        permissionsDialogWhileText10.visibility = View.GONE
                        permissionsDialogAdditional11.visibility = View.GONE
                        permissionsDialogAllowText10.setText(parse(context.getText(R.string.wizard_telematics_allow)))
                        permissionsDialogWhileText10.setText(parse(context.getText(R.string.wizard_telematics_only_this_time)))
                        permissionsDialogDenyText10.setText(parse(context.getText(R.string.wizard_telematics_deny)))

                        permissionsDialogAllowText10.setBackgroundResource(R.drawable.dialog_selected_background)
                    }
                    container.addView(root)
                    root
                }
                else -> throw RuntimeException("Unknown Page for position = $position")
            }
        }
    }

    /**
     * Turns annotation spans in a styled string resource into real styling: key font names a font
     * resource whose Typeface is applied through FontSpan, and key textSize names a dimen resource
     * applied as an absolute pixel size. Only SpannedString input is processed; a plain String,
     * such as getString returns, comes back unchanged. Spans are set on a SpannableString copy, so
     * the resource text itself is not modified, and annotations with other keys are ignored.
     */
    private fun parse(text: CharSequence): CharSequence {
        if (text !is SpannedString) return text
        SpannableString(text).run {
            // Each annotation's start and end are read from the source text and reused on the
            // copy, which holds the same characters, so the offsets match.
            for (annotation in text.getSpans(0, text.lastIndex, Annotation::class.java)) {
                if (annotation.key == "font") {
                    try {
                        // Any exception from the lookup or font load is caught and printed, so
                        // that range keeps its current font and the loop moves on to the next
                        // annotation.
                        val id = context.resources.getIdentifier(annotation.value, "font", context.packageName)
                        val font = ResourcesCompat.getFont(context, id)
                        this.setSpan(
                            FontSpan(font),
                            text.getSpanStart(annotation),
                            text.getSpanEnd(annotation),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (annotation.key == "textSize") {
                    try {
                        val id = context.resources.getIdentifier(annotation.value, "dimen", context.packageName)
                        // getDimension returns pixels for the resource. The value is truncated to
                        // Int and passed as pixels (dip = false).
                        val dimension = context.resources.getDimension(id)
                        // Example: a dimen that resolves to 42.75 px becomes a 42 px span. A
                        // failing dimen lookup is caught below like a failing font, leaving that
                        // range at its current size.
                        this.setSpan(
                            AbsoluteSizeSpan(dimension.toInt(), false),
                            text.getSpanStart(annotation),
                            text.getSpanEnd(annotation),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Returns the copy even when no annotation matched, so any SpannedString input comes
            // back as a SpannableString.
            return this
        }
    }

    /**
     * Applies a font during both measuring and drawing, so line widths match what is drawn. It
     * keeps the style already on the paint, so bold from another span over the same text is
     * preserved; a null font makes Typeface.create use the default family with that style.
     */
    open class FontSpan(private val font: Typeface?) : MetricAffectingSpan() {
        override fun updateMeasureState(textPaint: TextPaint) = update(textPaint)
        override fun updateDrawState(textPaint: TextPaint) = update(textPaint)

        private fun update(textPaint: TextPaint) {
            // A paint with no typeface yields style 0, the normal style.
            textPaint.typeface = Typeface.create(font, textPaint.typeface?.style ?: 0)
        }
    }

    /**
     * Builds the same text and bolding as getTextWithSpan, but sets the result directly on
     * textView instead of returning it.
     */
    private fun setTextWithSpan(
        textView: TextView,
        textBefore: String,
        spanText: String,
        textAfter: String
    ) {
        val text = "$textBefore $spanText $textAfter"
        val spannableStringBuilder = SpannableStringBuilder(text)
        val startSpan = text.indexOf(spanText)
        val endSpan = startSpan + spanText.length
        spannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        textView.text = spannableStringBuilder
    }

    /**
     * Joins the three parts with single spaces and bolds the first occurrence of spanText. For
     * example, before "Allow", span "Foo", after "to access this?" gives "Allow Foo to access
     * this?" with characters 6 up to 9 bold. If textBefore itself contains spanText, the bold
     * lands on that earlier copy, because indexOf returns the first match.
     */
    private fun getTextWithSpan(
        textBefore: String,
        spanText: String,
        textAfter: String
    ): SpannableStringBuilder {
        val text = "$textBefore $spanText $textAfter"
        val spannableStringBuilder = SpannableStringBuilder(text)
        val startSpan = text.indexOf(spanText)
        val endSpan = startSpan + spanText.length
        // SPAN_INCLUSIVE_INCLUSIVE means text later inserted at either edge of the name would also
        // be bold; callers set the returned builder on a TextView as it is.
        spannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return spannableStringBuilder
    }

    /**
     * Reports how much location access the adapter's context holds: true when both fine and coarse
     * are granted, false when exactly one is, null when neither is. Only the false case changes
     * the page, since instantiateItem compares the result with == false.
     */
    private fun checkFineLocation(): Boolean? {
        val fineLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        return when {
            fineLocationGranted && coarseLocationGranted -> {
                // both
                true
            }
            fineLocationGranted || coarseLocationGranted -> {
                // one
                false
            }
            else -> {
                // none
                null
            }
        }
    }
}
