/*
 * Keeps WireGuard tunnel configs as .conf files in a private app directory and tracks per-tunnel
 * settings in private SharedPreferences. A tunnel's name is both its file name (without extension)
 * and the value stored under the active, auto-connect, last-used, favorite and shuffle keys.
 * Imports parse the text through Config before saving, pick a sanitized, unused name, and write
 * back the re-serialized config. Preference writes use apply(), so they are queued asynchronously
 * rather than committed before the setter returns.
 */
package com.sr.ghostnexus.vpn

import android.content.Context
import android.content.SharedPreferences
import com.wireguard.config.Config
import java.io.File
import java.io.InputStream

class WireGuardStorage(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Created when the storage is constructed, so the file reads and writes below need not create
     * it.
     */
    private val tunnelDir: File = File(appContext.filesDir, "wireguard").also {
        if (!it.exists()) {
            it.mkdirs()
        }
    }

    fun listTunnelNames(): List<String> {
        // listFiles returns null when the directory cannot be read, which becomes an empty list;
        // names come back without the .conf suffix, in sorted order.
        val files = tunnelDir.listFiles { file -> file.extension == "conf" } ?: return emptyList()
        return files.map { it.nameWithoutExtension }.sorted()
    }

    fun loadConfig(name: String): Config {
        val file = tunnelFile(name)
        file.inputStream().use { input ->
            return Config.parse(input)
        }
    }

    fun loadConfigText(name: String): String {
        return tunnelFile(name).readText(Charsets.UTF_8)
    }

    fun saveConfig(name: String, configText: String) {
        tunnelFile(name).writeText(configText, Charsets.UTF_8)
    }

    /**
     * Removes the file, then clears the auto-connect and active entries only if they name this
     * tunnel.
     */
    fun deleteTunnel(name: String) {
        tunnelFile(name).delete()
        if (getAutoConnectTunnel() == name) {
            setAutoConnectTunnel(null)
        }
        if (getActiveTunnel() == name) {
            setActiveTunnel(null)
        }
    }

    /**
     * Example: "  My VPN #1 " trims to "My VPN #1" and becomes "My_VPN__1"; blank input gives
     * "tunnel", and any result is cut to 15 characters.
     */
    fun sanitizeName(rawName: String): String {
        val base = rawName.trim().ifBlank { "tunnel" }
        val sanitized = base.replace(Regex("[^a-zA-Z0-9_=+.-]"), "_").take(15)
        return if (sanitized.isBlank()) "tunnel" else sanitized
    }

    /**
     * If "home" is taken, tries "home2", "home3" and so on; the base is cut to 12 characters
     * before the number is appended, to keep candidates short.
     */
    fun generateUniqueName(baseName: String): String {
        val safeBase = sanitizeName(baseName)
        if (!tunnelFile(safeBase).exists()) return safeBase

        var suffix = 2
        while (true) {
            val truncated = safeBase.take(12) + suffix
            val candidate = sanitizeName(truncated)
            if (!tunnelFile(candidate).exists()) return candidate
            suffix++
        }
    }

    /**
     * Because the text is parsed first, invalid text throws before any file is written; what is
     * saved is Config's wg-quick rendering, not the original bytes.
     */
    fun importConfig(stream: InputStream, suggestedName: String?): String {
        val configText = stream.readBytes().toString(Charsets.UTF_8)
        val config = Config.parse(configText.byteInputStream())
        val baseName = suggestedName ?: "tunnel"
        val finalName = generateUniqueName(baseName)
        saveConfig(finalName, config.toWgQuickString())
        return finalName
    }

    fun importConfigText(configText: String, suggestedName: String?): String {
        val config = Config.parse(configText.byteInputStream())
        val baseName = suggestedName ?: "tunnel"
        val finalName = generateUniqueName(baseName)
        saveConfig(finalName, config.toWgQuickString())
        return finalName
    }

    fun getAutoConnectTunnel(): String? {
        return prefs.getString(KEY_AUTO_CONNECT, null)
    }

    fun setAutoConnectTunnel(name: String?) {
        prefs.edit().putString(KEY_AUTO_CONNECT, name).apply()
    }

    fun getActiveTunnel(): String? {
        return prefs.getString(KEY_ACTIVE, null)
    }

    /**
     * A non-null name is also copied to last-used, so that value remains after active is cleared
     * to null.
     */
    fun setActiveTunnel(name: String?) {
        prefs.edit().putString(KEY_ACTIVE, name).apply()
        if (name != null) {
            setLastUsedTunnel(name)
        }
    }

    fun getLastUsedTunnel(): String? {
        return prefs.getString(KEY_LAST_USED, null)
    }

    private fun setLastUsedTunnel(name: String) {
        prefs.edit().putString(KEY_LAST_USED, name).apply()
    }

    fun getFavoriteTunnels(): Set<String> {
        return prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
    }

    fun setFavoriteTunnel(name: String, favorite: Boolean) {
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // editing and the copy is written back.
        val favorites = getFavoriteTunnels().toMutableSet()
        if (favorite) {
            favorites.add(name)
        } else {
            favorites.remove(name)
        }
        prefs.edit().putStringSet(KEY_FAVORITES, favorites).apply()
    }

    fun getShuffleTunnels(): Set<String> {
        return prefs.getStringSet(KEY_SHUFFLE, emptySet()) ?: emptySet()
    }

    fun setShuffleTunnel(name: String, selected: Boolean) {
        val shuffleTunnels = getShuffleTunnels().toMutableSet()
        if (selected) {
            shuffleTunnels.add(name)
        } else {
            shuffleTunnels.remove(name)
        }
        prefs.edit().putStringSet(KEY_SHUFFLE, shuffleTunnels).apply()
    }

    private fun tunnelFile(name: String): File {
        return File(tunnelDir, "$name.conf")
    }

    companion object {
        private const val KEY_ACTIVE = "active_tunnel"
        private const val KEY_AUTO_CONNECT = "auto_connect_tunnel"
        private const val KEY_FAVORITES = "favorite_tunnels"
        private const val KEY_LAST_USED = "last_used_tunnel"
        private const val KEY_SHUFFLE = "shuffle_tunnels"
        private const val PREFS_NAME = "wireguard_prefs"
    }
}
