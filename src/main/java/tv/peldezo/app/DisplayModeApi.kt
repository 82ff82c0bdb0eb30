package tv.peldezo.app

import android.annotation.TargetApi
import android.os.Build
import android.view.WindowManager

/**
 * Sets the preferred display mode id on the given window attributes.
 * Requires API 23; the caller in MainActivity guards the API level.
 */
internal object DisplayModeApi {
    @TargetApi(Build.VERSION_CODES.M)
    fun setPreferredDisplayModeId(attrs: WindowManager.LayoutParams, modeId: Int) {
        attrs.preferredDisplayModeId = modeId
    }
}
