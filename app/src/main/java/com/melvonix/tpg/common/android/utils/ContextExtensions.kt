/*
 * Builds ready-to-launch Intents for maps, sharing, calendar events, app settings, email, dialing
 * and SMS. It also converts between dp and pixels using the context's display density, and stores
 * a list of recent search strings in private SharedPreferences. Each builder stands on its own.
 * The email, dial and third-party helpers return null when no activity can handle the intent, so
 * callers must check before starting it. The two recent-search functions share one preferences
 * file and key scheme, so they must stay in step.
 */
package com.melvonix.tpg.common.android.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.provider.Telephony
import android.util.TypedValue
import com.google.android.gms.maps.model.LatLng
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

/**
 * Scales by the display density: at density 2.0, 10 dp becomes 20 px.
 */
fun Context.convertDpToPixels(dp: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
).roundToInt()

/**
 * Reverses the dp conversion and rounds to the nearest whole dp: 45 px at density 2.0 gives 22.5,
 * which roundToInt turns into 23.
 */
fun Context.convertPixelsToDp(pixels: Int): Int = (pixels / resources.displayMetrics.density).roundToInt()

/**
 * Uses a geo query centred on 0,0 so the map app searches for the coordinates; a venue name, when
 * given, is appended in parentheses as a label, e.g. q=46.2,6.1(Hall).
 */
fun Context.navigationIntent(latLng: LatLng, venueName: String? = null): Intent =
    (if (venueName != null) Uri.parse(
        "geo:0,0?q=${latLng.latitude},${latLng.longitude}($venueName)"
    )
    else Uri.parse("geo:0,0?q=${latLng.latitude},${latLng.longitude}")).let { uri ->
        Intent(Intent.ACTION_VIEW, uri)
    }

fun Context.navigationIntent(address: String): Intent =
    Uri.parse("geo:0,0?q=${address}").let { uri ->
        Intent(Intent.ACTION_VIEW, uri)
    }

fun Context.sharingIntent(contentMessage: String, providerType: String?): Intent {
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_TEXT, contentMessage)
    if (providerType != null) {
        intent.type = providerType
    }

    // Wraps the send intent in a system chooser titled "Share with", so the user picks the target
    // app each time.
    return Intent.createChooser(intent, "Share with")
}

fun Context.calendarIntent(
    eventTitle: String,
    eventStartTime: Date,
    eventEndTime: Date? = null,
    venue: String? = null,
    eventDescription: String? = null
): Intent {
    val intent = Intent(Intent.ACTION_INSERT).apply {
        data = CalendarContract.Events.CONTENT_URI
        type = "vnd.android.cursor.item/event"
        putExtra(CalendarContract.Events.TITLE, eventTitle)
        venue?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        eventDescription?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }
        // Begin and end times are passed as epoch milliseconds, and the end-time extra is added
        // only when eventEndTime is non-null.
        val beginTime: Calendar = Calendar.getInstance().apply { time = eventStartTime }
        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.timeInMillis)
        eventEndTime?.let {
            val endTime = Calendar.getInstance().apply { time = it }
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.timeInMillis)
        }
    }
    return intent
}

fun Context.settingsIntent(): Intent {
    val uri = Uri.fromParts("package", packageName, null)
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
}

fun Context.emailIntent(recipient: String, subject: String? = "", body: String? = ""): Intent? {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
    // The defaults are empty strings, so the subject and body extras are added only when the
    // caller passes non-blank text.
    if (subject.isNullOrBlank().not()) {
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    if (body.isNullOrBlank().not()) {
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
    }
    // Returns null when no installed activity handles mailto:, so callers must check the result
    // before calling startActivity.
    if (emailIntent.resolveActivity(packageManager) == null) {
        return null
    }
    return emailIntent
}

fun Context.dialIntent(phoneNumber: String): Intent? {
    val callIntent = Intent(Intent.ACTION_DIAL).apply {
        data = Uri.parse("tel:$phoneNumber")
    }
    if (callIntent.resolveActivity(packageManager) == null) {
        return null
    }
    return callIntent
}

fun Context.smsIntent(stringPayload: String): Intent {
    val sharingIntent: Intent
    // On API 19+ the plain-text share is aimed at the default SMS app when one is set; otherwise
    // no package is set and any ACTION_SEND text handler can respond.
    if (Build.VERSION.SDK_INT >= 19) { // For API 19+
        val defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this)
        sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, stringPayload)
        if (defaultSmsApp != null) {
            sharingIntent.setPackage(defaultSmsApp)
        }
    } else { // For pre-4.4
        sharingIntent = Intent(Intent.ACTION_VIEW)
        sharingIntent.type = "vnd.android-dir/mms-sms"
        sharingIntent.putExtra("sms_body", stringPayload)
    }
    return sharingIntent
}

fun Context.fileSharingIntent(fileUri: Uri, sharingSheetTitleText: String): Intent {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    // Grants the receiving app read access to the content URI, and the MIME type comes from the
    // content resolver so share targets match the file type.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.data = fileUri
    intent.type = this.contentResolver.getType(fileUri)
    intent.putExtra(Intent.EXTRA_STREAM, fileUri)

    return Intent.createChooser(intent, sharingSheetTitleText)
}

fun Context.thirdPartySharingIntent(url: String, sharingSheetTitleText: String): Intent? {
    try {
        val webpage = Uri.parse(url)

        var intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = webpage

        // The number of activities able to view the URL decides the result: more than one wraps
        // the intent in a chooser, exactly one returns the plain view intent, and none returns
        // null.
        @Suppress("DEPRECATION")
        val list: List<ResolveInfo> = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        when {
            list.size > 1 -> intent = Intent.createChooser(intent, sharingSheetTitleText)
            list.size == 1 -> {}
            else -> return null
        }

        return intent
    } catch (e: RuntimeException) {
        e.printStackTrace()
    }

    return null
}

fun Context.getSelectedRecentSearches(): List<String> {
    val prefs = this.getSharedPreferences(
        "com.melvonix.tpg.android.preferences",
        Context.MODE_PRIVATE
    )
    // Entries are stored as a count plus indexed keys; reading stops at the stored count, and
    // mapNotNull drops any missing index.
    val count = prefs.getInt("recentSearchesCount", 0)
    return (0 until count).mapNotNull { index ->
        prefs.getString("selectedRecentSearches_$index", null)
    }
}

fun Context.setSelectedRecentSearches(addresses: List<String>) {
    val prefs = this.getSharedPreferences(
        "com.melvonix.tpg.android.preferences",
        Context.MODE_PRIVATE
    )
    val editor = prefs.edit()
    // Rewrites the count and indices 0 until size; older keys past the new count stay in the file
    // but are never read again. apply() writes asynchronously.
    editor.putInt("recentSearchesCount", addresses.size)
    addresses.forEachIndexed { index, address ->
        editor.putString("selectedRecentSearches_$index", address)
    }
    editor.apply()
}
