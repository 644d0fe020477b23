/*
 * A ConstraintLayout form for entering a registration code. The submit button is enabled only
 * while the input is exactly six characters long. Tapping submit, or pressing the keyboard's Done
 * action, hides the keyboard, registers this view with ClosedBetaRegistrationHelper and starts
 * validation. Results come back through the listener interface: errors become a toast, and success
 * runs the callback given to setOnRegistrationSuccessListener. Child views are bound in
 * onFinishInflate, so the view must be inflated from a layout that contains those ids.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.mine.ShareInvitationHelper
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.KeyboardUtils
import miuix.popupwidget.widget.GuidePopupWindow

class ClosedBetaRegistrationView(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs),
    ClosedBetaRegistrationHelper.RegistrationListener {

    private lateinit var codeInputTv: EditText
    private lateinit var submitButton: Button
    private lateinit var helpIcon: ImageView
    private var onSuccessListener: (() -> Unit)? = null

    /**
     * The view registers itself just before each request so it receives that request's result. The
     * helper holds it only weakly.
     */
    private fun validateCode() {
        KeyboardUtils.hideSoftInput(this)
        ClosedBetaRegistrationHelper.addRegistrationListener(this)
        ClosedBetaRegistrationHelper.validateCode(codeInputTv.text.toString())
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        codeInputTv = findViewById(R.id.registration_code)
        submitButton = findViewById(R.id.btnSubmit)
        helpIcon = findViewById(R.id.help)
        codeInputTv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A length of 6 enables submit, while 5 or 7 disables it. The Done action below
                // calls validateCode without checking this length.
                submitButton.isEnabled = (s != null && s.length == REGISTRATION_CODE_LENGTH)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        codeInputTv.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateCode()
            }
            // Returning true only for Done consumes that action, while other actions keep their
            // default handling.
            actionId == EditorInfo.IME_ACTION_DONE
        }
        submitButton.setOnClickListener { validateCode() }
        helpIcon.setOnClickListener {
            // The help popup is anchored to the tapped icon. Its width and offsets are dp values
            // converted to pixels.
            GuidePopupWindow(context).apply {
                setGravity(Gravity.CENTER)
                setGuideText(R.string.registration_code_help)
                width = 225.45454f.dp2Px()
                show(
                    it,
                    (-54.545456f).dp2Px(),
                    (-7.2727275f).dp2Px(),
                    false
                )
            }
        }
        // The exposure event is sent once per inflation of this view.
        ShareInvitationHelper.trackExploreNowBtnExposeEvent()
    }

    override fun onRegistrationError(code: Int, message: String?) {
        // The result code is ignored and only the message is shown.
        MarketApp.showToast(message.toString(), Toast.LENGTH_SHORT)
    }

    override fun onRegistrationSuccess() {
        // Does nothing if no success callback was set.
        onSuccessListener?.invoke()
    }

    fun setOnRegistrationSuccessListener(onSuccess: () -> Unit) {
        onSuccessListener = onSuccess
    }

    companion object {
        private const val REGISTRATION_CODE_LENGTH = 6
        private const val TAG = "ClosedBetaRegistrationView"
    }
}
