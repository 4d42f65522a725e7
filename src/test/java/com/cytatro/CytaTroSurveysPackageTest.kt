/*
 * Checks what React Native gets from CytaTroSurveysPackage: exactly one module per
 * createNativeModules call, a fresh instance each time, named as JavaScript finds it and bound to
 * the exact context passed in, and no view managers.
 */
package com.cytatro

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CytaTroSurveysPackageTest {

    @Test
    fun eachCallGivesANewModuleBoundToTheGivenContextAndNoViewManagers() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val surveysPackage = CytaTroSurveysPackage()

        // single() fails the test unless exactly one module is returned.
        val first = surveysPackage.createNativeModules(context).single() as CytaTroSurveysModule
        val second = surveysPackage.createNativeModules(context).single()

        assertEquals("CytaTroSurveys", first.name)
        // the getter is protected
        val boundContext = ReactContextBaseJavaModule::class.java.getDeclaredMethod("getReactApplicationContext")
            .apply { isAccessible = true }.invoke(first)
        // assertSame checks identity, so an equal but different context would fail.
        assertSame(context, boundContext)
        assertNotSame(first, second)
        assertTrue(surveysPackage.createViewManagers(context).isEmpty())
    }
}
