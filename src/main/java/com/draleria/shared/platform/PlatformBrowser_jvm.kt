/*
 * Opens web addresses, a Gmail compose page and tel: links, and copies text to the system
 * clipboard, using AWT Desktop and Toolkit. Each public function trims and checks its input first,
 * then returns false on empty input or on any exception instead of throwing. The Gmail function
 * builds a query URL with encodeUriQuery, tries a Chrome executable found on disk, and falls back
 * to openUriInBrowser.
 */
package com.draleria.shared.platform

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun openUriInBrowser(uri: String): Boolean {
    val u = uri.trim()
    if (u.isEmpty()) return false
    val normalized = if (u.startsWith("http://", ignoreCase = true) || u.startsWith("https://", ignoreCase = true)) {
        u
    } else {
        "https://$u"
    }
    return runCatching {
        // This return leaves openUriInBrowser itself because runCatching is inline, and exceptions
        // from URI parsing or browse become false.
        if (!Desktop.isDesktopSupported()) return false
        val d = Desktop.getDesktop()
        if (!d.isSupported(Desktop.Action.BROWSE)) return false
        d.browse(URI(normalized))
        true
    }.getOrDefault(false)
}

fun openGmailComposeInChrome(toEmail: String, subject: String, body: String): Boolean {
    val to = toEmail.trim()
    if (to.isEmpty()) return false
    val url = buildString {
        append("https://mail.google.com/mail/?view=cm&fs=1")
        // Only the to field is always present, while subject and body are appended only when they
        // are not blank.
        append("&to=").append(encodeUriQuery(to))
        if (subject.isNotBlank()) {
            append("&su=").append(encodeUriQuery(subject))
        }
        if (body.isNotBlank()) {
            append("&body=").append(encodeUriQuery(body))
        }
    }
    // Prefer Chrome; fall back to the default browser
    if (openUrlInChrome(url)) return true
    return openUriInBrowser(url)
}

private fun openUrlInChrome(url: String): Boolean {
    // Usual Windows install locations of Chrome
    val candidates = buildList {
        // Unset variables are skipped, the environment-based paths are checked before the fixed C:
        // paths, and the first existing file wins.
        System.getenv("LOCALAPPDATA")?.let { add(File(it, "Google\\Chrome\\Application\\chrome.exe")) }
        System.getenv("PROGRAMFILES")?.let { add(File(it, "Google\\Chrome\\Application\\chrome.exe")) }
        System.getenv("PROGRAMFILES(X86)")?.let { add(File(it, "Google\\Chrome\\Application\\chrome.exe")) }
        add(File("C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe"))
        add(File("C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe"))
    }
    val chrome = candidates.firstOrNull { it.isFile } ?: return false
    return runCatching {
        // Chrome is launched without waiting, so true means the process started, not that the page
        // loaded.
        ProcessBuilder(chrome.absolutePath, url).redirectErrorStream(true).start()
        true
    }.getOrDefault(false)
}

fun openPhoneDialer(phone: String): Boolean {
    // Keeps digits and '+' only, so "+1 (23) 45" becomes "+12345".
    val digits = phone.trim().filter { it.isDigit() || it == '+' }
    if (digits.isEmpty()) return false
    return runCatching {
        if (!Desktop.isDesktopSupported()) return false
        val d = Desktop.getDesktop()
        if (!d.isSupported(Desktop.Action.BROWSE)) return false
        d.browse(URI("tel:$digits"))
        true
    }.getOrDefault(false)
}

fun copyTextToClipboard(text: String): Boolean {
    val value = text.trim()
    if (value.isEmpty()) return false
    return runCatching {
        val clipboard = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(java.awt.datatransfer.StringSelection(value), null)
        true
    }.getOrDefault(false)
}

/**
 * Uses form-style encoding, so spaces become "+" and reserved characters become UTF-8 percent
 * escapes.
 */
fun encodeUriQuery(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8)
