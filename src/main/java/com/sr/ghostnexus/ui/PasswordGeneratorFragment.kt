/*
 * Generates random passwords from the character classes the user selects and shows a rough
 * strength rating. setupUI sets the defaults and then wires the slider, switches and buttons, and
 * every change calls generatePassword. generatePassword reads the current controls, builds a
 * charset, draws each character with SecureRandom and passes the result to updatePasswordStrength.
 * copyPassword reads back whatever text is displayed. The binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.sr.ghostnexus.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.sr.ghostnexus.databinding.FragmentPasswordGeneratorBinding
import java.security.SecureRandom

class PasswordGeneratorFragment : Fragment() {
    /**
     * _binding is non-null only while the view exists, and binding throws if it is read outside
     * that window, for example from a late callback.
     */
    private var _binding: FragmentPasswordGeneratorBinding? = null
    private val binding get() = _binding!!
    private val secureRandom = SecureRandom()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPasswordGeneratorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        // Runs after setupUI so that the first password uses the defaults set there.
        generatePassword()
    }

    private fun setupUI() {
        // Set default values
        binding.lengthSlider.value = 16f
        // The defaults are set before any listener is attached, so these assignments trigger no
        // generation. The single initial password comes from onViewCreated.
        binding.lengthValue.text = "16"
        binding.includeUppercase.isChecked = true
        binding.includeLowercase.isChecked = true
        binding.includeNumbers.isChecked = true
        binding.includeSymbols.isChecked = true
        binding.excludeSimilar.isChecked = true

        // Setup listeners
        binding.lengthSlider.addOnChangeListener { _, value, _ ->
            val length = value.toInt()
            binding.lengthValue.text = length.toString()
            generatePassword()
        }

        binding.includeUppercase.setOnCheckedChangeListener { _, _ -> generatePassword() }
        binding.includeLowercase.setOnCheckedChangeListener { _, _ -> generatePassword() }
        binding.includeNumbers.setOnCheckedChangeListener { _, _ -> generatePassword() }
        binding.includeSymbols.setOnCheckedChangeListener { _, _ -> generatePassword() }
        binding.excludeSimilar.setOnCheckedChangeListener { _, _ -> generatePassword() }

        binding.generateButton.setOnClickListener {
            generatePassword()
        }

        binding.copyButton.setOnClickListener {
            copyPassword()
        }

        binding.backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    private fun generatePassword() {
        // toInt truncates the slider's float, so 16.0 becomes 16.
        val length = binding.lengthSlider.value.toInt()
        val includeUppercase = binding.includeUppercase.isChecked
        val includeLowercase = binding.includeLowercase.isChecked
        val includeNumbers = binding.includeNumbers.isChecked
        val includeSymbols = binding.includeSymbols.isChecked
        val excludeSimilar = binding.excludeSimilar.isChecked

        var charset = ""
        if (includeUppercase) {
            charset += if (excludeSimilar) "ABCDEFGHJKLMNPQRSTUVWXYZ" else "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        }
        if (includeLowercase) {
            charset += if (excludeSimilar) "abcdefghjkmnpqrstuvwxyz" else "abcdefghijklmnopqrstuvwxyz"
        }
        if (includeNumbers) {
            charset += if (excludeSimilar) "23456789" else "0123456789"
        }
        if (includeSymbols) {
            charset += "!@#\$%^&*()_+-=[]{}|;:,.<>?"
        }

        // With every class switched off the charset is empty and nextInt(0) would throw. Instead,
        // a message is shown and copying is disabled.
        if (charset.isEmpty()) {
            binding.generatedPassword.text = "Select at least one character type"
            binding.copyButton.isEnabled = false
            return
        }

        val password = StringBuilder()
        repeat(length) {
            // Each position is drawn independently and uniformly from charset. The result may
            // therefore lack a selected class entirely, especially at short lengths.
            val randomIndex = secureRandom.nextInt(charset.length)
            password.append(charset[randomIndex])
        }

        binding.generatedPassword.text = password.toString()
        binding.copyButton.isEnabled = true

        // Update strength indicator
        updatePasswordStrength(password.toString())
    }

    private fun updatePasswordStrength(password: String) {
        val strength = calculatePasswordStrength(password)
        
        // Thresholds are checked from highest to lowest, so a score of 85 lands on "Very Strong"
        // and a score of 40 on "Medium".
        when {
            strength >= 80 -> {
                binding.strengthIndicator.text = "Very Strong"
                binding.strengthIndicator.setTextColor(requireContext().getColor(android.R.color.holo_green_dark))
            }
            strength >= 60 -> {
                binding.strengthIndicator.text = "Strong"
                binding.strengthIndicator.setTextColor(requireContext().getColor(android.R.color.holo_green_light))
            }
            strength >= 40 -> {
                binding.strengthIndicator.text = "Medium"
                binding.strengthIndicator.setTextColor(requireContext().getColor(android.R.color.holo_orange_light))
            }
            else -> {
                binding.strengthIndicator.text = "Weak"
                binding.strengthIndicator.setTextColor(requireContext().getColor(android.R.color.holo_red_light))
            }
        }
    }

    /**
     * Scores the actual characters drawn, not the selected options. For example, 16 characters
     * give min(64, 40) = 40, and containing all four kinds adds 45, for 85. Five lowercase letters
     * give 20 + 10 - 20 - 20 = -10, which is clamped to 0.
     */
    private fun calculatePasswordStrength(password: String): Int {
        var score = 0
        
        // Length bonus
        score += minOf(password.length * 4, 40)
        
        // Character variety bonus
        if (password.any { it.isUpperCase() }) score += 10
        if (password.any { it.isLowerCase() }) score += 10
        if (password.any { it.isDigit() }) score += 10
        // Any character that is neither a letter nor a digit counts as a symbol here.
        if (password.any { !it.isLetterOrDigit() }) score += 15
        
        // Deductions
        if (password.length < 8) score -= 20
        if (password.length < 6) score -= 20
        
        return maxOf(0, minOf(100, score))
    }

    private fun copyPassword() {
        val password = binding.generatedPassword.text.toString()
        // Compares against the exact placeholder text written in generatePassword. If either
        // string is edited alone, the message itself becomes copyable.
        if (password.isNotEmpty() && password != "Select at least one character type") {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Generated Password", password)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "Password copied to clipboard", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        _binding = null
    }
}
