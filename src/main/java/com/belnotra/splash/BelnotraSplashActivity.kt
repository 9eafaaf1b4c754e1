/*
 * Shows a white full-screen splash, then decides whether to enter the game directly or to go
 * through a real-name verification screen. onCreate checks connectivity. When offline, it shows a
 * network/real-name dialog and requests a storage permission. When online, it fetches a remote
 * config whose flags (screenSwitch, authFlag) and memo text are stored in fields. Those fields
 * then steer the storage-permission requests, the optional all-files-access prompt and the delayed
 * hand-off. The hand-off ends in either launch (the game activity) or launchVerifyActivity, chosen
 * by SessionManager login state.
 */
package com.belnotra.splash

import game.sdk.base.util.ApiClient
import game.sdk.base.util.TextHelper
import game.sdk.base.util.NetworkUtils
import game.sdk.base.util.SessionManager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException

import org.json.JSONObject

@SuppressLint("CustomSplashScreen")
class BelnotraSplashActivity : Activity() {

    /**
     * Loads the splash config through ApiClient and turns it into the screenSwitch, authFlag and
     * memo fields before choosing the next step. view is an optional control that is re-enabled on
     * failure and on any successful HTTP response. Only status 1 moves on; any other status only
     * shows msg as a toast and leaves the user on the splash.
     */
    fun fetchSplashConfig(
        view: TextView? = null
    ) {
        ApiClient.request(this, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    // A timeout gets an extra weak-network toast; every IOException, timeout or
                    // not, then shows the offline dialog and calls enterGame 2000 ms later.
                    if (e is SocketTimeoutException){
                        showToast("当前网络较差，请检查网络后重试。")
                    }
                    view?.isEnabled = true
                    showOfflineDialog()
                    splashView.postDelayed({
                        enterGame()
                    },2000)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response skips parsing and goes straight to enterGame with the current
                // field values.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    view?.isEnabled = true
                    try {
                        // A null body becomes the text "null", which is not a JSON object. Missing
                        // or mistyped keys make getInt, getString or getJSONObject throw. In both
                        // cases the catch below still calls enterGame.
                        val json = JSONObject(responseBody.toString())
                        val status = json.getInt("status")
                        val msg = json.getString("msg")
                        val data = json.getJSONObject("data")
                        val startScreen = data.getInt("open_start_screen")//开启启动页
                        val openAuth = data.getInt("open_authentication")//开启实名认证
                        memo = data.getString("memo")
                        // Only the exact value 1 turns a flag on. Example: open_start_screen 1 and
                        // open_authentication 0 give screenSwitch true and authFlag false, so the
                        // dialog shows and delayThenEnter(true, false) launches the game after
                        // 2000 ms.
                        screenSwitch = startScreen == 1
                        authFlag = openAuth == 1
                        // Parsing runs on the OkHttp callback thread, while dialogs and permission
                        // requests are posted to the UI thread here.
                        runOnUiThread {
                            if (status==1){
                                if (screenSwitch){
                                    showOfflineDialog()
                                }
                                // With real-name checking on, the storage-permission chain
                                // (request code 1024, then checkStorageAccess) decides when to
                                // continue.
                                if (authFlag){
                                    requestReadPermission()
                                }else{
                                    delayThenEnter(screenSwitch,authFlag)
                                }
                            }else{
                                showToast(msg)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        enterGame()
                    }
                }else{
                    enterGame()
                }
            }
        })
    }


    /**
     * Offline, the dialog is shown and the all-files path via request code 2024 starts at the same
     * time; online, the config fetch decides instead.
     */
    private fun checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showOfflineDialog()
            requestManagePermission()
        } else {
            fetchSplashConfig()
        }
    }

    private fun setTargetVersion(version: Int) {
        targetVersion = version
    }

    // 显示网络提醒和实名认证对话框
    private fun showOfflineDialog() {
        // 构建提示文字并追加说明文本
        val msgBuilder = TextHelper.start(this,str = "根据相关政策要求，游戏前需实名，请打开网络后重新进入游戏验证。\n\n提示：部分需断网游戏，可安装")
        msgBuilder.append("星辰盒子")
        msgBuilder.newLine()
        msgBuilder.append("进行实名验证，验证完成后，可断网直接进入游戏。\n\ntips：出现反复认证的用户请授予“所有文件访问权限”(退出后重进游戏即可进行授权）。")
        // 构建 SpannableStringBuilder
        val messageBuilder: SpannableStringBuilder = msgBuilder.build()

        // setCancelable(false) below means back or an outside tap cannot close it, so the user
        // must exit, go to the assistant or reload.
        val alertBuilder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        val updateDialog = alertBuilder
            .setView(
                DialogView(
                    title = "网络提醒和实名认证",
                    content = messageBuilder,
                    leftText = "直接退出",
                    leftClick = {
                        dialog?.dismiss()
                        handleAssistantChoice(false)},
                    rightText = "前往助手并退出",
                    rightClick = {
                        dialog?.dismiss()
                        handleAssistantChoice(true)
                    },
                    showReload = true,
                    onReload = {
                        if (!NetworkUtils.isNetworkAvailable(this)) {
                            // Reload retries fetchSplashConfig only when the network is up;
                            // otherwise it just shows this toast.
                            showToast("当前网络不可用，请检查配置后重试")
                        } else {
                            fetchSplashConfig()
                        }
                    },
                    context = this
                )
            )
            .setCancelable(false)
            .create()
        // The button lambdas read dialog when clicked, so storing the instance here before show is
        // what lets them dismiss it.
        dialog = updateDialog
        updateDialog.show()
    }
    /**
     * Called unqualified as launch(this) from the activity. context is cast to Activity after
     * startActivity, so a non-Activity context starts the game and then throws ClassCastException.
     */
    companion object ActivityLauncher {
        /** Launch the game's main [Activity] and finish this splash screen. */
        fun launch(
            context: Context,
            className: String = "com.sj.commandmonster.android.mobile.CommandMonster"
        ) {
            // setClassName resolves the target by name at run time against the context's package,
            // so a className that is not a declared activity fails in startActivity.
            val intent = Intent().apply { setClassName(context, className) }
            context.startActivity(intent)
            (context as Activity).apply {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Created on the first read of splashView, which happens in setContentView during onCreate;
     * the postDelayed hand-offs later run through this same view.
     */
    private val imageView by lazy {
        ImageView(this).apply {
            setBackgroundColor(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }
    /** Target SDK level used for Android 11+ storage permission flows. */
    private var targetVersion = 0
    /** All-files-access prompt; built once and shown again on later checks. */
    private var dialog: AlertDialog? = null
    /** Sent as "screen_switch"; also selects the hand-off delay. */
    private var screenSwitch = true
    /**
     * Default text that stays in place until a config response parses; data.memo then overwrites
     * it, and whichever value is current goes to VerifyActivity as "auth_desc".
     */
    private var memo = "说明：若本机已安装<b>星辰盒子app</b>并完成了实名认证，则可直接运行本游戏，无需重复认证。"
    /** Second flag handed to the delayed hand-off. */
    private var authFlag = true

    fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, message, duration).show()
    }

    /**
     * Hands the current screenSwitch, memo and targetVersion to VerifyActivity as extras, then
     * finishes the splash with no transition animation, so these fields must be set before this
     * runs.
     */
    fun launchVerifyActivity() {
        Intent(this, VerifyActivity::class.java).apply {
            putExtra("screen_switch", screenSwitch)
            putExtra("auth_desc", memo)
            putExtra("targetVersion", targetVersion)
            startActivity(this)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * With the targetVersion set in onCreate (JELLY_BEAN_MR1, API 17, below R, API 30), the first
     * branch is taken and this goes straight to proceedWithDelay. The middle branch applies only
     * when targetVersion is R or higher and the device runs R or later. The else covers such a
     * targetVersion on an older device.
     */
    fun checkAllFilesAccess() {
        when {
            targetVersion < Build.VERSION_CODES.R -> proceedWithDelay()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (Environment.isExternalStorageManager()) {
                    proceedWithDelay()
                } else {
                    // The prompt is built only when dialog is null and is reused afterwards. Its
                    // left button opens the system all-files-access page for this package with
                    // request code 2025; its right button skips and proceeds.
                    if (dialog == null) {
                        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                            .setView(
                                DialogView(
                                    title = "授权提醒",
                                    content = "游戏申请获取“所有文件访问权限”以帮助您快速验证实名认证，是否允许？",
                                    leftText = "前往授权",
                                    leftClick = {
                                        dialog?.dismiss()
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                                            startActivityForResult(
                                                Intent(
                                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                                    Uri.parse("package:${packageName}")
                                                ), 2025
                                            )
                                        } else {
                                            proceedWithDelay()
                                        }
                                    },
                                    rightText = "暂不授权",
                                    rightClick = {
                                        dialog?.dismiss()
                                        proceedWithDelay()
                                    },
                                    context = this
                                )
                            )
                            .setCancelable(false)
                            .create()
                    }
                    dialog?.show()
                }
            }

            else -> proceedWithDelay()
        }
    }

    /**
     * Same decision tree as checkAllFilesAccess, but each exit goes to delayThenEnter with the
     * config flags, and the settings page uses request code 1025.
     */
    fun checkStorageAccess() {
        when {
            targetVersion < Build.VERSION_CODES.R -> delayThenEnter(screenSwitch, authFlag)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (Environment.isExternalStorageManager()) {
                    delayThenEnter(screenSwitch, authFlag)
                } else {
                    if (dialog == null) {
                        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                            .setView(
                                DialogView(
                                    title = "授权提醒",
                                    content = "游戏申请获取“所有文件访问权限”以帮助您快速验证实名认证，是否允许？",
                                    leftText = "前往授权",
                                    leftClick = {
                                        dialog?.dismiss()
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                                            startActivityForResult(
                                                Intent(
                                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                                    Uri.parse("package:${packageName}")
                                                ), 1025
                                            )
                                        } else delayThenEnter(screenSwitch, authFlag)
                                    },
                                    rightText = "暂不授权", rightClick = {
                                        dialog?.dismiss()
                                        delayThenEnter(screenSwitch, authFlag)
                                    },
                                    context = this
                                )
                            )
                            .setCancelable(false)
                            .create()
                    }
                    dialog?.show()

                }
            }

            else -> delayThenEnter(screenSwitch, authFlag)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        val layoutParams = window.attributes
        // The fullscreen flag is written into the window attributes before super.onCreate and
        // setContentView run.
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.attributes = layoutParams
        super.onCreate(savedInstanceState)
        setContentView(splashView)
        // Fixes targetVersion at API 17. This sends both storage checks down their pre-R branches
        // and makes storagePermission resolve to WRITE_EXTERNAL_STORAGE.
        setTargetVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)
        checkNetwork()
    }

    /**
     * Codes 1024 and 2024 come from requestReadPermission and requestManagePermission. A denial,
     * or an empty result from an interrupted request, finishes the activity. Codes 1025 and 2025
     * match the settings-page codes and re-run the matching check until all-files access is
     * granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        val sdkVersion = Build.VERSION.SDK_INT
        when (requestCode) {
            2024 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAllFilesAccess()
                } else finish()
            }

            1025 -> {
                if (sdkVersion >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        delayThenEnter(screenSwitch, authFlag)
                    } else checkStorageAccess()
                }
            }

            1024 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStorageAccess()
                } else finish()
            }

            2025 -> {
                if (sdkVersion >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        proceedWithDelay()
                    } else checkAllFilesAccess()
                }
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // dialog?.isShowing is null when no dialog exists, and null == false is false. So this
        // re-runs checkStorageAccess only when a dialog has been created and is not currently
        // shown, such as after returning from the settings page.
        if (dialog?.isShowing == false) {
            checkStorageAccess()
        }
    }

    /**
     * The delay is 2000 ms when the start screen is on and 0 otherwise. realNameRequired true
     * routes through enterGame, which picks the game or verification by login state; false
     * launches the game directly. Example: delayThenEnter(false, true) calls enterGame on the next
     * pass of the message queue.
     */
    fun delayThenEnter(showStartScreen: Boolean, realNameRequired: Boolean) {
        splashView.postDelayed(
            { if (realNameRequired) enterGame() else launch(this) },
            if (showStartScreen) 2000L else 0L
        )
    }

    /**
     * A logged-in session goes straight to the game; otherwise the verification screen opens.
     */
    fun enterGame() {
        if (SessionManager.isLoggedIn()) launch(this)
        else launchVerifyActivity()
    }

    /**
     * Unlike enterGame, the not-logged-in path waits 2000 ms before verification, while a
     * logged-in session launches immediately.
     */
    fun proceedWithDelay() {
        if (SessionManager.isLoggedIn()) {
            launch(this)
        } else splashView.postDelayed(
            { launchVerifyActivity() },
            2000L
        )
    }

    /**
     * Request code 1024 routes the answer to checkStorageAccess in onRequestPermissionsResult.
     * When the permission is already granted, the system prompt is skipped and the check is called
     * directly.
     */
    fun requestReadPermission() {
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission), 1024)
        } else {
            checkStorageAccess()
        }
    }

    /**
     * Mirrors requestReadPermission with code 2024, which leads to checkAllFilesAccess instead.
     */
    fun requestManagePermission() {
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission), 2024)
        } else {
            checkAllFilesAccess()
        }
    }

    /**
     * When agreed is true, this opens the assistant app if it is installed. Otherwise it opens a
     * download page or a direct package download, depending on NetworkUtils.prefersWebDownload.
     * Both choices end by finishing the splash without entering the game.
     */
    fun handleAssistantChoice(agreed: Boolean) {
        if (agreed) {
            when {
                NetworkUtils.isAppInstalled(this, "com.shanling.mwzs") -> {
                    NetworkUtils.launchApp(this, "com.shanling.mwzs")
                }

                NetworkUtils.prefersWebDownload() -> {
                    NetworkUtils.openUrl(this, "https://m.app-portal.example/xiazai.html")
                }

                else -> {
                    NetworkUtils.openUrl(
                        this,
                        "https://download.app-box.example/apk/box/box_526-0_nxyxsmrz.apk"
                    )
                }
            }
        }
        finish()
    }

    /**
     * Recomputed on each read. READ_MEDIA_VIDEO is chosen only when both targetVersion and the
     * device are TIRAMISU (API 33) or higher; with targetVersion 17 from onCreate, it is
     * WRITE_EXTERNAL_STORAGE.
     */
    val storagePermission: String
        get() = when {
            targetVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                Manifest.permission.READ_MEDIA_VIDEO
            }

            else -> Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

    /**
     * Public alias for the lazy imageView; the first read forces its creation.
     */
    val splashView: ImageView
        get() = imageView

}
