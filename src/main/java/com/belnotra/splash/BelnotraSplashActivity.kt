package com.belnotra.splash

import app.common.core.util.ApiClient
import app.common.core.util.DialogHelper
import app.common.core.util.NetworkUtils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.widget.ImageView
import android.widget.TextView

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException

import org.json.JSONObject

@SuppressLint("CustomSplashScreen")
class BelnotraSplashActivity : Activity() {

    fun fetchSplashConfig(
        view: TextView? = null
    ) {
        ApiClient.request(this, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    if (e is SocketTimeoutException){
                        showToast("当前网络较差，请检查网络后重试。")
                    }
                    view?.isEnabled = true
                    showOfflineDialog()
                    getSplashView().postDelayed({
                        enterGame()
                    },2000)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    view?.isEnabled = true
                    try {
                        val json = JSONObject(responseBody.toString())
                        val status = json.getInt("status")
                        val msg = json.getString("msg")
                        val data = json.getJSONObject("data")
                        val startScreen = data.getInt("open_start_screen")//开启启动页
                        val openAuth = data.getInt("open_authentication")//开启实名认证
                        memo = data.getString("memo")
                        screenSwitch = startScreen == 1
                        authFlag = openAuth == 1
                        runOnUiThread {
                            if (status==1){
                                if (screenSwitch){
                                    showOfflineDialog()
                                }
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
                    }
                }else{
                    enterGame()
                }
            }
        })
    }


    private fun checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showOfflineDialog()
            requestManagePermission()
        } else {
            fetchSplashConfig()
        }
    }

    private fun setPageIndex(index: Int) {
        pageIndex = index
    }

    // 显示网络提醒和实名认证对话框
    private fun showRealNameDialog() {
        // 构建提示文字并追加说明文本
        val msgBuilder = DialogHelper.create(this,str = "根据相关政策要求，游戏前需实名，请打开网络后重新进入游戏验证。\n\n提示：部分需断网游戏，可安装")
        msgBuilder.addText("星辰盒子")
        msgBuilder.addLineBreak()
        msgBuilder.addText("进行实名验证，验证完成后，可断网直接进入游戏。\n\ntips：出现反复认证的用户请授予“所有文件访问权限”(退出后重进游戏即可进行授权）。")
        // 构建 SpannableStringBuilder
        val messageBuilder: SpannableStringBuilder = msgBuilder.build()

        val alertBuilder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        val updateDialog = alertBuilder
            .setView(
                DialogView(
                    title = "网络提醒和实名认证",
                    message = messageBuilder,
                    btnName = "直接退出",
                    listener = {
                        dialog?.dismiss()
                        handleUpdateChoice(false)},
                    btnName2 = "前往助手并退出",
                    listener2 = {
                        dialog?.dismiss()
                        handleUpdateChoice(true)
                    },
                    gravity = true,
                    clickListener = {
                        if (!NetworkUtils.isNetworkAvailable(this)) {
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
        dialog = updateDialog
        updateDialog.show()
    }
    companion object ActivityLauncher {
        fun launch(
            context: Context,
            className: String = "com.sj.commandmonster.android.mobile.CommandMonster"
        ) {
            val intent = Intent().apply { setClassName(context, className) }
            context.startActivity(intent)
            (context as Activity).apply {
                finish()
                overridePendingTransition(0, 0)
            }
        }
    }

    private val imageView by lazy {
        ImageView(this).apply {
            setBackgroundColor(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }
    private var pageIndex = 0
    private var dialog: AlertDialog? = null
    private var screenSwitch = true
    private var memo = "说明：若本机已安装<b>星辰盒子app</b>并完成了实名认证，则可直接运行本游戏，无需重复认证。"
    private var authFlag = true
}
