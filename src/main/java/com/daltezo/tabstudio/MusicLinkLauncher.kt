/*
 * Opens music links by trying, in order, a non-browser app that is the default handler, then a
 * Custom Tab in the default Custom Tabs browser, then a plain browsable VIEW intent. Links are
 * launched only if MusicLinkPolicy accepts them. prepare binds to that browser's Custom Tabs
 * service, and the connected callback warms it up and stores a session that later Custom Tabs
 * launches use. release unbinds and clears that state, and resume binds again only if prepare has
 * been called before.
 */
package com.daltezo.tabstudio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

internal class MusicLinkLauncher(private val activity: Activity) {
    private var connection: CustomTabsServiceConnection? = null
    private var session: CustomTabsSession? = null
    private var browserPackage: String? = null
    /**
     * Set by prepare and never cleared, so resume binds again after a release.
     */
    private var requested = false

    fun prepare() {
        requested = true
        // A non-null connection means a bind is pending or active, so repeated calls do not bind
        // twice.
        if (connection != null || activity.isDestroyed) return
        // With a null package list this returns the default browser that supports Custom Tabs, or
        // null if there is none; null or an exception ends prepare without binding.
        val packageName = runCatching {
            CustomTabsClient.getPackageName(activity, null)
        }.getOrNull() ?: return
        browserPackage = packageName
        val candidate = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                // The identity check ignores callbacks from a connection that has since been
                // released or replaced.
                if (connection !== this || activity.isDestroyed) return
                // If warmup or newSession fails, session stays null, and Custom Tabs still open
                // without it.
                runCatching {
                    client.warmup(0L)
                    session = client.newSession(CustomTabsCallback())
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
            }

            override fun onBindingDied(name: ComponentName) {
                release()
            }

            override fun onNullBinding(name: ComponentName) {
                release()
            }
        }
        // This is assigned before binding so that the identity check in the connected callback
        // matches this candidate.
        connection = candidate
        val bound = runCatching {
            CustomTabsClient.bindCustomTabsService(activity, packageName, candidate)
        }.getOrDefault(false)
        // Clearing a failed bind lets a later prepare or resume try again.
        if (!bound) connection = null
    }

    fun resume() {
        if (requested) prepare()
    }

    fun release() {
        val current = connection
        // The fields are cleared before unbinding, so late callbacks from this connection fail the
        // identity check; errors from unbindService are ignored.
        connection = null
        session = null
        if (current != null) runCatching { activity.unbindService(current) }
    }

    /**
     * Returns true when some activity was started.
     */
    fun open(uri: Uri): Boolean {
        if (!MusicLinkPolicy.accepts(uri.toString()) || activity.isDestroyed) return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
        if (openInApp(intent)) return true

        // The session is created in a later callback, so this launch uses whatever session already
        // exists, possibly null.
        prepare()
        val customTabs = CustomTabsIntent.Builder(session)
            .setShowTitle(true)
            .setSendToExternalDefaultHandlerEnabled(true)
            .build()
        browserPackage?.let(customTabs.intent::setPackage)
        // If the Custom Tab launch throws, this falls back to the plain browsable intent.
        val appOpened = runCatching { customTabs.launchUrl(activity, uri) }.isSuccess
        return appOpened || launch(intent)
    }

    private fun openInApp(intent: Intent): Boolean {
        // On API 30 and later, these flags make startActivity throw unless a non-browser app is
        // the default handler, so launch returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return launch(Intent(intent).addFlags(
                Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER or Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
            ))
        }

        // Before API 30, only hand off to a resolved non-browser app other than this one.
        val appPackage = activity.packageManager
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
        // The package "android" is the system resolver, which is returned when no single default
        // is chosen.
        if (appPackage == null ||
            appPackage in browserPackages ||
            appPackage == "android" ||
            appPackage == activity.packageName
        ) return false
        return launch(Intent(intent).setPackage(appPackage))
    }

    /**
     * Any exception, such as ActivityNotFoundException, becomes false.
     */
    private fun launch(intent: Intent): Boolean {
        return runCatching {
            activity.startActivity(intent)
        }.isSuccess
    }

    /**
     * This is computed on the first pre-API-30 openInApp call, as the packages that resolve a
     * browsable https VIEW intent.
     */
    private val browserPackages: Set<String> by lazy {
        activity.packageManager
            .queryIntentActivities(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://tabgarage.invalid/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
                PackageManager.MATCH_DEFAULT_ONLY
            )
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }
}
