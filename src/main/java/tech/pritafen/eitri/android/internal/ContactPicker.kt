/*
 * Lets the current player activity of a SuperApp pick contacts through the system picker and reads
 * the chosen entries back as Contact objects. pickContact and pickContacts get the activity
 * through a weak reference, build a pick intent and suspend in startContactPick until a result
 * handler, registered under the request code, resumes them with a Uri. On API 37 and higher, a
 * single pick goes through the multi-pick flow with a limit of 1. The returned Uri is queried on
 * Dispatchers.IO by ContactQueryJob or ContactsQueryCoroutine. A null Uri ends the pick with null
 * or an empty list.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import java.lang.ref.WeakReference
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.Contact
import tech.eitri.android.contracts.ActivityResultHandler

class ContactPicker(machine: SuperApp) {

    /**
     * The reference is weak, so the picker does not keep the SuperApp alive. Once the SuperApp is
     * collected, both pick methods throw "SuperApp.instance.disposed".
     */
    private val instanceRef = WeakReference(machine)

    companion object {
        // The single and multi picks use different request codes, so their result handlers on the
        // same activity do not collide, since registration and removal are keyed by request code.
        private const val CONTACT_PICK_SINGLE_REQUEST_CODE = 49319
        private const val CONTACT_PICK_MULTI_REQUEST_CODE = 49320

        // Multiple selection through the system contacts picker is only used from API 37 on
        fun isMultiPickAvailable(): Boolean {
            return Build.VERSION.SDK_INT >= 37
        }

        // The handler is registered before the activity starts, so it is in place when the result
        // comes back. Cancelling the coroutine unregisters it, so no handler outlives the waiting
        // call.
        suspend fun startContactPick(
            handler: ActivityResultHandler,
            requestCode: Int,
            intent: Intent
        ): Uri? = suspendCancellableCoroutine { continuation ->
            handler.registerActivityResultHandler(
                requestCode,
                ActivityResultInvoker(handler, requestCode, continuation)
            )
            continuation.invokeOnCancellation(
                ActivityResultUnregisterCallback(handler, requestCode)
            )

            // The cast throws if the handler is not an Activity, and starting the activity throws
            // if no app handles the intent. Both cases land in this catch.
            try {
                (handler as Activity).startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                // The handler is removed before the error is resumed, so a failed launch leaves no
                // stale handler registered under this request code.
                handler.unregisterActivityResultHandler(requestCode)
                continuation.resumeWithException(Exception("contacts.pick.unavailable"))
            }
        }

        // Returns null both when the cursor lacks the column (getColumnIndex gives -1) and when
        // the value is SQL NULL. Callers cannot tell these two cases apart.
        fun getStringColumn(cursor: Cursor, columnName: String): String? {
            val columnIndex = cursor.getColumnIndex(columnName)
            return if (columnIndex < 0 || cursor.isNull(columnIndex)) null else cursor.getString(
                columnIndex
            )
        }

        fun getPhoneType(cursor: Cursor): Int? {
            val columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
            return if (columnIndex < 0 || cursor.isNull(columnIndex)) {
                null
            } else {
                cursor.getInt(columnIndex)
            }
        }

        // A missing column, a null TYPE or an unknown code all map to "other". For example,
        // TYPE_WORK_MOBILE gives "work_mobile", and a null TYPE gives "other".
        fun phoneTypeLabel(cursor: Cursor): String {
            return when (getPhoneType(cursor)) {
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> "custom"
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home"
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work"
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> "fax_work"
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> "fax_home"
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> "pager"
                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK -> "callback"
                ContactsContract.CommonDataKinds.Phone.TYPE_CAR -> "car"
                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN -> "company_main"
                ContactsContract.CommonDataKinds.Phone.TYPE_ISDN -> "isdn"
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "main"
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX -> "other_fax"
                ContactsContract.CommonDataKinds.Phone.TYPE_RADIO -> "radio"
                ContactsContract.CommonDataKinds.Phone.TYPE_TELEX -> "telex"
                ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD -> "tty_tdd"
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "work_mobile"
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER -> "work_pager"
                ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT -> "assistant"
                ContactsContract.CommonDataKinds.Phone.TYPE_MMS -> "mms"
                else -> "other"
            }
        }
    }

    suspend fun pickContact(): Contact? {
        // Returns the first contact of a one-item selection, or null when the user chose nothing.
        if (isMultiPickAvailable()) {
            return pickContacts(1).firstOrNull()
        }

        val instance = instanceRef.get() ?: throw Exception("SuperApp.instance.disposed")
        // currentPlayerActivity must implement ActivityResultHandler. Otherwise the pick fails
        // before any intent is launched.
        val context = instance.getEitriMachineContext().currentPlayerActivity
        val handler = context as? ActivityResultHandler
            ?: throw Exception("contacts.pick.context.isnt.activity")

        // ACTION_PICK on the phone data URI has the user choose a single phone entry, so the
        // result Uri points at a phone data row.
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )

        val selectedUri = startContactPick(handler, CONTACT_PICK_SINGLE_REQUEST_CODE, intent)
            ?: return null

        // Whatever the query throws, the caller sees the same error code,
        // "contacts.pick.read.failed".
        return try {
            val resolver = context.contentResolver
            // The ContentResolver query runs on Dispatchers.IO, which keeps the disk read off the
            // caller's dispatcher.
            withContext(Dispatchers.IO) {
                ContactQueryJob(resolver, selectedUri, this@ContactPicker)()
            }
        } catch (e: Exception) {
            throw Exception("contacts.pick.read.failed")
        }
    }

    /**
     * When limit is null, no selection-limit extra is put on the intent.
     */
    suspend fun pickContacts(limit: Int?): List<Contact> {
        if (!isMultiPickAvailable()) {
            throw Exception("contacts.pick.multiple.unsupported")
        }

        val instance = instanceRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val context = instance.getEitriMachineContext().currentPlayerActivity
        val handler = context as? ActivityResultHandler
            ?: throw Exception("contacts.pick.context.isnt.activity")

        // Asks the system picker for multiple contacts together with their phone and email data
        // fields.
        val intent = Intent("android.provider.action.PICK_CONTACTS").apply {
            putExtra("android.provider.extra.USE_SYSTEM_CONTACTS_PICKER", true)
            putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
            limit?.let {
                putExtra("android.provider.extra.PICK_CONTACTS_SELECTION_LIMIT", it)
            }
            putStringArrayListExtra(
                "android.provider.extra.PICK_CONTACTS_REQUESTED_DATA_FIELDS",
                arrayListOf(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                )
            )
            putExtra("android.provider.extra.PICK_CONTACTS_MATCH_ALL_DATA_FIELDS", false)
        }

        // A null Uri gives an empty list instead of an error.
        val selectedUri = startContactPick(handler, CONTACT_PICK_MULTI_REQUEST_CODE, intent)
            ?: return emptyList()

        return try {
            val resolver = context.contentResolver
            withContext(Dispatchers.IO) {
                ContactsQueryCoroutine(resolver, selectedUri, this@ContactPicker).query()
            }
        } catch (e: Exception) {
            throw Exception("contacts.pick.read.failed")
        }
    }
}
