/*
 * Enumerates the three destination kinds a downloadable model entry can be assigned.
 */
package com.sr.ghostnexus.ai

enum class AiDownloadDestination {
    MODEL_LIBRARY,
    IMAGE_MODULE,
    IMAGE_MODEL_LIBRARY
}
