package id.roomx.panel

import android.app.admin.DeviceAdminReceiver

/**
 * Device-admin component used by [KioskController] for Device-Owner policy calls
 * (lock_task packages and user restrictions).
 */
class KioskAdminReceiver : DeviceAdminReceiver()
