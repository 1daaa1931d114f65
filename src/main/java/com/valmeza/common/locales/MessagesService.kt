package com.valmeza.common.locales

import com.valmeza.common.resources.ResourceLoader
import com.valmeza.common.resources.ResourceLoaderDef
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.memberProperties
import org.slf4j.LoggerFactory

/**
 * Service of messages (and translations) for an AppMessages classes
 * @param resourceLoader resource loader that is used for load a messages and the translations (actually it uses only readResource() function of the ResourceLoader)
 */
class MessagesService(val resourceLoader: ResourceLoader = ResourceLoaderDef()) {
    companion object {
        const val DEF_BLOCK = "" //name of a default block - the default block is created on initialization, client can add additional blocks via addBlock()

        /**
         * Assigned to every String property before loading. get() also returns it when the block
         * or key is missing.
         */
        const val NOT_SET = "<not set>"

        const val LANG_EN = "en" //language that is used by default
    }

    private val log = LoggerFactory.getLogger(MessagesService::class.java)

    private val mapper = jacksonObjectMapper()

    private val blocks = mutableMapOf<String, MessagesBlock>() //blocks (key - block's name)

    private var _lang = LANG_EN
    /*
     * Current language
     */
    var lang: String
        get() = _lang
        set(value) {
            _lang = value
            // Reloading ends with reloadCallback, so the object passed to initMessages picks up
            // the new language at once.
            reload()
        }

    var reloadCallback: () -> Unit

    init {
        // Default-block keys with no matching property are ignored, so the update does not fail.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        addBlock(DEF_BLOCK, listOf()) //add default block

        reloadCallback = { }
    }

    /**
     * Init messages for appMessages and make it auto update
     */
    fun <T: AppMessages> initMessages(appMessages: T): T {
        // Any String property that has no key in the default block keeps this placeholder.
        setAllStringProperties(appMessages, NOT_SET)

        // Replaces any earlier callback, so only the last object passed here is updated on reload.
        reloadCallback = {
            //grant all properties from the default block
            mapper.writeValueAsString(defBlock().messages)
                    .let {
                        // The map is round-tripped through JSON, so Jackson sets each property
                        // whose name equals a message key.
                        mapper.readerForUpdating(appMessages).readValue<T>(it)
                    }
        }
        // Applies the messages already loaded, without waiting for the next reload.
        reloadCallback()

        return appMessages
    }

    /**
     * Get block by name
     * @param blockName name of the block
     */
    fun block(blockName: String): MessagesBlock {
        return blocks[blockName] ?: throw  RuntimeException("no block with name: $blockName")
    }

    /**
     * Default block
     */
    fun defBlock(): MessagesBlock {
        return blocks[DEF_BLOCK] ?: throw  RuntimeException("no default block")
    }

    /**
     * Get a message from a particular block by block name and message key
     * @param blockName block's name
     * @param key key of message
     * @param def default value that will be shown if the message isn't found
     */
    fun get(blockName: String, key: String, def: String = NOT_SET) = blocks[blockName]?.messages?.get(key) ?: def

    /**
     * Add a new block to the list of blocks, available for the client
     * @param name name of the block
     * @param content expected subjects list
     */
    fun addBlock(name: String, content: List<String>) {
        blocks[name] = MessagesBlock(name, content)
        // Replaces an existing block of the same name and loads it for the current language only.
        loadBlock(lang, name)
    }

    /**
     * Sets every mutable member property whose type is String, using reflection.
     */
    fun setAllStringProperties(obj: Any, value: String) {
        //assign default value for appMessages String properties
        obj.javaClass.kotlin.memberProperties.forEach { property ->
            if (property is KMutableProperty<*> && property.returnType.classifier == String::class) {
                property.setter.call(obj, value)
            }
        }
    }

    fun reload() {
        // English loads first, so the current language overwrites only the keys its file defines.
        loadMessages(LANG_EN)
        if (lang != LANG_EN) { //load messages for current language
            loadMessages(lang)
        }

        // In the second pass, keys past the end of the language file are mapped to the key text
        // itself.
        for (name in blocks.keys) {
            loadBlock(LANG_EN, name)

            if (lang != LANG_EN) { //load resources for current language
                loadBlock(lang, name)
            }
        }

        // Runs last so that it sees the fully merged default block.
        reloadCallback()
    }

    /**
     * Read a resource as ByteArray
     * @param resource path to resource
     */
    private fun readResource(resource: String): ByteArray {
        log.info("Loading resource: $resource")
        return try {
            // A missing resource gives a null stream; !! turns that into an exception, which is
            // caught below.
            javaClass.getResourceAsStream(resource)!!.use { it.readBytes() }
        }
        catch (e: Exception) {
            log.warn("can't load resource: $resource")
            byteArrayOf()
        }
    }

    /**
     * Load raw messages for a language (from resources). See files from resources/messages
     * @param locale language
     */
    private fun loadMessages(locale: String) {
        // Returns quietly if no default block exists yet.
        val defBlock = blocks[DEF_BLOCK] ?: return

        readResource("/messages/$locale.json").let { resource ->
            if (resource.isNotEmpty()) {
                // Merges into the existing map; keys absent from the file keep their earlier
                // values.
                mapper.readerForUpdating(defBlock.messages).readValue<Any>(resource)
            }
        }
    }

    /**
     * Load messages for a particular block on specified language (from resources/{name}/{locale})
     * @param locale language
     * @param blockName block's name
     */
    private fun loadBlock(locale: String, blockName: String) {
        val block = blocks[blockName] ?: return

        for (subject in block.subjects) {
            //load keys (use en as default)
            val keys = resourceToList("/$blockName/$LANG_EN/$subject.txt")

            //load messages for the language
            val messages = resourceToList("/$blockName/$locale/$subject.txt")

            block.subjectKeysMap[subject] = keys

            //use the key itself if there is no message for it
            for (i in 0 until keys.size) {
                // Blank key lines are skipped but still take up an index, so line positions stay
                // aligned.
                if (keys[i].isBlank()) {
                    continue
                }
                // With 3 keys and 2 translated lines, keys 0 and 1 get translations and key 2 maps
                // to itself.
                block.messages[keys[i]] = if (i < messages.size) {
                    messages[i]
                } else {
                    keys[i]
                }
            }
        }
    }

    /**
     * Load a resource as a list (split by '\n')
     */
    private fun resourceToList(resource: String): List<String> {
        log.info("Loading resource(to list): $resource")
        return try {
            resourceLoader.readResource(resource)
        }
        catch (e: Exception) {
            log.info("Loading resource(to list): $resource is failed")
            // A failed read splits into one empty string. Only \n splits lines, so \r\n files keep
            // a trailing \r.
            byteArrayOf()
        }.toString(Charsets.UTF_8).split("\n")
    }

    /**
     * Builds a separate service with the same blocks; reloadCallback is not copied. The default
     * block is its own, loaded by the language change.
     */
    fun clone(lang: String): MessagesService {
        return MessagesService(resourceLoader).apply {
            this.lang = lang
            this@MessagesService.blocks.forEach { (name, block) ->
                if (name != DEF_BLOCK) addBlock(name, block.subjects)
            }
        }
    }
}
