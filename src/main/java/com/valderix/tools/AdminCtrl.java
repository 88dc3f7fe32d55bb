package com.valderix.tools;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that Start.requestDeviceAdmin asks for (REMOVEUNINSTALL), so the app
 * cannot be uninstalled while it is active.
 */
public class AdminCtrl extends DeviceAdminReceiver {
}
