/*
 * Exposes the repository's formatBytes as a reusable (Long) -> String function object.
 */
package com.sr.ghostnexus.ui

import com.sr.ghostnexus.ai.AiModelRepository

class FormatModuleBytes1(private val receiver: AiModelRepository) : (Long) -> String by receiver::formatBytes
