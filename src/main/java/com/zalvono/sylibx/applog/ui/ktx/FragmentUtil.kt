/*
 * Helpers for passing fragment arguments and running fragment transactions. A `FragmentArguments`
 * object is stored in a `Bundle` under the single key "arguments" and read back with a typed
 * lookup. The `AppCompatActivity` helpers add, replace or stack fragments in a container, each
 * through its own transaction. The nullable `Activity` overloads forward to them only when the
 * receiver is an `AppCompatActivity`.
 */
package com.zalvono.sylibx.applog.ui.ktx

import android.app.Activity
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zalvono.sylibx.applog.ui.interfaces.FragmentArguments
import java.io.Serializable

/**
 * The receiver must also be `Serializable`, or the cast throws. A bundle that is passed in is
 * reused, so its other entries stay.
 */
fun FragmentArguments.toBundle(bundle: Bundle? = null): Bundle {
    val bundle = bundle ?: Bundle()
    bundle.putSerializable("arguments", this as Serializable)
    return bundle
}

/**
 * Returns null when the fragment has no arguments or nothing is stored under "arguments".
 */
inline fun <reified T : FragmentArguments> Fragment.getArgument(): T? {
    return arguments?.getSerializable("arguments") as T?
}

inline fun <reified T : FragmentArguments> Bundle?.getArgument(): T? {
    return this?.getSerializable("arguments") as T?
}

/**
 * With `withBackStack`, the back-stack entry has no name. `commitAllowingStateLoss` lets the
 * commit run after the activity state is saved, where `commit` would throw
 * `IllegalStateException`.
 */
fun AppCompatActivity.addFragment(fragment: Fragment, @IdRes containerId: Int, tag: String? = null, withBackStack: Boolean = true, allowStateLose: Boolean = false) {
    val transaction = supportFragmentManager.beginTransaction()
    transaction.add(containerId, fragment, tag)
    if (withBackStack) {
        transaction.addToBackStack(null)
    }
    if (allowStateLose) {
        transaction.commitAllowingStateLoss()
    } else {
        transaction.commit()
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes containerId: Int, withBackStack: Boolean = true, allowStateLose: Boolean = false) {
    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(containerId, fragment)
    if (withBackStack) {
        transaction.addToBackStack(null)
    }
    if (allowStateLose) {
        transaction.commitAllowingStateLoss()
    } else {
        transaction.commit()
    }
}

/**
 * The first fragment is added without a back-stack entry. Each later one replaces the one before
 * and pushes an entry named by its class. For A, B, C, back goes from C to B to A.
 */
fun AppCompatActivity.stackFragments(@IdRes containerId: Int, vararg fragments: Fragment) {
    if (fragments.isEmpty()) {
        throw IllegalArgumentException("At least one fragment is required")
    }
    supportFragmentManager.beginTransaction()
        .add(containerId, fragments[0])
        .commit()
    for (i in 1 until fragments.size) {
        supportFragmentManager.beginTransaction()
            .replace(containerId, fragments[i])
            .addToBackStack(fragments[i].javaClass.simpleName)
            .commit()
    }
}

/**
 * Returns false and does nothing when the receiver is null or not an `AppCompatActivity`.
 */
fun Activity?.addFragment(fragment: Fragment, @IdRes containerId: Int, tag: String? = null, withBackStack: Boolean = true, allowStateLose: Boolean = false): Boolean {
    val compatActivity = this as? AppCompatActivity
    return if (compatActivity != null) {
        compatActivity.addFragment(fragment, containerId, tag, withBackStack, allowStateLose)
        true
    } else {
        false
    }
}

fun Activity?.replaceFragment(fragment: Fragment, @IdRes containerId: Int, withBackStack: Boolean = true, allowStateLose: Boolean = false): Boolean {
    val compatActivity = this as? AppCompatActivity
    return if (compatActivity != null) {
        compatActivity.replaceFragment(fragment, containerId, withBackStack, allowStateLose)
        true
    } else {
        false
    }
}
