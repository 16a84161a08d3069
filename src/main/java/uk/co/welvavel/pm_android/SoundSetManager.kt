/*
 * Reads sound set descriptions from JSON files in the "sounds" asset directory into an in-memory
 * list, and decodes raw sample files into float arrays. getSoundSets rebuilds soundSets from
 * scratch, so it has to run before infoForId or any caller that reads the list. infoForId searches
 * that list. loadSoundSample does not use instance state: it opens "sounds/<set>_<index>.raw" and
 * reads its bytes as little-endian floats.
 */
package uk.co.welvavel.pm_android

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException

/**
 * Loads sound set descriptions and raw sound samples from the app's assets.
 */
class SoundSetManager {
    /**
     * The defaults let a JSON file leave out any field, so a missing soundSetId becomes 0 and a
     * missing name becomes empty.
     */
    @Serializable
    data class SoundSetInfo(var soundSetId: Int = 0, var name: String = "", var description: String = "")

    /**
     * Only getSoundSets fills this list, and the picker activity reads it directly.
     */
    internal var soundSets = ArrayList<SoundSetInfo>()

    fun getSoundSets() {
        /**
         * The list is cleared first so that calling this again does not add duplicate entries.
         */
        soundSets.clear()
        val mgr = MetronomeApplication.appContext.assets
        try {
            val files = mgr.list(audioDir)!!
            android.util.Log.d(TAG, "Detected ${files.size} files in the $audioDir directory")
            for (name in files) {
                // The extension check ignores case, so "A.JSON" is loaded too, while other files
                // such as the .raw samples are skipped.
                if (name.lowercase(Locale.getDefault()).endsWith(".json")) {
                    android.util.Log.d(TAG, "Loading info for sound sample $name")
                    val ins = mgr.open("$audioDir/$name")
                    val inputStreamReader = InputStreamReader(ins)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val readText = StringBuilder()
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        readText.append(line)
                        readText.append('\n')
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    val jsonStr = readText.toString().trim()
                    // If one descriptor fails to decode, it is logged and skipped, and the loop
                    // goes on to the next file.
                    try {
                        val json = Json { encodeDefaults = true }
                        val info = json.decodeFromString<SoundSetInfo>(jsonStr)
                        soundSets.add(info)
                    } catch (e: JSONException) {
                        android.util.Log.e(TAG, "Unable to parse sound set info. Malformed JSON: $e")
                    } catch (e: SerializationException) {
                        android.util.Log.e(TAG, "Unable to parse sound set info. Input cannot be deserialized: $e")
                    }
                }
            }
        }
        catch (e: java.io.IOException) {
            // An IOException from listing or opening a file stops the remaining files from
            // loading, but the entries already added stay in the list.
            android.util.Log.e(TAG, "Error loading sound info: ${e.message}")
        }
    }

    /**
     * Returns the first entry with a matching id, so later entries that share the id can never be
     * found. Returns null when nothing matches or the list has not been loaded.
     */
    fun infoForId(id: Int) : SoundSetInfo? {
        for (si in soundSets) {
            if (si.soundSetId == id) {
                return si
            }
        }
        return null
    }

    fun finalise() {
    }


    companion object {
        const val TAG = "SSM"
        private const val audioDir = "sounds"

        /**
         * Returns null when the file cannot be opened or read, and an empty array when the file
         * holds no bytes.
         */
        fun loadSoundSample(soundSetId: Int, soundIndex: Int): FloatArray? {
            val mgr = MetronomeApplication.appContext.assets
            var data = ArrayList<Float>()
            var dis: DataInputStream? = null
            try {
                // Locale.US keeps the digits ASCII; for example, set 2 and index 5 give
                // "sounds/2_5.raw".
                val filename = String.format(Locale.US, "$audioDir/%d_%d.raw", soundSetId, soundIndex)
                val ins = mgr.open(filename)
                val bufferSize = 32 * 1024
                val buffer = ByteArray(bufferSize)
                var bytesRead = 0
                dis = DataInputStream(ins)
                while (true) {
                    bytesRead = dis.read(buffer)
                    // A partial read may end inside a float; read on until the bytes are whole
                    // floats or the stream ends.
                    while (bytesRead > 0 && bytesRead % 4 != 0) {
                        // More bytes go into the unused rest of the buffer; for example, a read of
                        // 4102 bytes leaves 4102 % 4 = 2, so this read continues. A full
                        // 32768-byte read is already a multiple of 4 and skips this loop.
                        val more = dis.read(buffer, bytesRead, bufferSize - bytesRead)
                        if (more <= 0) break
                        bytesRead += more
                    }
                    if (bytesRead > 0) {
                        // Samples are stored as little-endian 32-bit floats
                        val bb = ByteBuffer.wrap(buffer, 0, bytesRead)
                        val roBb = bb.asReadOnlyBuffer()
                        roBb.order(ByteOrder.LITTLE_ENDIAN)
                        // The float view holds bytesRead / 4 values, so 4102 bytes at the end of
                        // the stream give 1025 floats and the 2 spare bytes are dropped.
                        val readBuffer = roBb.asFloatBuffer()
                        while (readBuffer.position() < readBuffer.limit()) {
                            data.add(readBuffer.get())
                        }
                    }
                    // The loop stops at the first read that returns 0 or -1.
                    if (bytesRead <= 0) {
                        break
                    }
                }
            } catch (eof: EOFException) {
            } catch (io: IOException) {
                android.util.Log.e(TAG, "Load sound sample failed: ${io.message}")
                return null
            } finally {
                // Closing the DataInputStream also closes the wrapped asset stream.
                dis?.close()
            }
            // Copies the boxed list into a primitive array of the same length.
            val result = FloatArray(data.size)
            var idx = 0
            data.forEach {
                result[idx++] = it
            }
            return result
        }
    }
}
