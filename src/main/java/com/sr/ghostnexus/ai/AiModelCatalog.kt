/*
 * Holds a fixed, in-code list of six downloadable model entries. Each entry pairs a display title
 * and subtitle with a target file name, a direct download URL, an approximate byte size and the
 * destination value that classifies it. The list is built once, when the object is first accessed,
 * and is not changed at runtime.
 */
package com.sr.ghostnexus.ai

/**
 * Declared as a Kotlin object, so every caller reads the same single featuredModels instance.
 */
object AiModelCatalog {
    /**
     * Entries appear in listing order and every id is distinct. Each fileName equals the last URL
     * path segment before the query string, so editing one without the other breaks that match.
     * Two entries target MODEL_LIBRARY, one targets IMAGE_MODULE and three target
     * IMAGE_MODEL_LIBRARY. approxSizeBytes values are plain byte counts; for example, 807,694,464
     * bytes is about 770 MiB.
     */
    val featuredModels: List<DownloadableAiModel> = listOf(
        DownloadableAiModel(
            id = "llama32_1b_q4km",
            title = "Llama-3.2-1B-Instruct (Q4_K_M)",
            subtitle = "Recommended starter model for local chat",
            fileName = "Llama-3.2-1B-Instruct-Q4_K_M.gguf",
            downloadUrl = "https://huggingface.co/bartowski/Llama-3.2-1B-Instruct-GGUF/resolve/main/Llama-3.2-1B-Instruct-Q4_K_M.gguf?download=true",
            approxSizeBytes = 807_694_464L,
            destination = AiDownloadDestination.MODEL_LIBRARY
        ),
        DownloadableAiModel(
            id = "qwen3_vl_2b_q4km",
            title = "Qwen3-VL-2B-Instruct (Q4_K_M)",
            subtitle = "Vision-language core model",
            fileName = "Qwen3VL-2B-Instruct-Q4_K_M.gguf",
            downloadUrl = "https://huggingface.co/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/Qwen3VL-2B-Instruct-Q4_K_M.gguf?download=true",
            approxSizeBytes = 1_107_409_952L,
            destination = AiDownloadDestination.MODEL_LIBRARY
        ),
        DownloadableAiModel(
            id = "qwen3_vl_2b_mmproj_f16",
            title = "Qwen3-VL mmproj (F16)",
            subtitle = "Projector file needed for vision mode",
            fileName = "mmproj-Qwen3VL-2B-Instruct-F16.gguf",
            downloadUrl = "https://huggingface.co/Qwen/Qwen3-VL-2B-Instruct-GGUF/resolve/main/mmproj-Qwen3VL-2B-Instruct-F16.gguf?download=true",
            approxSizeBytes = 819_394_848L,
            destination = AiDownloadDestination.IMAGE_MODULE
        ),
        DownloadableAiModel(
            id = "anythingv5_cpu_mnn",
            title = "Anything V5 (Image Gen CPU)",
            subtitle = "Stable Diffusion pack from huggingface.co/xororz/sd-mnn",
            fileName = "AnythingV5.zip",
            downloadUrl = "https://huggingface.co/xororz/sd-mnn/resolve/main/AnythingV5.zip?download=true",
            approxSizeBytes = 1_191_044_427L,
            destination = AiDownloadDestination.IMAGE_MODEL_LIBRARY
        ),
        DownloadableAiModel(
            id = "absolutereality_cpu_mnn",
            title = "Absolute Reality (Image Gen CPU)",
            subtitle = "Photorealistic Stable Diffusion pack from huggingface.co/xororz/sd-mnn",
            fileName = "AbsoluteReality.zip",
            downloadUrl = "https://huggingface.co/xororz/sd-mnn/resolve/main/AbsoluteReality.zip?download=true",
            approxSizeBytes = 1_190_041_452L,
            destination = AiDownloadDestination.IMAGE_MODEL_LIBRARY
        ),
        DownloadableAiModel(
            id = "chilloutmix_cpu_mnn",
            title = "ChilloutMix (Image Gen CPU)",
            subtitle = "Stable Diffusion pack from huggingface.co/xororz/sd-mnn",
            fileName = "ChilloutMix.zip",
            downloadUrl = "https://huggingface.co/xororz/sd-mnn/resolve/main/ChilloutMix.zip?download=true",
            approxSizeBytes = 1_203_917_293L,
            destination = AiDownloadDestination.IMAGE_MODEL_LIBRARY
        )
    )
}
