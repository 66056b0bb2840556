package com.sr.ghostnexus

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val SPLASH_DELAY: Long = 2000 // 2 seconds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Waits SPLASH_DELAY (2000 ms) and then opens the chat activity.
        Handler(Looper.getMainLooper()).postDelayed({
            // After delay, start your main activity
            val intent = Intent(this, EncryptedChatActivity::class.java)
            startActivity(intent)
            // The splash is finished so that back from the chat screen does not return here.
            finish() // Close SplashActivity so user can't go back to it
        }, SPLASH_DELAY)
    }
}
