package com.valmeza.common.locales

/**
 * Container for messages block. The block has expected list of subjects. The block can be got by block name from a MessagesService
 * @property name name of the block
 * @property subjects expected subjects list
 */
class MessagesBlock(val name: String, val subjects: List<String>) {
    val messages = mutableMapOf<String, String>() //actual messages by keys
    /**
     * Holds the English key list for each subject, blank lines included. Translated files are
     * matched to it by line position.
     */
    val subjectKeysMap = mutableMapOf<String, List<String>>() //keys for each subject

    /**
     * Get a message from the block by key
     * @param key key of message
     * @param def default value that will be shown if the message isn't found
     */
    fun get(key: String, def: String = key): String = messages[key] ?: def
}
