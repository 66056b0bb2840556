package com.sr.ghostnexus.ui

class AiFragmentSendPromptTokenCallback(
    private val fragment: AiFragment,
) : (String) -> Unit {
    /**
     * Runs on the UI thread and does nothing once the view binding has been cleared.
     */
    override fun invoke(token: String) {
        fragment.activity?.runOnUiThread {
            if (fragment._binding != null) {
                // The model text is the running buffer; each token is appended to it and the same
                // string is mirrored into the view.
                val updated = (fragment.currentAssistantMessage?.text ?: "") + token
                fragment.currentAssistantMessage?.text = updated
                fragment.currentAssistantView?.text = updated
                fragment.scrollChatToBottom()
            }
        }
    }
}
