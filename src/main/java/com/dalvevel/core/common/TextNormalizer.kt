/*
 * Folds text into a lowercase, accent-free form and splits it into word tokens. normalize maps
 * letters such as ł, ø and ß to plain spellings first, because NFKD does not break them into a
 * base letter and a mark. It then lowercases the text, decomposes it with NFKD and strips
 * nonspacing marks; tokens splits that result on runs of characters that are neither letters nor
 * digits.
 */
package com.dalvevel.core.common

import java.text.Normalizer

object TextNormalizer {
    private val combiningMarks = "\\p{Mn}+".toRegex()
    private val nonWord = "[^\\p{L}\\p{Nd}]+".toRegex()
    private val specials = mapOf(
        'ł' to "l",
        'Ł' to "l",
        'ø' to "o",
        'Ø' to "o",
        'đ' to "d",
        'Đ' to "d",
        'ß' to "ss",
        'æ' to "ae",
        'Æ' to "ae",
        'œ' to "oe",
        'Œ' to "oe",
        'þ' to "th",
        'Þ' to "th",
        'ð' to "d",
        'Ð' to "d",
    )

    fun normalize(input: String): String {
        val pre = buildString(input.length) {
            input.forEach { ch -> append(specials[ch] ?: ch.toString()) }
        }.lowercase()
        val decomposed = Normalizer.normalize(pre, Normalizer.Form.NFKD)
        return combiningMarks.replace(decomposed, "")
    }

    fun tokens(input: String): List<String> =
        normalize(input)
            .split(nonWord)
            .filter { it.isNotBlank() }
}
