package com.belnotra.splash

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.sdk.common.util.NetworkUtils
import app.sdk.common.util.SessionManager

@SuppressLint("CustomSplashScreen")
class BelnotraSplashActivity : Activity() {

    companion object {
        /** Launch the game's main [Activity] and finish this splash screen. */
        fun launch(context: Context, className: String = "com.sj.commandmonster.android.mobile.CommandMonster") {
            val intent = Intent()
            intent.setClassName(context, className)
            context.startActivity(intent)
            (context as Activity).finish()
            context.overridePendingTransition(0, 0)
        }
    }

    /** Target SDK level used for Android 11+ storage permission flows. */
    var pageIndex = 0

    /** All-files-access prompt; built once and shown again on later checks. */
    var dialog: AlertDialog? = null

    /** Sent as "screen_switch"; also selects the hand-off delay. */
    var screenSwitch = true

    /** Second flag handed to the delayed hand-off. */
    var authFlag = true

    val imageView: Lazy<ImageView> = lazy { ImageView(this) }

    fun showToast(message: String, duration: Int) {
        Toast.makeText(this, message, duration).show()
    }

    fun launchVerifyActivity() {
        Intent(this, VerifyActivity::class.java).apply {
            putExtra("screen_switch", screenSwitch)
            putExtra("auth_desc", memo)
            putExtra("targetVersion", pageIndex)
            startActivity(this)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    fun checkAllFilesAccess() {
        when {
            pageIndex < 30 -> proceedWithDelay()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                if (Environment.isExternalStorageManager()) {
                    proceedWithDelay()
                } else {
                    if (dialog == null) {
                        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                            .setView(
                                DialogView(
                                    title = "授权提醒",
                                    content = "游戏申请获取“所有文件访问权限”以帮助您快速验证实名认证，是否允许？",
                                    posLabel = "前往授权",
                                    onPositiveClick = {
                                        getDialog(this)?.dismiss()
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                                            startActivityForResult(
                                                Intent(
                                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                                    Uri.parse("package:${packageName}")
                                                ), 2025
                                            )
                                        } else {
                                            invokeSecondStep(this)
                                        }
                                    },
                                    negLabel = "暂不授权",
                                    onNegativeClick = {
                                        getDialog(this)?.dismiss()
                                        invokeSecondStep(this)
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

    fun checkStorageAccess() {
        when {
            pageIndex < 30 -> delayThenEnter(screenSwitch, authFlag)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                Environment.isExternalStorageManager().toString()
                if (Environment.isExternalStorageManager()) {
                    delayThenEnter(screenSwitch, authFlag)
                } else {
                    if (dialog == null) {
                        dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                            .setView(
                                DialogView(
                                    title = "授权提醒",
                                    content = "游戏申请获取“所有文件访问权限”以帮助您快速验证实名认证，是否允许？",
                                    posLabel = "前往授权",
                                    onPositiveClick = {
                                        getDialog(this)?.dismiss()
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                                            startActivityForResult(
                                                Intent(
                                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                                    Uri.parse("package:${packageName}")
                                                ), 1025
                                            )
                                        } else invokeOpenNextScreen(this, getStartScreenOpen(this), getAuthenticationOpen(this))
                                    },
                                    negLabel = "暂不授权", onNegativeClick = {
                                        getDialog(this)?.dismiss()
                                        invokeOpenNextScreen(this, getStartScreenOpen(this), getAuthenticationOpen(this))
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
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.attributes = layoutParams
        super.onCreate(savedInstanceState)
        setContentView(splashView)
        setPageIndex(17)
        checkNetwork()
    }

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
        if (dialog != null) {
            checkStorageAccess()
        }
    }

    fun delayThenEnter(skipIntro: Boolean, realNameDone: Boolean) {
        splashView.postDelayed(
            { onRetryClicked(realNameDone, this) },
            if (skipIntro) 2000L else 0L
        )
    }

    fun enterGame() {
        if (SessionManager.isLoggedIn()) launch(this)
        else launchVerifyActivity()
    }

    fun proceedWithDelay() {
        if (SessionManager.isLoggedIn()) {
            launch(this)
        } else splashView.postDelayed(
            { onRealNameSelected(this) },
            2000L
        )
    }

    fun requestReadPermission() {
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission), 1024)
        } else {
            checkStorageAccess()
        }
    }

    fun requestManagePermission() {
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission), 2024)
        } else {
            checkAllFilesAccess()
        }
    }

    fun handleUpdateChoice(agreed: Boolean) {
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
                        "http://download.app-box.example/apk/box/box_526-0_nxyxsmrz.apk"
                    )
                }
            }
        }
        finish()
    }

    val storagePermission: String
        get() = when {
            pageIndex >= 33 && Build.VERSION.SDK_INT >= 33 -> {
                Manifest.permission.READ_MEDIA_VIDEO
            }

            else -> Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

    val splashView: ImageView
        get() = imageView.value

}
