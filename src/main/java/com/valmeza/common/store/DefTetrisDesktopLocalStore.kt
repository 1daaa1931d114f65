package com.valmeza.common.store

import java.io.File

/**
 * The game's store on a desktop: the JSON file and its files folder live in ~/.tetris.
 */
class DefTetrisDesktopLocalStore(fileName: String = "settings.json") : FileBasedLocalStore() {
    init {
        init(File(File(System.getProperty("user.home"), ".tetris"), fileName).path)
    }
}
