/*
 * Serves two modes from one layout. setupQuestion fills a prompt whose confirm button runs a
 * stored action; setupResult fills the end-of-game summary with points, experience, bonus and
 * level. Text fields pass through showText, so any null text hides its view. The init blocks must
 * stay in order: content first, then the view lookups, then the click listeners.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.chess.online.boardfree.R

// A dialog that asks a question (cancel / confirm) or shows the result of a game (OK)
class ConfirmDialog(context: Context) : Dialog(context) {

    /**
     * Must come before the view properties below; findViewById before setContentView would return
     * null.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)
    }

    private val txtTitle: TextView = findViewById(R.id.txt_confirm_title)
    private val txtSubtitle: TextView = findViewById(R.id.txt_confirm_subtitle)
    private val txtMessage: TextView = findViewById(R.id.txt_confirm_message)
    private val imgIcon: ImageView = findViewById(R.id.img_confirm_icon)
    private val txtPoints: TextView = findViewById(R.id.txt_confirm_points)
    private val progressExp: ProgressBar = findViewById(R.id.progress_confirm_exp)
    private val txtExp: TextView = findViewById(R.id.txt_confirm_exp)
    private val txtBonus: TextView = findViewById(R.id.txt_confirm_bonus)
    private val txtLevel: TextView = findViewById(R.id.txt_confirm_level)
    private val chkSave: CheckBox = findViewById(R.id.chk_confirm_save)
    private val btnCancel: Button = findViewById(R.id.btn_confirm_cancel)
    private val btnConfirm: Button = findViewById(R.id.btn_confirm_ok)

    /**
     * Does nothing until setupQuestion or setOnConfirm sets it.
     */
    private var onConfirm: () -> Unit = {}

    init {
        btnCancel.setOnClickListener { dismiss() }
        // Confirm runs the action before dismissing; cancel only dismisses.
        btnConfirm.setOnClickListener {
            onConfirm()
            dismiss()
        }
    }

    fun setupQuestion(title: String, subtitle: String?, message: String, cancelText: String, confirmText: String, onConfirm: () -> Unit) {
        txtTitle.text = title
        showText(txtSubtitle, subtitle)
        showText(txtMessage, message)
        btnCancel.text = cancelText
        // The cancel button is made visible only here; setupResult does not touch it.
        btnCancel.visibility = View.VISIBLE
        btnConfirm.text = confirmText
        this.onConfirm = onConfirm
    }

    fun setTitleColor(color: Int) {
        txtTitle.setTextColor(color)
    }

    fun setOnConfirm(action: () -> Unit) {
        onConfirm = action
    }

    fun isSaveGameChecked(): Boolean = chkSave.isChecked

    fun showSaveOption() {
        chkSave.visibility = View.VISIBLE
    }

    fun setupResult(
        title: String, message: String?, pointsLabel: String, pointsText: String, pointsColor: Int, iconRes: Int?,
        beginProgress: Int, endProgress: Int, expAmount: Int, bonus: Int, nextLevel: Int, isWin: Boolean, expNeeded: Int = 0
    ) {
        txtTitle.text = title
        showText(txtMessage, message)
        // Example: "Points:" and "+15" give "Points: +15".
        showText(txtPoints, "$pointsLabel $pointsText")
        txtPoints.setTextColor(pointsColor)
        // A null icon leaves the image as it was.
        if (iconRes != null) {
            imgIcon.setImageResource(iconRes)
            imgIcon.visibility = View.VISIBLE
        }
        progressExp.progress = endProgress
        progressExp.visibility = View.VISIBLE
        // A win shows expNeeded and any other result shows expAmount: isWin with expNeeded 40
        // shows "+40 exp".
        showText(txtExp, "+${if (isWin) expNeeded else expAmount} exp")
        // A bonus of 0 or less hides the bonus line.
        showText(txtBonus, if (bonus > 0) "Daily bonus +$bonus" else null)
        showText(txtLevel, "Level $nextLevel")
    }

    fun setGameOverTexts(title: String, message: String, subMessage: String?) {
        txtTitle.text = title
        // A sub message goes on its own line below the message.
        showText(txtMessage, if (subMessage == null) message else "$message\n$subMessage")
    }

    fun showDialog() = show()

    fun dismissDialog() = dismiss()

    private fun showText(view: TextView, text: String?) {
        view.text = text
        // Null hides the view and any string shows it.
        view.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
