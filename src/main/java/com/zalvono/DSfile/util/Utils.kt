/*
 * Gathers static helpers used across the app: file-type checks by extension, temp and local folder
 * handling, the logout flow, several alert dialogs (power restriction, opening over HTTP,
 * permanently denied permissions), permission-result dispatch, unique file-name generation,
 * thumbnail loading, and small network and JSON helpers. Most methods are stateless and read their
 * inputs from PreferenceHelper, AbsConnectionManager or App.getContext(). The one piece of shared
 * mutable state is the USB folder map: setUsbList replaces it, isUsbFolder and getUsbId read it,
 * and logout resets it to null. The temp folder is created on demand by each access and deleted
 * during logout, so it is recreated on the next use.
 */
package com.zalvono.DSfile.util

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.LoginData
import com.zalvono.DSfile.R
import com.zalvono.DSfile.TransferCanceler
import com.zalvono.DSfile.activities.EmptyGuardActivity
import com.zalvono.DSfile.activities.SettingActivity
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.databinding.DialogViewHttpsBinding
import com.zalvono.DSfile.item.local.PinFileItem
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.models.PinFileModel
import com.zalvono.DSfile.photobackup.PBConfig
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.DSfile.util.data.Thumbnail
import com.zalvono.DSfile.vos.BaseVo
import com.zalvono.lib.util.MimeTypeMap
import com.zalvono.sylib.ui3.util.FileInfoHelper
import com.zalvono.sylib.util.FileUtils
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.synofile.GrantResult
import com.zalvono.sylibx.synofile.PermissionUtils
import com.zalvono.sylibx.synofile.SAFUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLDecoder
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

import okhttp3.Response

object Utils {
    @JvmStatic
    fun isSupportUDC(context: Context): Boolean {
        // The result is true only when Play services report SUCCESS and isChinaBuild is false;
        // because isChinaBuild returns false, the result rests on Play services alone.
        val isGoogleSupport = GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        return !isChinaBuild() && isGoogleSupport
    }

    @JvmStatic
    fun checkGDPRAgree(context: Context, info: AgreementInfo) {
        // The current state is read before it is overwritten, so the alert appears only on a
        // change from enabled to disabled. Enabled-to-enabled, disabled-to-disabled and
        // disabled-to-enabled show nothing.
        val shouldEnableUDC = info.isAgreeUdc
        val currentEnable = UDCHelper.isEnabled()

        UDCHelper.setEnabled(shouldEnableUDC)
        if (!shouldEnableUDC && currentEnable) {
            UDCHelper.showDisableAlertDialog(context)
        }
    }

    @JvmStatic
    fun isChinaBuild() = false
    @JvmStatic
    fun checkPowerSetting(context: Context): Boolean {
        // Returns true when the system restricts this app's background work; a missing
        // ActivityManager gives false.
        return ContextCompat.getSystemService(context, ActivityManager::class.java)
            ?.isBackgroundRestricted == true
    }

    @JvmStatic
    fun showPowerSettingHint(context: Context, action: Runnable?) {
        // The hint is worth showing only when photo backup is active or the caller has a follow-up
        // action. If the app is not restricted, or nothing needs to start, the action runs at once
        // without a dialog.
        val needStart = PBConfig.backupActivated || action != null
        if (!checkPowerSetting(context) || !needStart) {
            action?.run()
            return
        }

        ObjectProvider.providerAlertDialogBuilder(context)
            .setMessage(R.string.message_power_setting)
            .setPositiveButton(R.string.str_ok, null)
            .setNeutralButton(R.string.settings) { _, _ ->
                val uri = Uri.fromParts("package", context.packageName, null)
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                context.startActivity(intent)
            }.setOnDismissListener {
                // The action runs on dismiss, so it runs after OK and after Settings alike; it is
                // not run before the user closes the dialog.
                action?.run()
            }.show()
    }

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        // A missing manager, no active network or no capabilities all give false. Only Wi-Fi or
        // cellular transport counts, so a network that offers only another transport, such as
        // Ethernet, reports false.
        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            ?: return false

        val network = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    @Throws(FileNotFoundException::class)
    private fun getPrivateTempFolder(): File {
        // Throws when filesDir is null. Otherwise the "temp" child is created if it is absent, on
        // every call, so callers never need to create it themselves.
        val path = App.getContext().filesDir
             ?: throw FileNotFoundException()
        return ObjectProvider.provideFile(path, "temp").apply {
            if (!exists()) {
                FileUtils.mkdir(App.getContext(), this)
            }
        }
    }

    @JvmStatic
    @get:Throws(FileNotFoundException::class)
    val privateTempPath: String
        get() = getPrivateTempFolder().path

    @JvmStatic
    fun createLocalFolder(dirPath: String?) {
        // A null path is ignored, and an existing folder is left untouched.
        if (dirPath == null) return
        ObjectProvider.provideFile(dirPath).let {
            if (!it.exists()) {
                FileUtils.mkdir(App.getContext(), it)
            }
        }
    }

    @JvmStatic
    fun cleanTempFiles() {
        try {
            // Deletes the temp folder itself as well as its contents; the next
            // getPrivateTempFolder call recreates it. The Boolean result of deleteRecursively is
            // discarded, and the catch only covers a null filesDir.
            getPrivateTempFolder().deleteRecursively()
        } catch (e: FileNotFoundException) {
            // ignored
        }
    }

    @JvmStatic
    fun showLogout(activity: Activity) {
        // Logout happens only when the user presses Yes; No simply dismisses the dialog.
        ObjectProvider.providerAlertDialogBuilder(activity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.check_to_logout)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                doLogout(activity)
            }.setNegativeButton(android.R.string.no, null).show()
    }

    private fun doLogout(activity: Activity) {
        // All local state is cleared before the next activity starts, so EmptyGuardActivity opens
        // with the login info, USB map, pinned files and temp files already gone.
        clearData()
        PreferenceHelper.clearOverHttp()
        PreferenceHelper.clearHeicConvert()

        val intent = Intent(activity, EmptyGuardActivity::class.java).apply {
            // CLEAR_TOP removes any activities above an existing EmptyGuardActivity in the task,
            // and finish() then closes the calling activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("is_logout", true)
        }
        activity.startActivity(intent)
        activity.finish()
    }

    private fun clearData() {
        AbsConnectionManager.getInstance().logoutAndClearData()
        Common.clearLoginInfo()
        // A null map makes isUsbFolder return false and getUsbId return null for every name until
        // a new map is set.
        setUsbList(null)
        PinFileModel.instance.clearModel()
        cleanTempFiles()
    }

    /**
     * Maps a folder name (the key tested by isUsbFolder) to the value returned by getUsbId. It
     * starts empty, can be replaced wholesale, and can be null.
     */
    private var usbList: MutableMap<String?, String?>? = HashMap()
    @JvmStatic
    fun setUsbList(usbs: MutableMap<String?, String?>?) {
        usbList = usbs
    }

    @JvmStatic
    fun isUsbFolder(name: String?): Boolean {
        // A null map gives false. Because keys are nullable, a null name matches only if the map
        // holds a null key.
        return usbList?.containsKey(name) ?: false
    }

    @JvmStatic
    fun getUsbId(key: String): String? {
        return usbList?.get(key)
    }

    @JvmStatic
    fun isSpecialContent(path: String?): Boolean {
        // A null path is never special; otherwise the path is special when it has a picture or
        // HTML extension.
        return path != null && (isPicture(path) || isHtmlFile(path))
    }

    private fun checkExt(targetExt: Array<String>, path: String): Boolean {
        // The comparison ignores case, so if getExt yields "JPG" it matches "jpg" in the list.
        val extension = FileUtil.getExt(path)
        return targetExt.any { it.equals(extension, true) }
    }

    @JvmStatic
    fun isPicture(path: String): Boolean {
        // Remote list covering common formats plus many camera raw extensions; isPictureLocal uses
        // a shorter list, so "tif" or "x3f" count here but not for local files.
        val pic = arrayOf(
            "jpg", "jpeg", "jpe", "bmp", "png", "tif", "tiff", "gif",
            "arw", "srf", "sr2",
            "dcr", "k25", "kdc", "cr2",
            "crw", "nef", "mrw", "ptx",
            "pef", "raf", "3fr", "erf",
            "mef", "mos", "orf", "rw2",
            "dng", "x3f", "raw", "heic", "heif"
        )
        return checkExt(pic, path)
    }

    @JvmStatic
    fun isPictureLocal(path: String): Boolean {
        val pic = arrayOf(
            "jpg", "jpeg", "jpe", "bmp", "png", "gif",
            "arw", "cr2", "nef", "pef", "raf", "orf", "rw2", "dng", "raw", "heic", "heif"
        )
        return checkExt(pic, path)
    }

    @JvmStatic
    fun isHtmlFile(path: String): Boolean {
        val html = arrayOf("html", "htm")
        return checkExt(html, path)
    }

    @JvmStatic
    fun isVideo(path: String): Boolean {
        // The decision uses the extension only; the file content is never examined.
        val video = arrayOf(
            "3gp", "3g2", "asf", "dat", "divx",
            "dvr-ms", "m2t", "m2ts", "m4v", "mkv",
            "mp4", "mts", "mov", "qt", "tp",
            "trp", "ts", "vob", "wmv", "xvid",
            "ac3", "amr", "rm", "rmvb", "ifo",
            "mpeg", "mpg", "mpe", "m1v", "m2v",
            "mpeg1", "mpeg2", "mpeg4", "ogv",
            "webm", "flv", "avi", "swf", "f4v"
        )
        return checkExt(video, path)
    }

    @JvmStatic
    fun isAudio(isStreaming: Boolean, path: String): Boolean {
        val extension = FileUtil.getExt(path)
        // A WAV file is treated as audio only for streaming. When isStreaming is false the method
        // returns false at once, so "song.wav" gives true or false purely by the flag.
        if (extension.equals("wav", true)) {
            return isStreaming
        }
        val audio = arrayOf("mp3", "m4a", "m4b", "flac", "ogg")
        return checkExt(audio, path)
    }

    @JvmStatic
    fun isCompressedFile(path: String): Boolean {
        val compressed = arrayOf("zip", "gz", "tar", "tgz", "tbz", "bz2", "rar", "7z", "iso")
        return checkExt(compressed, path)
    }

    @JvmStatic
    fun isStreamingVideo(filename: String): Boolean {
        // An unknown MIME type returns false before the extension fallback is reached. Any MIME
        // type containing "audio" or "video" returns true.
        val mime = MimeTypeMap.getSingleton(App.getContext()).getMIMETypeByFileName(filename)
            ?: return false
        if (mime.contains("audio") || mime.contains("video")) {
            return true
        }

        // The extension check catches rm and rmvb files whose MIME type does not contain "audio"
        // or "video".
        val streaming = arrayOf("rmvb", "rm")
        return checkExt(streaming, filename)
    }

    @JvmStatic
    fun isLocalFolder(path: String): Boolean {
        val localPath = PreferenceHelper.localPath
        // Plain string equality, so "/a/b" and "/a/b/" are different folders.
        return path == localPath
    }

    @JvmStatic
    fun setLocalFolder(path: String) {
        PreferenceHelper.localPath = path
    }

    @JvmStatic
    fun getLastFolder(): String {
        // Falls back in order: the stored folder if it exists and is readable, then the external
        // storage root if an SD card is present and readable, then "/".
        val folder = PreferenceHelper.lastFolder
        with(ObjectProvider.provideFile(folder)) {
            if (this.exists() && this.canRead()) {
                return folder
            }
        }
        if (FileUtil.hasSDCard()) {
            val sdcard = Environment.getExternalStorageDirectory().path
            with(ObjectProvider.provideFile(sdcard)) {
                if (this.exists() && this.canRead()) {
                    return sdcard
                }
            }
        }
        return "/"
    }

    @JvmStatic
    fun setLastFolder(path: String?) {
        // Null or empty paths are ignored, so the previously stored folder stays.
        if (path.isNullOrEmpty()) return
        PreferenceHelper.lastFolder = path
    }

    @JvmStatic
    fun getColor(resId: Int): Int {
        return ContextCompat.getColor(App.getContext(), resId)
    }

    @JvmStatic
    @JvmOverloads
    fun viewIntentWithHttpsWarning(
        context: Context,
        intent: Intent,
        afterOpen: () -> Unit = {}
    ) {
        val conn = AbsConnectionManager.getInstance()
        // The warning applies only when the connection asks for it and the user has not allowed
        // over-HTTP access. A legal certificate or an earlier "don't show" choice also skips it;
        // in every skip case the intent starts at once and afterOpen runs.
        val httpsWarning = conn.showOpenOverHttp() && !PreferenceHelper.overHttpEnable
        val legalCert = CertificateStorageManager.isLegalCertificate()
        val noShow = PreferenceHelper.viewHttpsNoShow
        if (!httpsWarning || legalCert || noShow) {
            context.startActivity(intent)
            afterOpen()
            return
        }

        val binding = DialogViewHttpsBinding.inflate(LayoutInflater.from(context))

        // All three buttons persist the checkbox. Only Open starts the intent and runs afterOpen;
        // Settings opens SettingActivity instead of the target, and Cancel opens nothing.
        val dialog = ObjectProvider.providerAlertDialogBuilder(context)
            .setPositiveButton(R.string.view_https_open) { _, _ ->
                storeNoShow(binding.checkNoShow.isChecked)
                context.startActivity(intent)
                afterOpen()
            }.setNegativeButton(android.R.string.cancel) { _, _ ->
                storeNoShow(binding.checkNoShow.isChecked)
            }.setNeutralButton(R.string.view_https_setting) { _, _ ->
                storeNoShow(binding.checkNoShow.isChecked)
                val settingIntent = Intent(context, SettingActivity::class.java)
                context.startActivity(settingIntent)
            }.setTitle(R.string.view_https_title)
            .setView(binding.root)
            .create()

        binding.viewHttpHint.apply {
            val content = R.string.view_https_content
            val link = R.string.view_https_learn_more
            val url = "https://kb.example/tutorial/enable-https-and-create-certificate-request"
            text = generateHint(context, link, content, url)
            // LinkMovementMethod is required for the ClickableSpan in the hint to receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        dialog.show()
    }

    @JvmStatic
    fun generateHint(
        context: Context,
        link: Int,
        content: Int,
        url: String
    ): SpannableStringBuilder {
        val linkString = context.getString(link)
        // The link text is inserted into the content string, then searched for, so the span lands
        // exactly on it. Example: link "Learn more" (10 chars) found at index 20 spans 20 to 30.
        val contentString = context.getReplacedString(content, linkString)
        val linkStart = contentString.indexOf(linkString)
        val linkEnd = linkStart + linkString.length

        val spannable = SpannableStringBuilder(contentString)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val learnMore = Intent(Intent.ACTION_VIEW, url.toUri())
                context.startActivity(learnMore)
            }
        }
        // INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins the link, and text
        // inserted at its end does not.
        spannable.setSpan(clickableSpan, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun storeNoShow(checked: Boolean) {
        // Only a checked box is stored; an unchecked box never clears an earlier opt-out.
        if (checked) {
            PreferenceHelper.viewHttpsNoShow = true
        }
    }

    @JvmStatic
    fun getVersionName(): String {
        val context = App.getContext()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        var suffix: String = context.getString(R.string.str_version_suffix)
        if (suffix.isNotEmpty()) suffix = "-$suffix"
        // Builds versionName, the version code zero-padded to at least three digits, and an
        // optional suffix. Example: "2.1.0", 45 and "beta" give "2.1.0-045-beta"; an empty suffix
        // gives "2.1.0-045".
        return String.format(Locale.US, "%s-%03d%s", info.versionName, info.longVersionCode, suffix)
    }

    /* only consider the gesture rect on the top left corner */
    @JvmStatic
    fun getGestureRect(context: Context): Rect {
        // The 200 dp side is converted to pixels. At density 2.0 with a 48 px status bar, the
        // result is Rect(0, 48, 400, 448), a square just below the status bar at the left edge.
        val width = 200
        val range = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width.toFloat(),
            context.resources.displayMetrics
        )
        val top = getStatusBarHeight(context)
        return Rect(0, top, range.toInt(), top + range.toInt())
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        // Looks up the platform dimen by name and falls back to 0 when the resource id is not
        // found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity) {
        val imm = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
        // toggleSoftInput toggles, so a keyboard that is already visible may be hidden by this
        // call.
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity, v: View) {
        val imm = ContextCompat.getSystemService(activity, InputMethodManager::class.java)
        // Uses v's window token, so v must be attached to a window for the hide to apply.
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    @JvmStatic
    fun escapePath(path: String): String {
        // Backslashes are escaped before commas. Otherwise the backslash added in front of a comma
        // would be doubled. Example: a,b\c becomes a\,b\\c.
        return path.replace("\\", "\\\\").replace(",", "\\,")
    }

    @JvmStatic
    fun getNameFromURL(path: String): String {
        // Drops everything from "?" onward, then URL-decodes as UTF-8. Example: last segment
        // "My%20File.txt?x=1" becomes "My File.txt"; URLDecoder also turns "+" into a space.
        return URLDecoder.decode(FileUtil.getLastName(path).substringBefore("?"), "UTF-8")
    }

    @JvmStatic
    fun convertItemListToHashSet(list: List<ResourceItem>): Set<String> {
        // Titles that repeat collapse into one entry.
        val set = HashSet<String>()
        for (item in list) {
            set.add(item.title)
        }
        return set
    }

    private fun getIndexedFileName(name: String, fileIndex: Int): String {
        // Only a dot after the first character counts as an extension. "a.tar.gz" with index 1
        // gives "a.tar-1.gz", and ".bashrc" gives ".bashrc-1".
        val extensionIndex = name.lastIndexOf(".")
        var fileName = if (extensionIndex > 0) name.substring(0, extensionIndex) else name
        val extension = if (extensionIndex > 0) name.substring(extensionIndex) else ""
        fileName = "$fileName-$fileIndex$extension"
        return fileName
    }

    @JvmStatic
    fun findUsableFilePathInSet(name: String, set: Set<String>): String {
        // Each candidate is built from the original name, not the last candidate. Example: with
        // {"a.txt", "a-1.txt"} taken, the result is "a-2.txt".
        var i = 1
        var fileName: String = name
        while (set.contains(fileName)) {
            fileName = getIndexedFileName(name, i++)
        }
        return fileName
    }

    @JvmStatic
    fun findUsableFilePath(path: String): String {
        // A path with no parent is returned unchanged without checking the disk. Otherwise
        // candidates are probed on disk until one is free, and the absolute path is returned even
        // when the first candidate was already free.
        var file = ObjectProvider.provideFile(path)
        val parent = file.parent
        if (parent == null) {
            return path
        }
        var fileIndex = 1

        val name = file.name
        while (file.exists()) {
            val fileName = getIndexedFileName(name, fileIndex++)
            file = File(parent, fileName)
        }
        return file.absolutePath
    }

    @JvmStatic
    fun isConnectedSameServer(item: PinFileItem): Boolean {
        val conInfo = AbsConnectionManager.getInstance()
        // Requires a logged-in connection and an exact string match between the item's server and
        // the address the user typed.
        return conInfo.isLogin && item.server == conInfo.userInputAddress
    }

    @JvmStatic
    fun isSupportHomeShortCut(): Boolean {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(App.getContext())
    }

    @JvmStatic
    fun handlePermissionResult(
        activity: Activity?,
        resultCode: Int,
        grantedAction: (() -> Unit)? = null,
        deniedAction: (() -> Unit)? = null
    ) {
        // Granted runs grantedAction. Never-ask shows the settings hint and runs neither action.
        // Anything else runs deniedAction.
        when {
            GrantResult.isGranted(resultCode) -> grantedAction?.invoke()
            GrantResult.isNeverAsk(resultCode) -> showNeverAskHint(activity)
            else -> deniedAction?.invoke()
        }
    }

    /**
     * Same dispatch as the lambda overload, taking Runnable so Java callers can pass plain objects
     * and omit trailing arguments.
     */
    @JvmStatic
    @JvmOverloads
    fun handlePermissionResult(
        activity: Activity?,
        resultCode: Int,
        grantedAction: Runnable? = null,
        deniedAction: Runnable? = null
    ) {
        when {
            GrantResult.isGranted(resultCode) -> grantedAction?.run()
            GrantResult.isNeverAsk(resultCode) -> showNeverAskHint(activity)
            else -> deniedAction?.run()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showNeverAskHint(activity: Activity?, @StringRes messageRes: Int = R.string.msg_permission_request) {
        // No dialog is shown for a missing, finishing or destroyed activity; the state is checked
        // again in the click handler because the activity can end while the dialog is open.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }

        ObjectProvider.providerAlertDialogBuilder(activity)
            .setMessage(messageRes)
            .setPositiveButton(R.string.settings) { _, _ ->
                if (activity.isFinishing || activity.isDestroyed) {
                    return@setPositiveButton
                }

                // Opens this app's details page in settings, in a new task.
                val intent = Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                    "package:${activity.packageName}".toUri()
                )
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }.setNegativeButton(R.string.cancel, null)
            .show()
    }

    @JvmStatic
    fun checkExcludeInvalidPattern(seq: String): String {
        val context = App.getContext()
        // Returns a localized error message, or an empty string when the name is acceptable, so
        // callers test for emptiness.
        if (seq.isEmpty()) {
            return context.getString(R.string.error_empty_name)
        }

        val lowercaseSeq = seq.lowercase()
        if (lowercaseSeq.startsWith("._")) {
            return context.getString(R.string.error_reserved_name)
        }

        // Matched against the lowercased name, so it rejects any of \ / " : * ? > < | CR LF
        // anywhere, exactly "." or "..", and "@eadir" in any case. Example: "a:b" and "@EaDir"
        // both return symbol_warn.
        val pattern = """(.*[\\/":*?><|\r\n].*)|(^\.{1,2}$)|(^@eadir$)""".toRegex()
        if (lowercaseSeq.matches(pattern)) {
            return context.getString(R.string.symbol_warn)
        }

        return ""
    }

    @JvmStatic
    @JvmOverloads
    fun checkPermission(activity: Activity, path: String = SAFUtils.getExternalStorageRoot(), code: Int = Common.REQUEST_STORAGE_PERMISSION): Boolean {
        // Defaults to the external storage root and the standard storage request code; only the
        // immediate isGranted result is returned.
        return PermissionUtils.checkPermission(activity, code, path, false).isGranted
    }

    @JvmStatic
    @JvmOverloads
    fun checkPermission(fragment: Fragment, path: String = SAFUtils.getExternalStorageRoot(), code: Int = Common.REQUEST_STORAGE_PERMISSION): Boolean {
        return PermissionUtils.checkPermission(fragment, code, path, false).isGranted
    }

    @JvmStatic
    fun createNotificationChannelIfAbsent(context: Context) {
        // An existing channel is left as is, so a later change to the app name or importance does
        // not reach devices that already have it.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val appName = context.getString(R.string.app_name)
        val channel = NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)
    }

    @JvmStatic
    fun validateFileName(name: String): String {
        // Repairs a name instead of rejecting it: "@eaDir" becomes "_eaDir", "." and ".." become
        // "_", and otherwise ":" and "/" become "-". Other characters that
        // checkExcludeInvalidPattern flags, such as "*", are kept.
        return when {
            name.equals("@eadir", true) -> name.replace("@", "_")
            name == "." || name == ".." -> "_"
            else -> name.replace("[:/]".toRegex(), "-")
        }
    }

    @JvmStatic
    fun getIconResIdByFileName(name: String): Int {
        return FileInfoHelper.getInstance().getIconResIdByFileName(name)
    }

    @JvmStatic
    @JvmOverloads
    fun loadThumbnailOrIcon(context: Context, item: ResourceItem, icon: SimpleDraweeView, isForPhotoBackup: Boolean = false) {
        // The photo-backup connection is used when requested. Thumbnails are fetched for pictures,
        // and for videos only when the connection has a web API; other items draw their static
        // icon through FrescoUtil.
        val conn: AbsConnectionManager = if (isForPhotoBackup) AbsConnectionManager.getPBInstance() as AbsConnectionManager else AbsConnectionManager.getInstance()
        val href = item.href
        if (isPicture(href) || (conn.isHaveWebApi && isVideo(href))) {
            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(ObjectKey(item.lastModifiedDate.toString()))
                .placeholder(item.iconId)
                .error(item.iconId)
                .dontAnimate()
            val uri = conn.getThumbUrl(item.id, Thumbnail.THUMB_SMALL)
            Glide.with(context).load(uri).apply(options).into(icon)
        } else {
            FrescoUtil(icon).source(item.iconId).draw()
        }
    }

    @JvmStatic
    fun cancelAllMediaChangeJobs(context: Context) {
        // Only pending jobs whose service class name matches this exact string are cancelled; the
        // comparison is by name, so that class need not be loadable here.
        val jobScheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val allPendingJobs = jobScheduler.allPendingJobs
        for (job in allPendingJobs) {
            if (job.service.className == "com.zalvono.syphotobackup.trigger.MediaChangeJobService") {
                jobScheduler.cancel(job.id)
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun queryDownloadWriteToFile(
        dstFilename: String,
        queryDownloadSupplier: () -> Response?,
        transferCanceler: TransferCanceler
    ) {
        // The download runs on a new thread and this method returns immediately, so exceptions
        // thrown inside the worker are not delivered to the caller. A null response or body ends
        // the worker quietly.
        thread(start = true) {
            try {
                val response = queryDownloadSupplier() ?: return@thread
                val body = response.body ?: return@thread
                body.use {
                    // FileOutputStream overwrites any existing file at dstFilename, and both the
                    // body and the stream are closed by use.
                    FileOutputStream(dstFilename).use { outputStream ->
                        body.byteStream().copyTo(outputStream)
                    }
                }
            } finally {
                // cancel runs in every outcome: success, null response or body, and failure.
                transferCanceler.cancel()
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun <T: BaseVo> parseResponseToVo(
        response: Response,
        voClazz:Class<T>,
        notSuccessAction: ((BaseVo.ErrorVo) -> IOException?)?
    ): T? {
        // A missing body gives null. The reader is closed by use on every path, including the
        // throw.
        val body = response.body ?: return null
        BufferedReader(InputStreamReader(body.byteStream())).use {
            val vo = Gson().fromJson(it, voClazz)
            // On failure, notSuccessAction maps the error to an exception that is thrown. If there
            // is no action, or the action returns null, the method returns null.
            if (vo.success) {
                return vo
            } else {
                val errorVo = vo.errorVo
                val e = notSuccessAction?.invoke(errorVo)
                if (e != null) {
                    throw e
                }
            }
        }
        return null
    }

    @JvmStatic
    fun <T> safetyCastObjectToList(obj: Any, elementClazz: Class<T>): List<T>? {
        // A value that is not a List returns null. Otherwise the list goes to JSON and back so its
        // elements become elementClazz, for example a list of generic maps turning into typed
        // objects.
        return (obj as? List<*>)?.let {
            val gson = Gson()
            val type = TypeToken.getParameterized(List::class.java, elementClazz).type
            gson.fromJson(gson.toJson(it), type)
        }
    }

    fun isDriveMobileInstalled(context: Context): Boolean {
        try {
            // The package counts as installed only when getPackageInfo succeeds;
            // NameNotFoundException means false.
            context.packageManager.getPackageInfo("com.zalvono.dsdrive", 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun getAddressFromLoginData(loginData: LoginData): String {
        val address = loginData.userInputAddress.removePrefix("https://").removePrefix("http://")
        // The check covers the whole text after the scheme, so any colon, not only a port, returns
        // it unchanged.
        if (address.contains(":")) { // if port number is exist.
            return address
        }
        val primaryPort = if (loginData.isHttps) Common.DSM_HTTPS_PORT else Common.DSM_HTTP_PORT
        val backupPort = if (loginData.isHttps) 8001 else 8000
        val primaryAddress: String = address.substringBefore("/")
        val path = address.substringAfter(primaryAddress)
        val primaryAddressWithPort = "$primaryAddress:$primaryPort$path"
        val backupAddress = "$primaryAddress:$backupPort$path"
        val comma = SynoContextProvider.get().getString(R.string.comma)
        return "$primaryAddressWithPort$comma$backupAddress"
    }

    @JvmStatic
    @JvmOverloads
    fun checkNotificationPermission(activity: Activity, showHintForNeverAsk: Boolean = true, callback: (Boolean) -> Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices report
        // true at once without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Dexter.withContext(activity)
                .withPermission(Manifest.permission.POST_NOTIFICATIONS)
                .withListener(object: BasePermissionListener() {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        super.onPermissionGranted(response)
                        callback(true)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // The never-ask hint appears only for a permanent denial when allowed; the
                        // callback gets false either way.
                        if (showHintForNeverAsk && response.isPermanentlyDenied) {
                            showNeverAskHint(activity, R.string.msg_notification_permission_request)
                        }
                        callback(false)
                    }
                }).check()
        } else {
            callback(true)
        }
    }

    /**
     * The channel id passed to the notification manager; a different value would create a separate
     * channel next to any existing one.
     */
    private const val CHANNEL_ID = "notification"
}
