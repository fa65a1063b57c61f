package com.zalvono.DSfile.item.resource

import com.zalvono.DSfile.R
import com.zalvono.DSfile.vos.Share
import com.zalvono.DSfile.webdav.model.Response
import com.zalvono.DSfile.webdav.util.WebdavUtil
import kotlin.jvm.JvmStatic

/**
 *
 * This factory is used for creating ResourceItem from WebDAV responses and shares.
 *
 */
object ResourceItemFactory {

    /**
     * Create a resource item from webdav resource.
     *
     * @param response webdav resource
     * @param baseUrl main url of webdav
     * @return ResourceItem
     */
    @JvmStatic
    fun getFromResponse(response: Response, baseUrl: String): ResourceItem? {
        // Responses without a propstat or prop give null, so callers must skip null items.
        val propStat = response.firstPropStat ?: return null

        //resource context
        var href = response.firstHref
        // The type, the baseUrl check and the title all use the decoded href.
        href = WebdavUtil.decodeURL(href)            // decode resource href
        val prop = propStat.prop ?: return null


        // Setting resource type, which identify that it's a CollectionItem or FileItem.
        var resItem: ResourceItem
        val type = prop.resourceType
        // A missing resource type counts as a file.
        resItem = if (type != null && type.isCollection) {
            CollectionItem(href)
        } else {
            FileItem(href)
        }

        // Setting resource title
        if (href.startsWith(baseUrl)) {
            // The title becomes relative to baseUrl. For example, baseUrl "/webdav" and href
            // "/webdav/docs/" give "/docs/", which becomes "/docs" below.
            href = href.substring(baseUrl.length)
        } else {
            // For some login only WebDAV server, href may not directly start with main Url(i.e. http://host/remote.php/webdav/).
            // Will start with mount path(i.e /mnt/webdav1/TestFolder/...), so strip off mount path.
            val idx = href.indexOf('/')
            if (idx > 0) { // idx > 0, for requesting root, href may end with / and directly get / as main Url.
                href = href.substring(idx)
            }
        }

        // Remove trailing '/' of folder.
        if (href.endsWith("/")) {
            // Only one trailing slash is removed.
            resItem.title = href.substring(0, href.length - 1)
        } else {
            resItem.title = href
        }

        // Setting resource time and content length
        resItem.setLastModified(prop.lastModified)
        resItem.contentLength = prop.contentLengthAsLong

        // This runs after the title is set because the recycle-bin check matches on the title.
        if (isRecycleBin(resItem)) {
            resItem.iconId = R.drawable.icon_recycle_bin
        }

        return resItem
    }

    private fun isRecycleBin(resItem: ResourceItem): Boolean {
        return resItem is CollectionItem && "#recycle" == resItem.title
    }

    @JvmStatic
    fun getFromVo(share: Share, isManager: Boolean): ResourceItem {
        val status = share.status
        // A share that has any status is treated as a folder even when isDir is false.
        val resItem: ResourceItem = if (share.isDir || status != null) {
            CollectionItem(share.path)
        } else {
            FileItem(share.path)
        }

        resItem.status = status
        resItem.title = share.name

        if (isRecycleBin(resItem)) {
            resItem.iconId = R.drawable.icon_recycle_bin
        }

        // Without additional data, the item keeps only its path, status, title and icon.
        val shareVoAdditional = share.additional ?: return resItem

        resItem.contentLength = shareVoAdditional.size

        val time = shareVoAdditional.time
        if (time != null) {
            resItem.setLastModified(time.mTime)
        }

        val owner = shareVoAdditional.owner
        if (owner != null) {
            resItem.user = owner.user
            resItem.group = owner.group
        }

        val realPath = shareVoAdditional.realPath
        if (realPath != null) {
            // For "/volume1/photo" the tip is "/photo", which is everything from the second slash
            // on; other paths get an empty tip.
            val tipMaster = if (realPath.startsWith("/volume") && realPath.indexOf("/", 1) >= 0) {
                realPath.substring(realPath.indexOf("/", 1))
            } else {
                ""
            }

            resItem.tipMaster = tipMaster
        }

        val advRight = shareVoAdditional.perm?.advRight
        if (advRight != null) {
            // Managers can always download; others can download only if the advanced rights do not
            // disable it. Without advRight, the default of true stays.
            resItem.allowShareDownload = isManager || !advRight.disableDownload()
        }

        val mountType = shareVoAdditional.mountType
        // Any non-empty mount type counts as mounted; only folders record it.
        if (mountType != null) {
            (resItem as? CollectionItem)?.isMounted = mountType.isNotEmpty()
        }

        val shareWorm = shareVoAdditional.isShareWorm
        (resItem as? CollectionItem)?.isWormShare = shareWorm

        val wormState = shareVoAdditional.wormState
        // WORM state is recorded only on FileItem.
        wormState?.let {
            (resItem as? FileItem)?.wormState = it
        }

        return resItem
    }
}
