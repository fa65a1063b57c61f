package com.zalvono.syphotobackup.util

import com.zalvono.sylib.util.IOUtils
import java.io.InputStream
import java.security.MessageDigest

object MD5Utils {

    const val NOT_SUPPORT_MD5 = "NOT_SUPPORT_MD5"
    const val MD5_NOT_EXIST = "FILE_DELETED"
    const val FAKE_MD5 = "FAKE_MD5"

    /**
     * Tries to get the MD5 hash of a file. If it fails to read the file, it returns a special MD5 string
     *
     * @param [inputStream] inputStream to the fd
     * @param [forLocal] if reading from local, it reads more data; otherwise it reads less
     * @return [String] MD5 string, MD5_NOT_EXIST if reading or hashing failed.
     */
    @JvmStatic
    fun readFileMD5(inputStream: InputStream, forLocal: Boolean): String =
        runCatching {
            // local file read more data for MD5
            var readDataSizeKB = if (forLocal) 1000 else 100
            // This hashes a sample, not the whole file: a 1200 KB buffer for local reads and 300
            // KB otherwise.
            readDataSizeKB += 200 // add 200kb to scrap file header

            // create byte array to read data in
            val sampleBytes = ByteArray(readDataSizeKB * 1024)

            // Reads repeat until the buffer is full or the stream ends, and a short stream hashes
            // just the bytes returned. An empty
            // stream returns -1, which makes take throw, so the result is MD5_NOT_EXIST.
            var numberOfBytesRead = inputStream.read(sampleBytes)
            while (numberOfBytesRead in 0 until sampleBytes.size) {
                val n = inputStream.read(sampleBytes, numberOfBytesRead, sampleBytes.size - numberOfBytesRead)
                if (n < 0) break
                numberOfBytesRead += n
            }

            if (numberOfBytesRead < sampleBytes.size) {
                getMD5Code(sampleBytes.take(numberOfBytesRead).toByteArray())
            } else {
                // With a full buffer, only its last 200 KB is hashed: bytes 1000–1200 KB for local
                // reads, 100–300 KB otherwise.
                getMD5Code(sampleBytes.takeLast(200 * 1024).toByteArray())
            }
        }.getOrElse {
            MD5_NOT_EXIST
        }.also {
            // The stream is always closed here, on success or failure, so callers cannot reuse it.
            IOUtils.closeSilently(inputStream)
        }

    @JvmStatic
    fun getMD5Code(str: String): String = getMD5Code(str.toByteArray())

    @JvmStatic
    fun getMD5Code(sampleBytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(sampleBytes)
        val messageDigest = digest.digest()

        return bytesToHex(messageDigest)
    }

    /**
     * Produces upper-case hex with two characters per byte, so MD5's 16 bytes give 32 characters.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
