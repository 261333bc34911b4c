// Stand-in for the module's companion app, which receives the status reports: a ContentProvider
// for content://io.github.example.adalkeyisolator.status that keeps the latest report of each
// package and logs it.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class StatusProviderStandIn : ContentProvider() {
    val reports = ConcurrentHashMap<String, Bundle>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "report" || arg == null || extras == null) return null
        reports[arg] = extras
        @Suppress("DEPRECATION")
        Log.i("StatusProvider", "report from $arg: " + extras.keySet().sorted().joinToString { "$it=${extras.get(it)}" })
        return null
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
