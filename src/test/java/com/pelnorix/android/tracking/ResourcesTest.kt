package com.pelnorix.android.tracking

import android.view.LayoutInflater
import android.view.View
import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.pelnorix.android.tracking.databinding.LayoutTelematicsDialogBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bindingInflatesThePinnedLayoutAndReadsPinnedValues() {
        val binding = LayoutTelematicsDialogBinding.inflate(LayoutInflater.from(context))

        assertEquals(R.id.telematicsDialogItem, binding.root.id)
        assertEquals(View.GONE, binding.telematicsDialogButtonBluetooth.visibility)
        assertEquals(context.getString(R.string.dialog_telematics_location), binding.telematicsDialogButtonLocation.text.toString())
        assertEquals("Step 2 of 5", context.getString(R.string.wizard_telematics_step, "2", "5"))
        assertEquals(0xFF1976D2.toInt(), context.getColor(R.color.actionBlue))
        assertNotNull(context.getDrawable(R.drawable.ic_tracking_sdk_notification))
    }
}
