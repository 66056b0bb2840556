/*
 * Forwards to the SkyEmu native activity, optionally passing a ROM file, and then finishes itself
 * so it stays off the back stack. A path from the intent extra becomes a content URI through
 * FileProvider with the authority packageName.provider. The ROM is attached only when the path is
 * non-blank and the file exists; otherwise the emulator starts with no data. Any failure shows a
 * toast and also finishes.
 */
package com.sr.ghostnexus

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.sky.SkyEmu.EnhancedNativeActivity

import java.io.File

class SkyEmuHostActivity : AppCompatActivity() {
    companion object {
        /**
         * Callers put an absolute file path string under this key.
         */
        const val EXTRA_ROM_PATH = "extra_rom_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchSkyEmu()
    }

    private fun launchSkyEmu() {
        try {
            val romPath = intent.getStringExtra(EXTRA_ROM_PATH)
            val launchIntent = Intent(this, EnhancedNativeActivity::class.java)

            if (!romPath.isNullOrBlank()) {
                val romFile = File(romPath)
                if (romFile.exists()) {
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths; the generic catch below turns that into a
                    // toast.
                    val contentUri = FileProvider.getUriForFile(
                        this,
                        "${packageName}.provider",
                        romFile
                    )
                    launchIntent.action = Intent.ACTION_VIEW
                    launchIntent.data = contentUri
                    // Grants the emulator activity read access to this one URI, since it cannot
                    // open the file path directly.
                    launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }

            startActivity(launchIntent)
            finish()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "SkyEmu runtime is not available.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to start SkyEmu: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
