/*
 * Opens the system document-creation picker for a plain-text file with a suggested name and
 * settles a React Native promise with the chosen location. getSaveLocation stores the caller's
 * promise and launches the picker, and onActivityResult later resolves or rejects that stored
 * promise. Only one request is tracked at a time.
 */
package com.brivafen.countdowntoanything

import android.app.Activity
import android.content.Intent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BackupModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Holds the promise from the latest getSaveLocation call until onActivityResult settles it; a
     * newer call replaces it.
     */
    var promise: Promise? = null
    val REQUEST_CODE = 35676

    init {
        // Registration lets onActivityResult receive the picker's result.
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "BackupModule"

    @ReactMethod
    fun getSaveLocation(filename: String, promise: Promise?) {
        this.promise = promise

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/plain"
            putExtra(Intent.EXTRA_TITLE, filename)
        }

        reactApplicationContext.startActivityForResult(intent, REQUEST_CODE, null)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results carrying other request codes are ignored.
        if (requestCode != REQUEST_CODE) return

        if (resultCode == Activity.RESULT_OK) {
            data?.let {
                // Resolves with the string form of the picked URI.
                promise!!.resolve(it.data.toString())
            } ?: promise!!.reject("PICKER_CANCELED", "User closed the picker")
        } else if (resultCode == Activity.RESULT_CANCELED) {
            promise!!.reject("PICKER_CANCELED", "User closed the picker")
        } else {
            promise!!.reject("PICKER_ERROR", "Unknown error")
        }
    }

    override fun onNewIntent(intent: Intent) {}
}
