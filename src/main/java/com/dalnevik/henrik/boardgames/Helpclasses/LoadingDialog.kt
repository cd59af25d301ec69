/*
 * Shows a titled progress dialog that callers can reuse. setTexts adds a cancel button with its
 * action, and reset clears the title and removes that button and its action.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.chess.online.boardfree.R

// A small dialog with a title, a spinner and an optional cancel button
open class LoadingDialog(context: Context) : Dialog(context) {

    /**
     * Content is set before the view properties below look up their views in it.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
    }

    private val txtTitle: TextView = findViewById(R.id.txt_loading_title)
    private val progress: ProgressBar = findViewById(R.id.progress_loading)
    private val btnCancel: Button = findViewById(R.id.btn_loading_cancel)

    /**
     * The window title is removed in init, so titles go to the layout's text view.
     */
    override fun setTitle(title: CharSequence?) {
        txtTitle.text = title
    }

    fun setTexts(title: String, cancelText: String, onCancel: () -> Unit) {
        txtTitle.text = title
        btnCancel.text = cancelText
        btnCancel.setOnClickListener { onCancel() }
        btnCancel.visibility = View.VISIBLE
    }

    fun reset() {
        txtTitle.text = ""
        btnCancel.setOnClickListener(null)
        btnCancel.visibility = View.GONE
    }

    fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    /**
     * create() builds the dialog without showing it.
     */
    fun setup() = create()

    fun showDialog() = show()

    /**
     * hide() keeps the dialog for a later showDialog; dismissDialog ends it.
     */
    fun hideDialog() = hide()

    fun dismissDialog() = dismiss()

    fun isDialogShowing(): Boolean = isShowing
}
