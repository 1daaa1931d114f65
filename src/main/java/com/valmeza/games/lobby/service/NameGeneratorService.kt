package com.valmeza.games.lobby.service

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.random.Random

/**
 * Сервис генерации человекочитаемых имен для лобби
 * Использует паттерн "Прилагательное Существительное Цифры" (например, "Больной Камень 05")
 */
class NameGeneratorService {
    
    /**
     * Each language's list is loaded on first use and kept for this instance's lifetime; a missing
     * or unreadable file is cached as an empty list.
     */
    private val adjectivesCache = mutableMapOf<String, List<String>>()
    private val nounsCache = mutableMapOf<String, List<String>>()
    
    /**
     * Поддерживаемые языки
     */
    val supportedLanguages = listOf("en", "ru", "es", "de", "fr", "ko", "ja", "zh")
    
    /**
     * Язык по умолчанию
     */
    private val defaultLanguage = "en"
    
    /**
     * Генерирует случайное имя на указанном языке
     * @param language код языка (например, "ru", "en")
     * @return сгенерированное имя в формате "Прилагательное Существительное Цифры"
     */
    fun generateName(language: String = defaultLanguage): String {
        // Unknown codes fall back to English, so only listed languages' files are ever read here.
        val lang = if (language in supportedLanguages) language else defaultLanguage
        
        val adjectives = getAdjectives(lang)
        val nouns = getNouns(lang)
        
        // An empty word list makes nextInt throw IllegalArgumentException.
        val randomAdjective = adjectives[Random.nextInt(adjectives.size)]
        val randomNoun = nouns[Random.nextInt(nouns.size)]
        // A value of 0..99 padded to two digits, e.g. 5 becomes "05".
        val randomNumber = String.format("%02d", Random.nextInt(100))
        
        return "$randomAdjective $randomNoun $randomNumber"
    }
    
    /**
     * Переводит существующее имя лобби на другой язык
     * @param name исходное имя (на языке по умолчанию)
     * @param targetLanguage целевой язык
     * @return переведенное имя
     */
    fun translateName(name: String, targetLanguage: String): String {
        if (targetLanguage == defaultLanguage) {
            return name // Уже на английском или язык по умолчанию
        }
        
        try {
            // Only the first three space-separated parts are used; extra parts are dropped, and a
            // word that itself contains a space is never found.
            val parts = name.split(" ")
            if (parts.size < 3) {
                return name // Некорректный формат, возвращаем как есть
            }
            
            val englishAdjective = parts[0]
            val englishNoun = parts[1]
            val number = parts[2]
            
            // Находим индексы в английских списках
            val englishAdjectives = getAdjectives(defaultLanguage)
            val englishNouns = getNouns(defaultLanguage)
            
            val adjectiveIndex = englishAdjectives.indexOf(englishAdjective)
            val nounIndex = englishNouns.indexOf(englishNoun)
            
            if (adjectiveIndex == -1 || nounIndex == -1) {
                return name // Не нашли слова, возвращаем как есть
            }
            
            // Получаем переводы
            val targetAdjectives = getAdjectives(targetLanguage)
            val targetNouns = getNouns(targetLanguage)
            
            // Translation assumes each language's files are line-aligned with the English ones, so
            // index i names the same word. An unsupported target loads empty lists and ends here,
            // unchanged.
            if (adjectiveIndex >= targetAdjectives.size || nounIndex >= targetNouns.size) {
                return name // Не хватает переводов, возвращаем как есть
            }
            
            val translatedAdjective = targetAdjectives[adjectiveIndex]
            val translatedNoun = targetNouns[nounIndex]
            
            return "$translatedAdjective $translatedNoun $number"
            
        } catch (e: Exception) {
            return name // При ошибке возвращаем исходное имя
        }
    }
    
    private fun getAdjectives(language: String): List<String> {
        return adjectivesCache.getOrPut(language) {
            loadResourceFile("names/$language/adjectives.txt")
        }
    }
    
    private fun getNouns(language: String): List<String> {
        return nounsCache.getOrPut(language) {
            loadResourceFile("names/$language/nouns.txt")
        }
    }
    
    /**
     * Lines are trimmed and blank ones skipped, so indexes count only non-blank lines. A read
     * error returns an empty list, not the lines read so far.
     */
    private fun loadResourceFile(path: String): List<String> {
        val result = mutableListOf<String>()
        return try {
            val inputStream = javaClass.classLoader.getResourceAsStream(path)
            if (inputStream != null) {
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        line?.trim()?.let {
                            if (it.isNotEmpty()) {
                                result.add(it)
                            }
                        }
                    }
                }
            }
            result
        } catch (e: Exception) {
            emptyList()
        }
    }
}
