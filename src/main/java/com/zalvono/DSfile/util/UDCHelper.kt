/*
 * Gates Firebase Analytics event logging behind the user's data-collection consent. init must run
 * before anything else: it stores the FirebaseAnalytics instance and pushes the stored consent to
 * Firebase and CrashlyticsHelper. Each record or login method then checks isEnabled, fills a
 * Bundle from ObjectProvider with names from the nested UDCEvent, UDCParam and UDCValue objects
 * and logs one event. Consent lives in two stores, the app preference and the GDPR agreement,
 * which setEnabled writes together and getEnable reads as a logical AND.
 */
package com.zalvono.DSfile.util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvono.DSfile.R
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.promotion.Promotion
import com.zalvono.DSfile.provider.ObjectProvider
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import java.util.Locale

object UDCHelper {

    /**
     * Event names passed to logEvent; each record method logs exactly one of them.
     */
    object UDCEvent {
        const val LOGIN = "login_v2"
        const val QC_TYPE = "quickconnect_type"
        const val LOGIN_WITH_DRIVE_STATUS = "login_with_drive_status"

        const val VIEW_PAGES = "view_pages"
        const val MORE_OPTIONS = "more_options"
        const val WEBDAV_DSM_VERSION = "webdav_dsm_version"

        const val SHARE_INFO = "share_info"

        const val USING_PHOTO_BACKUP = "using_photo_backup"
        const val USE_FIND_HOST = "use_find_host"

        const val OPEN_FILE = "open_file"

        const val DRIVE_PROMOTION = "drive_promotion"

    }

    /**
     * Parameter values; login joins the LOGIN_* pieces, and the promotion suffixes are appended to
     * promotionType.strId.
     */
    object UDCValue {
        const val LOGIN_QC = "QC"
        const val LOGIN_NON_QC = "non-QC"
        const val LOGIN_WEBAPI = "webapi"
        const val LOGIN_WEBDAV = "webdav"
        const val LOGIN_HTTP = "http"
        const val LOGIN_HTTPS = "https"

        const val VIEW_LOCAL_FILE = "local_file"
        const val VIEW_PIN_FILE = "pin_file"
        const val VIEW_SHARE_LINK = "share_link"

        const val LOGIN_WITH_DRIVE__DRIVE_MOBILE_NOT_INSTALLED = "dsm_mobile_not_installed"
        const val LOGIN_WITH_DRIVE__DRIVE_MOBILE_INSTALLED = "dsm_mobile_installed"
        const val LOGIN_WITH_DRIVE__DRIVE_SERVER_NOT_INSTALLED = "dsm_server_not_installed"
        const val LOGIN_WITH_DRIVE__SRM = "srm"

        const val PROMOTION_ACTION_TRY = "_Try"
        const val PROMOTION_ACTION_SKIP = "_Skip"

        /**
         * Keys are QuickConnect type codes; recordQCType drops any code not listed, such as 1 or
         * 8.
         */
        val QC_TYPES : Map<Int, String> = mapOf(
            2 to "lan_ip",
            3 to "ddns",
            4 to "fqdn",
            5 to "wan_ip",
            6 to "hole_punching",
            7 to "relay_tunnel"
        )
    }

    /**
     * Bundle keys, each paired with an event by the record method that uses it.
     */
    object UDCParam {
        const val LOGIN_TYPE = "login_type"
        const val TYPE = "type"

        const val DSM_VERSION = "dsm_version"
        const val PAGE = "page"
        const val OPTION = "option"

        const val SHARE_PACKAGE = "package"
        const val SHARE_VERSION = "version"

        const val PB_ENABLE = "enable"
        const val USE_FIND_HOST = "use_find_host"
        const val FILE_EXT = "file_ext"
        const val VERIFY_CERT = "verify_cert"

        const val ACTION = "action"
    }

    private const val MESSAGE_NOT_INIT = "Not call init() before use mFirebaseAnalytics"
    /**
     * Null until init; every logging path throws IllegalStateException while it stays null, but
     * only after the consent check passes.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun isEnabled() = getEnable()

    /**
     * Firebase is updated before anything is stored, so calling this before init throws and leaves
     * both consent stores unchanged.
     */
    @JvmStatic
    fun setEnabled(enable: Boolean) {
        mFirebaseAnalytics?.setAnalyticsCollectionEnabled(enable) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
        // CrashlyticsHelper gets the same raw value before it is persisted.
        CrashlyticsHelper.setEnable(enable)
        setEnable(enable)
    }

    /**
     * Unsupported devices always read as disabled; otherwise both the saved preference and GDPR
     * consent must be true.
     */
    private fun getEnable() =
            with(App.getContext()) {
                if (!Utils.isSupportUDC(this)) {
                    false
                } else {
                    PreferenceHelper.udcEnable  // user's choice
                            && GDPRHelper.getAgreementInfo(this).isAgreeUdc // GDPR
                }
            }

    /**
     * The GDPR store is forced to false on unsupported devices, while the preference keeps the
     * value as passed.
     */
    private fun setEnable(enable: Boolean) {
        val finalValue = with(App.getContext()) {
            if (!Utils.isSupportUDC(this)) {
                false
            }else{
                enable
            }
        }
        // GDPR
        GDPRHelper.setUdcStatus(App.getContext(), finalValue)
        // user's choice
        PreferenceHelper.udcEnable = enable
    }
    
    /**
     * Only informs the user; no consent value is changed here.
     */
    @JvmStatic
    fun showDisableAlertDialog(context: Context) {
        ObjectProvider.providerAlertDialogBuilder(context).setMessage(R.string.message_disable_firebase)
                .setPositiveButton(R.string.str_ok, null)
                .show()
    }

    /** Initializes with the default FirebaseAnalytics instance  */
    @JvmStatic
    fun init() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext())
        // Re-applies the combined consent, which also writes it back: if GDPR consent is missing
        // or UDC is unsupported, the stored preference becomes false.
        setEnabled(getEnable())
    }

    /** Initializes with the given FirebaseAnalytics instance  */
    @JvmStatic
    fun init(firebase: FirebaseAnalytics) {
        // Same sequence as init(), so the given instance receives the current consent immediately.
        mFirebaseAnalytics = firebase
        setEnabled(getEnable())
    }

    @JvmStatic
    fun login(method: String, isQuickConnect: Boolean, version: String, isHttps: Boolean) {
        // Disabled collection returns before the null check, so logging calls made before init are
        // silent while consent is off.
        if (!isEnabled()) {
            return
        }
        // Example: HTTPS, no QuickConnect and method webdav give login_type https_non-QC_webdav.
        val bundle = ObjectProvider.provideBundle().apply {
            // ex:   https_QC_webapi
            putString(UDCParam.LOGIN_TYPE,
                "${if (isHttps) UDCValue.LOGIN_HTTPS else UDCValue.LOGIN_HTTP}_"+
                        "${if (isQuickConnect) UDCValue.LOGIN_QC else UDCValue.LOGIN_NON_QC}_"+
                        method)
        }

        // The DSM version parameter is optional and omitted when empty.
        if (version.isNotEmpty()) {
            bundle.putString(UDCParam.DSM_VERSION, version)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.LOGIN, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordMoreOption(option: String) {
        if (!isEnabled()) {
            return
        }
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.OPTION, option)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.MORE_OPTIONS, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordViewPage(page: String) {
        if (!isEnabled()) {
            return
        }
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.PAGE, page)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.VIEW_PAGES, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordQCType(type: Int) {
        if (!isEnabled()) {
            return
        }
        // mapping type to event's type defined in  UDCValue
        val mappingType = UDCValue.QC_TYPES[type] ?: return
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.TYPE, mappingType)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.QC_TYPE, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordLoginDriveType(isSRM: Boolean, serverInstall: Boolean, mobileInstall: Boolean) {
        if (!isEnabled()) {
            return
        }
        // Branches are checked in order: SRM wins regardless of the flags, then a missing server
        // package, then the mobile app; e.g. server absent and mobile present reports
        // dsm_server_not_installed.
        val mappingType = when {
            isSRM -> UDCValue.LOGIN_WITH_DRIVE__SRM
            !serverInstall -> UDCValue.LOGIN_WITH_DRIVE__DRIVE_SERVER_NOT_INSTALLED
            mobileInstall -> UDCValue.LOGIN_WITH_DRIVE__DRIVE_MOBILE_INSTALLED
            else -> UDCValue.LOGIN_WITH_DRIVE__DRIVE_MOBILE_NOT_INSTALLED
        }
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.TYPE, mappingType)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.LOGIN_WITH_DRIVE_STATUS, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordWebDavDSMVersion(version: String) {
        if (!isEnabled()) {
            return
        }
        // An empty version sends no event at all, unlike login where only the parameter is
        // dropped.
        if (version.isEmpty()) {
            return
        }
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.DSM_VERSION, version)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.WEBDAV_DSM_VERSION, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordShareInfo(packageName: String, version: String) {
        if (!isEnabled()) {
            return
        }
        // Only the package name is required; an empty version is still sent.
        if (packageName.isEmpty()) {
            return
        }

        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.SHARE_PACKAGE, packageName)
            putString(UDCParam.SHARE_VERSION, version)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.SHARE_INFO, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordUsingPhotoBackup(enable: Boolean) {
        if (!isEnabled()) {
            return
        }
        // Sent as the string true or false rather than as a boolean parameter.
        val event = enable.toString()

        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.PB_ENABLE, event)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.USING_PHOTO_BACKUP, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordUseFindHost() {
        if (!isEnabled()) {
            return
        }
        // The parameter is always the constant 1, so only the event count carries information.
        val useFindHost = 1
        val bundle = ObjectProvider.provideBundle().apply {
            putInt(UDCParam.USE_FIND_HOST, useFindHost)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.USE_FIND_HOST, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordOpenFile(item: AdvancedItem) {
        // Folders and names without an extension log nothing.
        if (!isEnabled() || item.isFolder) return
        val ext = FileUtil.getExt(item.title)
        if (ext.isEmpty()) return
        // Locale.ROOT keeps the lowercase form independent of the device language, so JPG becomes
        // jpg everywhere.
        val event = ext.lowercase(Locale.ROOT)

        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.FILE_EXT, event)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.OPEN_FILE, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }

    @JvmStatic
    fun recordPromotionAction(promotionType: Promotion.Type, tryIt: Boolean) {
        if (!isEnabled()) {
            return
        }
        // Example: a strId rendered as 42 with tryIt true gives action 42_Try.
        var event = promotionType.strId.toString()
        event += if (tryIt) UDCValue.PROMOTION_ACTION_TRY else UDCValue.PROMOTION_ACTION_SKIP
        val bundle = ObjectProvider.provideBundle().apply {
            putString(UDCParam.ACTION, event)
        }

        mFirebaseAnalytics?.logEvent(UDCEvent.DRIVE_PROMOTION, bundle) ?: throw IllegalStateException(MESSAGE_NOT_INIT)
    }
}
