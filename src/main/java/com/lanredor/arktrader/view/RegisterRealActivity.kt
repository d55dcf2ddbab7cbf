package com.lanredor.arktrader.view

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.lanredor.arktrader.R
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.AppConfig
import com.lanredor.arktrader.data.repository.UserRepository
import com.lanredor.arktrader.databinding.ActivityRegisterRealBinding

class RegisterRealActivity : BaseActivity() {

    private lateinit var binding: ActivityRegisterRealBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterRealBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        binding.webviewRegister.setBackgroundColor(Color.BLACK)
        binding.webviewRegister.settings.allowFileAccessFromFileURLs = true
        binding.webviewRegister.settings.textZoom = 100
        // Only when the current language is "ar" (any case) is the navigation icon replaced with
        // the forward drawable.
        if (AppManager.getInstance().currentLanguage().equals("ar", ignoreCase = true)) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }
        // Setting even an empty WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        binding.webviewRegister.webChromeClient = object : WebChromeClient() {}
        binding.webviewRegister.webViewClient = object : WebViewClient() {}
        // A missing URL extra becomes an empty string, so the later prefix check still runs.
        var scannedUrl = intent.getStringExtra("URL")?:""
        val appendDetails = intent.getStringExtra("AppendDetails")
        val title = intent.getStringExtra("IntentTitle")
        supportActionBar?.title = title
        // Pass the first account's user name and id to the page as query parameters
        if (!appendDetails.isNullOrEmpty() && appendDetails.toBoolean()){
            // Assumes at least one account is loaded and always uses index 0.
            val userName = UserRepository.accounts[0].userName
            val accountId = UserRepository.accounts[0].accountId
            // One trailing slash is removed, so "host/reg/" becomes "host/reg?username=…&id=…".
            if (scannedUrl.endsWith("/")){
                scannedUrl = scannedUrl.dropLast(1)
            }
            scannedUrl = Uri.parse(scannedUrl).buildUpon().appendQueryParameter("username", userName)
                .appendQueryParameter("id", accountId).build().toString()
        }
        if (!scannedUrl.startsWith("http://") && !scannedUrl.startsWith("https://")){
            scannedUrl =  "http://${scannedUrl}"
        }
        binding.webviewRegister.loadUrl(scannedUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
