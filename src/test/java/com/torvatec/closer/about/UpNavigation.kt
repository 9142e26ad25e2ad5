package com.torvatec.closer.about

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Robolectric has no system side for Up navigation: this stands in for the activity client
 * controller, answers shouldUpRecreateTask and records navigateUpTo, then checks that Up from
 * [activity] reaches [parent] both in its own task (CLEAR_TOP) and through a new back stack.
 */
fun assertUpGoesTo(activity: Activity, parent: Class<*>) {
    var recreate = false
    val navigatedUp = mutableListOf<Intent>()
    val itf = Class.forName("android.app.IActivityClientController")
    val controller = Proxy.newProxyInstance(itf.classLoader, arrayOf(itf)) { _, m, args ->
        when {
            m.name == "navigateUpTo" -> navigatedUp.add(args[1] as Intent)
            m.name == "shouldUpRecreateTask" -> recreate
            m.returnType == Boolean::class.javaPrimitiveType -> false
            m.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    }
    val singleton = Class.forName("android.app.ActivityClient").getDeclaredField("INTERFACE_SINGLETON")
        .apply { isAccessible = true }.get(null)
    val known = singleton.javaClass.getDeclaredField("mKnownInstance").apply { isAccessible = true }
    known.set(singleton, controller)
    try {
        shadowOf(activity).clickMenuItem(android.R.id.home)
        val up = navigatedUp.single()
        assertEquals(parent.name, up.component!!.className)
        assertTrue(up.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        recreate = true
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(parent.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, navigatedUp.size)
    } finally {
        known.set(singleton, null)
    }
}
