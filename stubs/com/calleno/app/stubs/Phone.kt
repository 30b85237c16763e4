/*
 * The phone's part under Robolectric, the host that stands in for a device: it starts the stand-in
 * backend, points the app at it with the calleno.api.url setting, and initialises WorkManager,
 * which a device's androidx.startup provider would do. A device also starts each run in a new
 * process: Robolectric makes a new Application for each test but keeps androidx's static view-model
 * factory, which would hand the view model the Application of the test before, so it is dropped.
 */
package com.calleno.app.stubs

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper

fun startPhone(): StandInBackend {
    val backend = StandInBackend()
    System.setProperty("calleno.api.url", backend.url)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    return backend
}
