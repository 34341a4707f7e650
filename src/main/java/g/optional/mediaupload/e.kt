/*
 * Streams a file's bytes as one POST body to the url in the upload parameters, on a new thread for
 * each call. Each chunk written posts the running byte total to the listener. Each call ends in
 * exactly one outcome: either the store's uri from a 200 answer, or a code and message.
 */
package g.optional.mediaupload

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Uploads an image's bytes to the cloud store, off the main thread; the listener hears on the main looper. */
object e {
    /**
     * 8 KiB (8192 bytes) for each read and each progress report.
     */
    private const val CHUNK = 8 * 1024

    fun a(params: b, path: String, listener: j) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "gsdk-media-upload") {
            try {
                val file = File(path)
                val connection = URL(params.a()).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The body length is fixed to the file's length up front, so the file is streamed
                // rather than buffered whole.
                connection.setFixedLengthStreamingMode(file.length())
                var sent = 0L
                connection.outputStream.use { output ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(CHUNK)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            sent += read
                            // Copied to a val because sent keeps changing. For example, a
                            // 20000-byte file read in full chunks reports 8192, 16384, then 20000.
                            val total = sent
                            main.post { listener.a(total) }
                            read = input.read(buffer)
                        }
                    }
                }
                // Reading the status completes the request. Any answer other than 200, even
                // another 2xx, counts as a failure.
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // The 200 body must be JSON with a uri string. Otherwise the exception path
                    // reports -1.
                    val uri = JSONObject(connection.inputStream.bufferedReader().readText()).getString("uri")
                    main.post { listener.a(k(uri)) }
                } else {
                    val message = connection.responseMessage
                    main.post { listener.a(code, message) }
                }
            } catch (ex: Exception) {
                // Missing files, network errors and bad JSON all end here with code -1. The
                // message may be null.
                main.post { listener.a(-1, ex.message) }
            }
        }
    }
}
