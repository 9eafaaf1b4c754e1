/*
 * Shows a real-name identity check form over a dimmed upper area and sends the entered name, ID
 * card number and captcha to the server. The whole view tree is built lazily in rootLayout. The
 * other views are then found by their string tags, so each tag set in the builder must match the
 * one the lazy view properties look up. A captcha image is fetched in onCreate and again after
 * every failed submit. validateAndSubmit checks the inputs locally, submitVerification posts them,
 * and a token from a successful reply is stored before the splash screen is launched, with all
 * view work from network callbacks moved onto the UI thread.
 */
package com.belnotra.splash

import game.sdk.base.util.ApiClient
import game.sdk.base.util.NetworkUtils
import game.sdk.base.util.SessionManager
import game.sdk.base.util.ShapeFactory
import game.sdk.base.util.StringCodec
import game.sdk.base.util.TextHelper
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * The activity finishes itself only in launchAssistant; a successful submit starts the splash
 * screen without finishing this one.
 */
class VerifyActivity: Activity() {
    /**
     * Raw pixels, since LayoutParams margins and padding take px; used for every side gap and most
     * vertical gaps, and doubled above the name field.
     */
    private val margin = 40

    /**
     * Lazy, so the tree is first built by setContentView in onCreate. By then the colour fields
     * declared further down are initialised and the intent extras can be read; an eager
     * initialiser here would run before those colour fields were set.
     */
    private val rootLayout: LinearLayout by lazy {
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            // setContentView(View) ignores these params and fills the window, so the weight-1
            // spacer below takes all height the form does not use, pushing the form to the bottom.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            background = ColorDrawable(Color.WHITE)

            addView(
                View(this@VerifyActivity).apply {
                    // Semi-transparent black (alpha 0x66) band that fills the space above the
                    // white form.
                    setBackground(ColorDrawable(Color.parseColor("#66000000")))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0).also {
                        it.weight = 1F
                    }
                }
            )

            addView(TextView(this@VerifyActivity).apply {
                text = "实名认证"
                gravity = Gravity.CENTER_HORIZONTAL
                textSize = 20F
                setTextColor(titleColor)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.marginStart = margin
                    it.marginEnd = margin
                }
                setPadding(0, margin, 0, 0)
            })

            addView(TextView(this@VerifyActivity).apply {
                textSize = 12F
                text = "根据相关政策要求，用户需要使用有效身份证进行实名认证，未成年人的相关游戏时间将会受到限制"
                setTextColor(hintColor)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.topMargin = margin
                }
            })

            // The tag values here and below are the keys the lazy view properties use with
            // findViewWithTag.
            addView(EditText(this@VerifyActivity).apply {
                tag = "et_name"
                textSize = 14F
                isSingleLine = true
                hint = "请输入您的真实姓名"
                setText("")
                setTextColor(hintColor)
                background = null
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = margin * 2
                    it.marginStart = margin
                    it.marginEnd = margin
                }
            })
            // addDivider appends to this same layout, so each divider lands directly under the
            // field added just before the call.
            addDivider(this)

            addView(EditText(this@VerifyActivity).apply {
                textSize = 14F
                hint = "请输入您的身份证号码"
                background = null
                isSingleLine = true
                setText("")
                setTextColor(hintColor)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = margin
                    it.marginStart = margin
                    it.marginEnd = margin
                }
                tag = "et_id"
            })
            addDivider(this)

            addView(LinearLayout(this@VerifyActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    it.topMargin = margin
                    it.marginStart = margin
                    it.marginEnd = margin
                }

                background = ColorDrawable(Color.WHITE)

                addView(EditText(this@VerifyActivity).apply {
                    textSize = 14F
                    hint = "请输入验证码"
                    background = null
                    isSingleLine = true
                    setText("")
                    setTextColor(hintColor)
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                        it.weight = 1F
                    }
                    tag = "et_code"
                })

                addView(ImageView(this@VerifyActivity).apply {
                    // 68 * 3 + 16 = 220 by 68 pixels; a loaded captcha is shown as the view's
                    // background, not its image.
                    layoutParams = LinearLayout.LayoutParams(68 * 3 + 16, 68).also {
                        it.gravity = Gravity.CENTER_VERTICAL
                        it.topMargin = 5
                        it.bottomMargin = 5
                    }
                    tag = "iv_verify_code"
                    // Tapping the image requests a new captcha, which is also the only retry after
                    // a failed load.
                    setOnClickListener { loadCaptcha() }
                })
            })
            addDivider(this)

            addView(Button(this@VerifyActivity).apply {
                tag = "submit"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = margin
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.bottomMargin = margin
                }
                gravity = Gravity.CENTER
                text = "提交认证"
                textSize = 16F
                background = ShapeFactory.roundRect(Color.parseColor("#0279FF"), Color.WHITE, 0, 72F)
                setTextColor(Color.WHITE)
                setOnClickListener { validateAndSubmit() }
            })

            addView(ProgressBar(this@VerifyActivity).apply {
                tag = "loading"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = margin
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.bottomMargin = margin
                }
                visibility = View.GONE
            })
            // This replaces the BOTTOM gravity set at the start of the block, so children narrower
            // than the layout, such as the wrap-content ProgressBar, are centred horizontally.
            gravity = Gravity.CENTER_HORIZONTAL

            addView(Button(this@VerifyActivity).apply {
                tag = "submitByMwzs"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.bottomMargin = margin
                }
                gravity = Gravity.CENTER
                text = "前往助手认证"
                textSize = 15F
                // screenSwitch is true when the extra is absent and null only without an intent;
                // == true hides the button in the null case.
                visibility = if(screenSwitch == true) View.VISIBLE else View.GONE
                background = ShapeFactory.roundRect(Color.WHITE, Color.parseColor("#0279FF"), 1, 72F)
                setTextColor(Color.parseColor("#0279FF"))
                setOnClickListener { launchAssistant() }
            })

            addView(TextView(this@VerifyActivity).apply {
                tag = "desc"
                textSize = 14F
                val textHel = TextHelper.start(this@VerifyActivity, "说明：若本机已安装")
                textHel.append("星辰助手app")
                textHel.newLine()
                textHel.append("并完成了实名认证，则可直接运行本游戏，无需重复认证。")
                text = textHel.build()
                visibility = if(screenSwitch == true) View.VISIBLE else View.GONE
                setTextColor(titleColor)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.topMargin = margin
                    it.bottomMargin = margin
                }
            })


            addView(TextView(this@VerifyActivity).apply {
                tag = "desc2"
                textSize = 14f
                text = "tips：出现反复认证的用户请授予“所有文件访问权限”(退出后重进游戏即可进行授权）。\n"
                // Shown only when both the targetVersion extra (0 when absent) and the device API
                // level are at least R (30).
                visibility = if ((targetVersion?:0) >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) View.VISIBLE else View.GONE
                setTextColor(titleColor)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.marginStart = margin
                    it.marginEnd = margin
                    it.bottomMargin = margin
                }
            })

        }
    }
    private val hintColor = Color.parseColor("#666666")
    private val dividerColor = Color.parseColor("#dedede")
    private val titleColor = Color.parseColor("#404040")
    /**
     * Six digits, an optional century 18–21, two year digits, month 01–12, day 01–31, three
     * digits, then a digit or uppercase X. Without the century the pattern spans 16 characters, so
     * after the 18-character check the century is in effect required. For example, six digits +
     * 19900715 + three digits + X passes, a month of 13 fails, and a lowercase x fails.
     */
    private val idCardPattern = "^\\d{6}(18|19|20|21)?\\d{2}((0[1-9])|(1[0-2]))((0[1-9])|([1-2]\\d)|(3[0-1]))\\d{3}(\\d|X)\$"

    /**
     * Requests a captcha through ApiClient; runs in onCreate, on image taps and after every
     * unsuccessful submit.
     */
    private fun loadCaptcha() = ApiClient.fetchCaptcha(object : Callback {
        override fun onFailure(call: Call, e: IOException) = runOnUiThread {
            // The sync icon replaces the captcha bitmap and the background is cleared, so an old
            // captcha is not left showing. Only timeouts get a toast; other IO errors just show
            // the icon.
            captchaImage.setImageResource(android.R.drawable.ic_popup_sync)
            captchaImage.background = null
            if (e is SocketTimeoutException) {
                showToast("当前网络较差，请检查网络后重试。")
            }
        }

        // The body is read on the callback's thread before switching to the UI thread; string()
        // consumes it, so it is read just this once.
        override fun onResponse(call: Call, response: Response) = response.body?.string().let {
            runOnUiThread {
                if (response.isSuccessful) {
                    // The captcha body is a data URI; the Base64 image follows the comma
                    try {
                        // get(1) takes the text between the first and second comma. A body with no
                        // comma, a missing body or bad Base64 throws here and lands in the catch
                        // toast.
                        Base64.decode(it?.split(",")?.get(1), Base64.DEFAULT).run {
                            // Clearing the image resource removes any sync icon, so only the
                            // bitmap background is visible.
                            captchaImage.setImageResource(0)
                            captchaImage.background = BitmapDrawable(resources, BitmapFactory.decodeByteArray(this, 0, this.size))
                        }
                    } catch (e: Exception) {
                        showToast("验证码获取失败")
                    }
                } else {
                    showToast("验证码获取失败")
                }

            }
        }
    })

    /**
     * Each lookup runs on first use, after setContentView; the cast throws if the tagged view is
     * of another type.
     */
    private val captchaImage by lazy { rootLayout.findViewWithTag<View>("iv_verify_code") as ImageView }
    private val nameInput by lazy { rootLayout.findViewWithTag<View>("et_name") as EditText }
    private val codeInput by lazy { rootLayout.findViewWithTag<View>("et_code") as EditText }
    private val idInput by lazy { rootLayout.findViewWithTag<View>("et_id") as EditText }
    private val loadingBar by lazy { rootLayout.findViewWithTag<View>("loading") as ProgressBar }
    private val submitButton by lazy { rootLayout.findViewWithTag<View>("submit") as Button }
    private val descBar by lazy { rootLayout.findViewWithTag<View>("desc") as ProgressBar }
    private val assistButton by lazy { rootLayout.findViewWithTag<View>("submitByMwzs") as Button }
    private val screenSwitch by lazy { this.intent?.getBooleanExtra("screen_switch", true) }
    private val targetVersion by lazy { this.intent?.getIntExtra("targetVersion", 0) }

    // A second back press shortly after the first leaves the screen
    private var mBackPressedTime by ExitObserver(0L, 0L, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(rootLayout)

        loadCaptcha()
    }

    /**
     * The checks run in order and only the first failing one shows a toast, so an offline device
     * reports only the network message.
     */
    private fun validateAndSubmit() {
        val name = nameInput.text.toString()
        val idCard = idInput.text.toString()

        when {
            !NetworkUtils.isNetworkAvailable(this) -> showToast("当前网络不可用，请检查配置后重试")
            name.isEmpty() -> showToast("请输入您的真实姓名")
            idCard.isEmpty() -> showToast("请输入您的身份证号")
            NetworkUtils.hasInvalidNameChars(name) -> showToast("姓名中不能输入数字、英文或特殊字符")
            // Length is tested before the pattern so a wrong-length number gets a length-specific
            // message rather than the generic one.
            idCard.length < 18 -> showToast("当前输入的身份证号小于18位")
            idCard.length > 18 -> showToast("当前输入的身份证号大于18位")
            !NetworkUtils.matchesRegex(idCardPattern, idCard) -> showToast("请输入有效的身份证号码")
            // Locally the captcha is only required to be exactly 4 characters; its value goes to
            // submitVerify as a separate argument. The name has dots turned into middle dots and
            // spaces removed, so "A.B C" is sent as "A·BC".
            codeInput.text.toString().length == 4 ->
                    submitVerification(name.replace(".", "·").replace(" ", ""), idCard)
            else -> showToast("请输入正确的验证码")
        }
    }

    /**
     * Public helper with a long duration by default; the callbacks pass it server text as well as
     * fixed messages.
     */
    fun showToast(message: String?, time: Int = Toast.LENGTH_LONG) {
        Toast.makeText(this, message, time).show()
    }

    private fun submitVerification(realName: String, idCard: String) {
        // ANDROID_ID goes through StringCodec.encode before being placed in the JSON as device_id.
        @SuppressLint("HardwareIds") val androidId =
            StringCodec.encode(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));

        // The request body is assembled with string templates, inserting each value between quotes
        // as it stands.
        val json = "{\"device_id\":\"${androidId}\",\"game_sign\":\"${NetworkUtils.gameSign(this)}\",\"package_name\":\"$packageName\",\"real_name\":\"$realName\",\"id_card\":\"$idCard\"}"
        // Hiding the submit button blocks a second submit while this request runs; both callbacks
        // call hideLoading to bring it back.
        showLoading()
        ApiClient.submitVerify(
            json, codeInput.text.toString(),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        hideLoading()
                        showToast("当前网络拥挤，请稍后重试")
                        // Every failure path loads a new captcha, so the next attempt starts with
                        // a fresh image.
                        loadCaptcha()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A missing body becomes the text "null" through toString(); JSONObject
                    // rejects it, and the catch reloads the captcha.
                    val body = response.body?.string().toString()
                    runOnUiThread {
                        hideLoading()
                        if (response.isSuccessful) {
                            try {
                                JSONObject(body).apply {
                                    val code = getInt("errcode")
                                    val errmsg = getString("errmsg")
                                    // errmsg is shown for every parsed reply, whether or not
                                    // errcode is 0.
                                    showToast(errmsg)
                                    when (code) {
                                        0 -> {
                                            // getJSONObject and getString throw JSONException when
                                            // a key is absent, so a missing data, result or token
                                            // ends in the catch. Only an empty token reaches the
                                            // failure toast.
                                            val token = getJSONObject("data")
                                                ?.getJSONObject("result")
                                                ?.getString("token")
                                            if (!token.isNullOrEmpty()) {
                                                SessionManager.saveToken(token)
                                                // The token is saved before the splash screen is
                                                // launched.
                                                BelnotraSplashActivity.launch(this@VerifyActivity)
                                            } else showToast("实名认证失败，请稍后再试")
                                        }
                                        // Code 997 and all other non-zero codes do the same thing,
                                        // reloading the captcha.
                                        997 -> {
                                            loadCaptcha()
                                        }
                                        else -> {
                                            loadCaptcha()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                loadCaptcha()
                            }
                        } else {
                            loadCaptcha()
                        }
                    }
                }
            })
    }


    /**
     * Returning true consumes the back key, so the default handling never sees it; a back press
     * only stores the current time into the delegated property.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mBackPressedTime = System.currentTimeMillis()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }

    /**
     * Builds a 2-pixel line with the side margins, adds it to parent and returns it.
     */
    private fun addDivider(parent: ViewGroup) = View(this).apply {
        background = ColorDrawable(dividerColor)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 2).also {
            it.marginStart = margin
            it.marginEnd = margin
        }
    }.also { parent.addView(it) }

    /**
     * Launches the helper app's package if it is installed, otherwise opens its download address;
     * the activity finishes in both cases.
     */
    private fun launchAssistant() {
        if (NetworkUtils.isAppInstalled(this, "com.shanling.mwzs")) {
            NetworkUtils.launchApp(this, "com.shanling.mwzs")
        } else {
            NetworkUtils.openUrl(this, "https://downloads.example/apk/assistant/assistant.apk")
        }
        finish()
    }

    /**
     * showLoading and hideLoading swap the spinner and the submit button, so exactly one of them
     * is visible at a time.
     */
    private fun showLoading() {
        loadingBar.visibility = View.VISIBLE
        submitButton.visibility = View.GONE
    }

    private fun hideLoading() {
        loadingBar.visibility = View.GONE
        submitButton.visibility = View.VISIBLE
    }
}
