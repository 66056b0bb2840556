/*
 * Shows the group chat layout only, with no logic beyond setting it as the content view.
 */
package com.sr.ghostnexus

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class GroupChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_chat)
    }
}
