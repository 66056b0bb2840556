package com.sr.ghostnexus.ui

/**
 * Updates the chat bubble with image generation progress (e.g.
 * "Generating image (label)... (4/20)") as step callbacks arrive. Mirrors
 * [AiFragmentSendPromptTokenCallback] but writes the formatted progress string
 * instead of appending tokens.
 */
class AiFragmentSendImagePromptProgressCallback(
    private val fragment: AiFragment,
    private val preset: AiFragment.ImageGenPreset,
) : (Int, Int) -> Unit {
    override fun invoke(current: Int, total: Int) {
        // Callbacks arrive off the main thread, and the view may be gone by the time this runs, so
        // the binding is checked inside.
        fragment.activity?.runOnUiThread {
            if (fragment._binding == null) return@runOnUiThread
            // Steps can report past the total; clamping keeps the label from showing e.g. 21/20,
            // and it is capped at 20/20 instead.
            val clamped = current.coerceAtMost(total)
            val progressText = "Generating image (${preset.label})... ($clamped/$total)"
            fragment.currentAssistantMessage?.text = progressText
            fragment.currentAssistantView?.text = progressText
            fragment.scrollChatToBottom()
        }
    }
}
