/*
 * Console check of MessagesService that calls load for "en", "ru" and "de" in turn and prints each
 * result's title. A locale with no resource file still prints a title, because load always reads
 * English first and skips a missing resource, leaving the English values in place.
 */
package com.valmeza.tetris.messages

/**
 * Простой тестер для проверки функциональности MessagesService
 */
object MessagesServiceTester {
    
    @JvmStatic
    fun main(args: Array<String>) {
        println("Testing MessagesService...")
        
        // One instance serves all three calls, and load builds a fresh Messages each time, so one
        // locale's values never carry over into the next result.
        val messagesService = MessagesService()
        
        // Тестируем загрузку английского языка
        println("Loading English messages...")
        // Each locale has its own try block, so an exception in one load (such as a Jackson parse
        // error) is printed and the later locales are still checked.
        try {
            val enMessages = messagesService.load("en")
            println("English title: ${enMessages.title}")
        } catch (e: Exception) {
            println("Error loading English messages: ${e.message}")
            e.printStackTrace()
        }
        
        // Тестируем загрузку русского языка
        println("Loading Russian messages...")
        try {
            val ruMessages = messagesService.load("ru")
            println("Russian title: ${ruMessages.title}")
        } catch (e: Exception) {
            println("Error loading Russian messages: ${e.message}")
            e.printStackTrace()
        }
        
        // Тестируем загрузку немецкого языка
        println("Loading German messages...")
        try {
            // If there is no "de" resource, this prints the English title.
            val deMessages = messagesService.load("de")
            println("German title: ${deMessages.title}")
        } catch (e: Exception) {
            println("Error loading German messages: ${e.message}")
            e.printStackTrace()
        }
        
        println("Test completed!")
    }
}
