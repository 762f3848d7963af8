package com.td.playercommon.video

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/**
 * Where downloaded videos live: `cacheDir/td_video/<hex SHA-1 of the url>[.ext]`, the extension
 * taken from the url path when it is short and alphanumeric (e.g. ".mp4").
 */
object VideoCacheUtil {

    /** True when the video of [uri] has been downloaded. */
    fun isCached(context: Context, uri: Uri): Boolean = cacheFile(context, uri).isFile

    /** The file the video of [uri] is (or will be) stored in; players play from it. */
    fun cacheFile(context: Context, uri: Uri): File {
        val url = uri.toString()
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val ext = uri.lastPathSegment.orEmpty().substringAfterLast('.', "")
            .takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
        return File(File(context.cacheDir, "td_video"), if (ext == null) hash else "$hash.$ext")
    }
}
