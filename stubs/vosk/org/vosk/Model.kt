// Stand-in for the Vosk Android binding's org.vosk.Model (the binding is not served by any registry
// here). It checks that the folder is laid out as the app unpacks a model (am/final.mdl present).
package org.vosk

import java.io.File
import java.io.IOException

class Model @Throws(IOException::class) constructor(path: String) {
    init {
        if (!File(path, "am/final.mdl").isFile) throw IOException("Failed to create a model from $path")
    }

    fun close() {}
}
