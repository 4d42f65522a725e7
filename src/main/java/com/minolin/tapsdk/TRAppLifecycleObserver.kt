/*
 * Listens to activity lifecycle, lifecycle-owner and memory callbacks, logs each one under a
 * single tag, and forwards a few of them to the orchestrator held by MinoLin. Activity creation
 * calls sendSdkSecret. Resume runs appDidBecomeActive() as JavaScript, pause runs
 * appDidEnterBackground(), and critical memory trim runs outOfMemoryWarning(). Each forward uses a
 * safe call, so an event that arrives while the orchestrator is null is only logged.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.utils.LogUtils

internal class TRAppLifecycleObserver : ComponentCallbacks2, DefaultLifecycleObserver,
    Application.ActivityLifecycleCallbacks {
    private val TAG = "TRLog_LCO"

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        LogUtils.internal(TAG, "onActivityCreated: ${activity.javaClass.simpleName}")
        // This runs on every activity creation, including recreation after a configuration change,
        // so sendSdkSecret can be called many times in one run.
        MinoLin.orchestrator?.sendSdkSecret()
    }

    override fun onActivityDestroyed(activity: Activity) {
        LogUtils.internal(TAG, "onActivityDestroyed: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPaused(activity: Activity) {
        LogUtils.internal(TAG, "onActivityPaused: ${activity.javaClass.simpleName}")
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtils.internal(TAG, "onActivityResumed: ${activity.javaClass.simpleName}")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        LogUtils.internal(TAG, "onActivitySaveInstanceState: ${activity.javaClass.simpleName}")
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.internal(TAG, "onActivityStarted: ${activity.javaClass.simpleName}")
    }

    override fun onActivityStopped(activity: Activity) {
        LogUtils.internal(TAG, "onActivityStopped: ${activity.javaClass.simpleName}")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

    }

    override fun onLowMemory() {

    }

    override fun onTrimMemory(level: Int) {
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded; every other trim level is ignored
        // without logging.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            LogUtils.internal(TAG, "Critical Memory Pressure")
            MinoLin.orchestrator?.evaluateJavascript("outOfMemoryWarning()")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onStop")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onDestroy")
    }

    override fun onResume(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onResume")
        MinoLin.orchestrator?.evaluateJavascript("appDidBecomeActive()")
    }


    /**
     * This pairs with onResume: the JavaScript side gets appDidEnterBackground() here and
     * appDidBecomeActive() on the next resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onPause")
        MinoLin.orchestrator?.evaluateJavascript("appDidEnterBackground()")
    }

}
