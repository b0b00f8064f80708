/*
 * Reports whether a given service class appears in the list of services that ActivityManager
 * reports as running.
 */
package com.example.smart_pos_till.utils

import android.app.ActivityManager
import android.content.Context

class ServiceUtil {

    companion object {
        fun isMyServiceRunning(context:Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Integer.MAX_VALUE puts no cap on the list length, and each entry is matched by its
            // fully qualified class name, so a same-named class in another package does not match.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }


}
