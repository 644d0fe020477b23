/*
 * Shows a bottom-anchored dialog where the user types a comment or a reply. The init block
 * inflates the layout, chooses the hint, pre-fills text and wires the send button, back key and
 * window layout. show registers the dialog with HomeKeyReceiver and dismiss unregisters it, so
 * calls to them must stay paired. dismiss also hands the current text to onCancel. The send button
 * dismisses before calling onCommit, so on a valid send the listener gets onCancel and then
 * onCommit with the same text.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.receiver.HomeKeyReceiver
import com.xiaomi.appuniverse.util.KeyboardUtils

class ReplyCommentEditDialog(
    context: Context, themId: Int = 0, userName: String? = "", preComment: String? = "",
    private val relayCommentClickListener: OnRelayCommentClickListener? = null
) :
    Dialog(context, themId),
    HomeKeyReceiver.OnHomeListener, HomeKeyReceiver.OnRecentTaskListener {

    /**
     * Swaps the send icon as the user types: two or more raw characters show the highlighted icon.
     * Spaces count here, so "  " highlights the icon even though the send check later rejects it
     * as blank.
     */
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.length >= 2) {
                findViewById<ImageView>(R.id.commit)
                    .setImageResource(R.drawable.reply_comment_send_highlight)
            } else {
                findViewById<ImageView>(R.id.commit)
                    .setImageResource(R.drawable.reply_comment_send)
            }
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Unregistering here balances the registration in show. The listener always receives the edit
     * text, whether the user cancels or sends.
     */
    override fun dismiss() {
        super.dismiss()
        HomeKeyReceiver.getInstance().removeOnHomeListener(this)
        HomeKeyReceiver.getInstance().removeOnRecentTaskListener(this)
        relayCommentClickListener?.onCancel(findViewById<EditText>(R.id.commentEdit).text)
    }

    /**
     * Registering only while the dialog is showing keeps home and recent-task events from reaching
     * a hidden dialog.
     */
    override fun show() {
        super.show()
        HomeKeyReceiver.getInstance().addOnHomeListener(this)
        HomeKeyReceiver.getInstance().addRecentTaskListener(this)

    }

    /**
     * Pressing home hides the soft keyboard but leaves the dialog open.
     */
    override fun onHomeKeyPressed() {
        KeyboardUtils.hideSoftInput(findViewById<EditText>(R.id.commentEdit));
    }

    override fun onRecentTaskPressed() {
        KeyboardUtils.hideSoftInput(findViewById<EditText>(R.id.commentEdit));
    }

    /**
     * The cursor goes to the trimmed length, so for "hi  " the text is 4 characters but the cursor
     * sits at 2. Because that index never exceeds the text length, setSelection stays in range.
     */
    fun setPreComment(preComment: String) {
        val index: Int = preComment.trim().length
        findViewById<EditText>(R.id.commentEdit).setText(preComment)
        findViewById<EditText>(R.id.commentEdit).setSelection(index)
    }

    init {
        // setContentView must run first, because every findViewById in this class depends on this
        // layout.
        setContentView(R.layout.dialog_edit_reply_comment)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // A null or empty name gives the generic hint. Otherwise the name is formatted into the
        // reply hint.
        if (userName.isNullOrEmpty()) {
            findViewById<EditText>(R.id.commentEdit).hint  =
                    context.getString(R.string.detail_comment_hint)
        } else {
            findViewById<EditText>(R.id.commentEdit).hint  =String.format(
                context.getString(R.string.detail_comment_reply_hint), userName)
        }

        if (preComment != null) {
            setPreComment(preComment)
        }

        findViewById<EditText>(R.id.commentEdit).requestFocus()
        findViewById<EditText>(R.id.commentEdit).addTextChangedListener(mTextWatcher)
        findViewById<ImageView>(R.id.commit).setOnClickListener(View.OnClickListener {
            // Sending requires non-blank text of at least two characters. For example, "a" and "
            // " show the toast and return, while "ok" is sent.
            if (findViewById<EditText>(R.id.commentEdit).text.isNullOrBlank() || findViewById<EditText>(R.id.commentEdit).text.length < 2) {
                MarketApp.showToast(context.getString(R.string.detail_comment_response_11_minus), Toast.LENGTH_LONG)
                return@OnClickListener
            }
            dismiss()
            relayCommentClickListener?.onCommit( findViewById<EditText>(R.id.commentEdit).text)
        })

        // Only the first back event dismisses the dialog, and repeats are ignored. Returning false
        // leaves the event unconsumed.
        setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.repeatCount == 0) {
                    dialog.dismiss()
                }
            }
            false
        })

        // Stretches the window to full width at the bottom with zero decor padding.
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard for the focused edit text.
        val win = window
        if (win != null) {
            win.setGravity(Gravity.BOTTOM)
            val lp = win.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            win.attributes = lp
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            win.getDecorView().setPadding(0, 0, 0, 0)
        }

    }

    interface OnRelayCommentClickListener {
        /**
         * 取消评价
         */
        fun onCancel(text: CharSequence)
        /**
         * 提交
         */
        fun onCommit(text: CharSequence)
    }
}
