/*
 * Wraps a WebDAV server behind one base URL and Basic credentials, plus a few extra actions sent
 * as form POSTs to a query script on the same host. Every request goes through connect, which
 * resolves the path against mUrl, adds the Authorization header and runs the call synchronously on
 * the shared SyHttpClient. Downloads are not fetched here but queued with the download service,
 * while uploads stream through a cancelable PUT that reports progress to the listener. getVersion
 * sets mSupportExternalAuth, so it must run before generateSecureURL for the credential to be
 * added to the URLs it builds.
 */
package com.zalvono.DSfile.webdav

import android.net.Uri
import com.google.gson.Gson
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.Cancelable
import com.zalvono.DSfile.InputStreamFactory
import com.zalvono.DSfile.TransferCanceler
import com.zalvono.DSfile.WebApiErrorCode
import com.zalvono.DSfile.api.parameter.ApiParameter
import com.zalvono.DSfile.api.parameter.SingleApiParameter
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.item.transfer.TransferItem
import com.zalvono.DSfile.util.DownloadServiceIntentUtils
import com.zalvono.DSfile.util.PreferenceHelper
import com.zalvono.DSfile.util.Translator
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.util.data.JsonResponse
import com.zalvono.DSfile.util.data.OverWriteMode
import com.zalvono.DSfile.vos.webdav.ResponseVo
import com.zalvono.DSfile.vos.webdav.VersionVo
import com.zalvono.DSfile.webdav.util.WebdavUtil
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.syhttp3.requestBody.SyFormEncodingBuilder
import com.zalvono.sylibx.syhttp3.requestBody.SyRequestBody
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.StringTokenizer
import kotlin.text.Charsets
import okhttp3.Credentials
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class WebDav(private val mHttpClient: SyHttpClient, mUrl: URL, username: String, password: String, private val mUserInputAddress: String, private val mQuickConnectID: String) {
    /**
     * Base endpoint; its file part is the prefix that every request path and generated URL is
     * appended to.
     */
    private val mUrl: URL
    /**
     * Full Basic header value, computed once in init and sent on every request and with each
     * queued download.
     */
    private val mCredential: String
    /**
     * The Basic value without its "Basic " prefix, used as the _basic query parameter in
     * generateSecureURL.
     */
    private val mUrlCredential: String
    /**
     * Stays false until a successful getVersion reports external auth support.
     */
    private var mSupportExternalAuth = false
    private var mProgressChangeListener: AbsConnectionManager.ProgressChangeListener? = null
    /**
     * Created on first use by convertResponse.
     */
    private val mGson: Gson by lazy { Gson() }

    @Throws(MalformedURLException::class)
    private fun getRequestUrl(path: String): URL {
        // Slashes are kept and other unsafe characters are percent-encoded, so "/a b.txt" becomes
        // "/a%20b.txt"; with a base file of "/dav" the request goes to "/dav/a%20b.txt".
        val encodedPath = Uri.encode(path, "/")
        return URL(mUrl.protocol, mUrl.host, mUrl.port, mUrl.file + encodedPath)
    }

    @Throws(IOException::class)
    fun login() {
        // The DAV header's first value must contain "1", the WebDAV class 1 compliance marker; a
        // server that answers without it is rejected even with a good status.
        connect("/", Method.OPTIONS).use { response ->
            if (!WebdavUtil.isGoodResponse(response.code)) {
                throw WebdavException(null, response.code, null)
            }
            //check webdav support
            val dav = response.headers("DAV")
            if (dav.size == 0) {
                throw IOException("No WebDav")
            } else if (!dav[0].contains("1")) {
                throw IOException("No WebDav")
            }
        }
    }

    /**
     * Parameters passed as the third argument become a form body and rawHeader ones become
     * headers. The Response is returned open, so each caller must close it or read it to the end.
     */
    private fun connect(path: String, method: Method, rawBody: List<ApiParameter>? = null, rawHeader: List<ApiParameter>? = null): Response {
        val url = getRequestUrl(path)
        val body = buildRequestBody(rawBody)
        val header = buildRequestHeader(rawHeader)
        // The enum constant's name is sent as the HTTP verb, so the constants must match the verb
        // spellings.
        val requestBuilder: Request.Builder = Request.Builder().url(url).headers(header).method(method.name, body)
        return mHttpClient.newCall(requestBuilder.build()).execute()
    }

    private fun buildRequestBody(params: List<ApiParameter>?): SyRequestBody? {
        val list = ArrayList<Pair<String, String?>>()
        val builder = SyFormEncodingBuilder()
        // A null or empty list gives a null body, which is what bodiless requests such as OPTIONS
        // or PROPFIND pass to method().
        if (!params.isNullOrEmpty()) {
            for (apiParameter in params) {
                list.add(Pair(apiParameter.key, apiParameter.value))
            }
            builder.addAll(list)
            return builder.build()
        }
        return null
    }

    private fun buildRequestHeader(headers: List<ApiParameter>?): Headers {
        val builder = Headers.Builder()
        // Authorization always comes first; the caller's headers are added after it, and add keeps
        // duplicates instead of replacing them.
        builder.add(HEADER_AUTHORIZATION, mCredential)
        if (headers != null) {
            for (header in headers) {
                builder.add(header.key, header.value)
            }
        }
        return builder.build()
    }

    private fun getResponse(response: Response): String {
        // A missing body yields an empty string; otherwise the whole body is read as UTF-8 and
        // closing the reader closes the body stream.
        val body = response.body ?: return ""
        val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
        return reader.use { it.readText() }
    }

    /**
     * Reified so that T::class.java is available for Gson when parsing the UTF-8 body.
     */
    private inline fun <reified T> convertResponse(body: ResponseBody): T {
        val bufferedReader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
        return bufferedReader.use { mGson.fromJson(it, T::class.java) }
    }

    fun getVersion(): VersionVo? {
        val parameters = ArrayList<ApiParameter>()
        parameters.add(SingleApiParameter(HEADER_ACTION, ACTION_VERSION))
        // The action goes in the form body, not in a header, despite the constant's name.
        val response = connect(QUERY_PATH, Method.POST, parameters)
        val versionVo: VersionVo?
        if (response.body != null) {
            versionVo = convertResponse<VersionVo>(response.body!!)
            // Only a successful reply updates mSupportExternalAuth; in every other case null is
            // returned and the flag keeps its value.
            if (versionVo.success) {
                this.mSupportExternalAuth = versionVo.supportExtAuth
                return versionVo
            }
        }

        return null
    }

    @Throws(IOException::class)
    fun doListPath(path: String): String {
        val parameters = ArrayList<ApiParameter>()
        // Depth 1 limits PROPFIND to the resource and its immediate members; the raw response text
        // is returned unparsed.
        parameters.add(SingleApiParameter(HEADER_DEPTH, "1"))
        parameters.add(SingleApiParameter(HEADER_CONTENT_TYPE, "text/xml"))
        val response = connect(path, Method.PROPFIND, rawHeader = parameters)
        if (!WebdavUtil.isGoodResponse(response.code)) {
            response.close()
            throw WebdavException("Failed to get resources from the url", path, response.code, response.message)
        }
        return getResponse(response)
    }

    fun generateURL(url: String): String {
        var result = mUrl.toString()
        val tokenizer = StringTokenizer(url, "/")
        while (tokenizer.hasMoreTokens()) {
            result = result + "/" + WebdavUtil.encodeURL(tokenizer.nextToken())
        }
        return if (url.endsWith("/") && !result.endsWith("/")) "$result/" else result
    }

    fun generateSecureURL(path: String, optionDisplay: Boolean): String {
        // When the over-HTTP preference and optionDisplay are both set, the host and file stay the
        // same but the scheme becomes http on the configured port; if that URL cannot be built,
        // mUrl is used.
        val endpoint: URL = if (PreferenceHelper.overHttpEnable && optionDisplay) {
            val overWebDavHttpPort = PreferenceHelper.overWebDavHttpPort
            try {
                URL("http", mUrl.host, overWebDavHttpPort, mUrl.file)
            } catch (e: Exception) {
                mUrl
            }
        } else {
            mUrl
        }
        var url: String
        val originalMUrl = endpoint.toString()
        val originalMUrlPath = mUrl.path
        url = if (!originalMUrlPath.endsWith("/") && !path.startsWith("/")) {
            "$originalMUrl/$path"
        } else {
            "$originalMUrl$path"
        }

        if (mSupportExternalAuth) {
            url += "?_basic=" + mUrlCredential
        }

        return url
    }

    @Throws(WebdavException::class)
    fun doDelete(path: String): String {
        val response = connect(path, Method.DELETE)
        if (!WebdavUtil.isGoodResponse(response.code)) {
            response.close()
            throw WebdavException("Failed to delete", path, response.code, response.message)
        }
        return getResponse(response)
    }

    @Throws(IOException::class)
    fun doCopy(src: String, dest: String, mode: OverWriteMode) {
        doCopyMove(src, dest, mode, true)
    }

    @Throws(IOException::class)
    fun doMove(src: String, dest: String, mode: OverWriteMode) {
        doCopyMove(src, dest, mode, false)
    }

    @Throws(IOException::class)
    private fun doCopyMove(src: String, dest: String, mode: OverWriteMode, isCopy: Boolean) {
        // Copy and move share this code and differ only in the verb.
        val method = if (isCopy) Method.COPY else Method.MOVE
        val parameters = ArrayList<ApiParameter>()
        // Destination
        parameters.add(SingleApiParameter(HEADER_DESTINATION, getRequestUrl(dest)))
        // OverWrite
        val overwriteHeader = mapOf(OverWriteMode.OVERWRITE to "T", OverWriteMode.SKIP to "F")
        if (overwriteHeader.containsKey(mode)) {
            parameters.add(SingleApiParameter(HEADER_OVERWRITE, overwriteHeader.getValue(mode)))
        }
        connect(src, method, rawHeader = parameters).use { response ->
            if (!WebdavUtil.isGoodResponse(response.code)) {
                throw WebdavException("Failed to " + method.name + " from source: " + src + " to destination: " + dest,
                        src, response.code, response.message)
            }
        }
    }

    @Throws(IOException::class)
    fun doMakeDir(path: String): String? {
        val response = connect(path, Method.MKCOL)
        // 201 Created yields null and the body is discarded; any other status returns the response
        // text to the caller.
        if (response.code != HttpURLConnection.HTTP_CREATED) {
            return getResponse(response)
        }
        response.close()
        return null
    }

    fun setProgressChangeListener(listener: AbsConnectionManager.ProgressChangeListener) {
        mProgressChangeListener = listener
    }

    fun doDeleteTransferTask(src: String, dest: String) {
        val fDest = File(dest)
        val destPath = fDest.parent
        val destName = fDest.name

        // The URL is built the same way doGet builds it, so the values handed to deleteTask match
        // those the task was queued with.
        var url = generateURL(src)
        url += "?"
        val context = App.getContext()

        DownloadServiceIntentUtils.deleteTask(context, url, destPath, destName)
    }

    @Throws(IOException::class, IllegalStateException::class)
    fun doGet(src: String, dst: String): String {
        return doGet(src, dst, ETAG)
    }

    @Throws(IOException::class, IllegalStateException::class)
    fun doGet(src: String, dst: String, etag: String): String {
        val fDest = File(dst)
        val destPath = fDest.parent
        val destName = fDest.name

        var url = generateURL(src)
        // A bare "?" is appended with no parameters.
        url += "?"

        val eTag = "\"$etag\""
        val authorization = mCredential

        val context = App.getContext()

        // A non-empty ".sydownload" file beside the destination means an earlier transfer left
        // partial data, so that task is resumed instead of queued again.
        val newFileName = "${fDest.absoluteFile}.sydownload"
        val temp = File(newFileName)
        if (temp.exists() && temp.length() > 0) {
            DownloadServiceIntentUtils.resumeTask(context, url, destPath, destName)
        } else {
            DownloadServiceIntentUtils.addWebDavTask(context, destName, url, destPath, eTag, authorization, mUserInputAddress, mQuickConnectID)
        }

        // The transfer runs in the download service, so this only queues it and always returns an
        // empty string.
        return ""
    }

    @Throws(IOException::class)
    fun queryDownload(src: String, dst: String, transferCanceler: TransferCanceler) {
        // The request is passed as a lambda, so Utils.queryDownloadWriteToFile decides when it is
        // sent; it carries If-None-Match with the ETAG constant in quotes.
        Utils.queryDownloadWriteToFile(dst, {
            connect(src, Method.GET, rawHeader = listOf(SingleApiParameter(HEADER_ETAG, "\"" + ETAG + "\"")))
        }, transferCanceler)
    }

    @Throws(IOException::class)
    fun doPut(src: String, dest: String, fileSize: Long, transferCanceler: TransferCanceler) {
        val url = getRequestUrl(dest)
        val header = buildRequestHeader(null)
        val context = App.getContext()
        val inputStreamFactory = InputStreamFactory(context, src)
        // The body reads from a fresh stream from the factory and reports each written count to
        // the listener, keyed by the source path.
        val body = com.zalvono.DSfile.SyRequestBody.createSyRequestBody("application/octet-stream".toMediaTypeOrNull(), inputStreamFactory, fileSize) { writeCount, totalCount -> mProgressChangeListener?.onProgressUpdate(writeCount, src) }
        val request = Request.Builder().url(url).headers(header).method(Method.PUT.name, body).build()
        val call = mHttpClient.newCall(request)
        // The listener is registered before execute, so a cancel from transferCanceler aborts the
        // blocking call in flight.
        transferCanceler.setCancelListener(object : Cancelable {
            override fun onCancel() {
                call.cancel()
            }
        })
        call.execute().use { response ->
            if (!WebdavUtil.isGoodResponse(response.code)) {
                throw WebdavException("Failed to upload from source: " + src + " to destination: " + dest,
                        src, response.code, response.message)
            }
        }
        // Reached only after a good status, because a failure throws inside use first.
        mProgressChangeListener?.onProgressFinish(HttpURLConnection.HTTP_OK, src)
    }

    fun cancelRemoteTask(username: String, item: TransferItem): JsonResponse {
        val parameters = ArrayList<ApiParameter>()
        parameters.add(SingleApiParameter(HEADER_ACTION, ACTION_CANCEL))
        parameters.add(SingleApiParameter(HEADER_USER, username))
        parameters.add(SingleApiParameter(HEADER_INDEX, item.id))
        // Action, user and index are sent as form fields to the query script.
        val response = connect(QUERY_PATH, Method.POST, parameters)
        var output: JsonResponse = JsonResponse.DEFAULT_ERROR
        if (response.body != null) {
            output = Translator.getResponse(convertResponse<ResponseVo>(response.body!!))
        }
        return output
    }

    fun clearRemoteTask(username: String, isClearAll: Boolean): JsonResponse {
        val parameters = ArrayList<ApiParameter>()
        parameters.add(SingleApiParameter(HEADER_ACTION, ACTION_CLEAR))
        parameters.add(SingleApiParameter(HEADER_USER, username))
        if (isClearAll) {
            parameters.add(SingleApiParameter(HEADER_CLEAR_ALL, "yes"))
        }
        // clearall=yes is added only when every task should be cleared.
        val response = connect(QUERY_PATH, Method.POST, rawBody = parameters)
        var output: JsonResponse = JsonResponse.DEFAULT_ERROR
        if (response.body != null) {
            output = Translator.getResponse(convertResponse<ResponseVo>(response.body!!))
        }
        return output
    }

    fun enumRemoteTask(username: String): String {
        val parameters = ArrayList<ApiParameter>()
        parameters.add(SingleApiParameter(HEADER_ACTION, ACTION_QUERY))
        parameters.add(SingleApiParameter(HEADER_USER, username))
        val response = connect(QUERY_PATH, Method.POST, parameters)
        // Any status other than the program-failed code returns the body text, including other
        // errors; that one code returns an empty string.
        if (response.code != WebApiErrorCode.WEBFMERR_PROGRAM_FAILED.statusCode) {
            return getResponse(response)
        }
        response.close()
        return ""
    }

    companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
        const val HEADER_ACTION = "action"
        const val HEADER_USER_AGENT = "User-Agent"
        const val HEADER_CLEAR_ALL = "clearall"
        const val HEADER_USER = "user"
        const val HEADER_INDEX = "index"
        /*
         overwriteMode
         T: overwrite
         F: skip
         */
        const val HEADER_DESTINATION = "Destination"
        const val HEADER_OVERWRITE = "Overwrite"
        const val HEADER_DEPTH = "Depth"
        const val HEADER_CONTENT_TYPE = "Content-Type"
        const val ACTION_VERSION = "version"
        const val ACTION_QUERY = "query"
        const val ACTION_CANCEL = "cancel"
        const val ACTION_CLEAR = "clear"
        const val HEADER_ETAG = "If-None-Match"
        const val ETAG = "4fda6a2043824"
        const val USER_AGENT = "DSfile"
        const val QUERY_PATH = "/~DSFile/queryWebdav.cgi"

        internal enum class Method {
            OPTIONS,
            POST,
            PROPFIND,
            DELETE,
            COPY,
            MOVE,
            MKCOL,
            PUT,
            GET
        }
    }

    init {
        mCredential = Credentials.basic(username, password)
        // Credentials.basic yields "Basic " plus the encoded user and password, so removing the
        // prefix leaves only the encoded part.
        mUrlCredential = mCredential.replace("Basic ", "")
        this.mUrl = mUrl
    }
}
