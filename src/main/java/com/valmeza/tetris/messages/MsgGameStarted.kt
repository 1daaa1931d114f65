/*
 * Game-start message whose game ID is taken from the carried network settings.
 */
package com.valmeza.tetris.messages

import com.valmeza.tetris.common.NetworkGameSettings

class MsgGameStarted(val gameSettings: NetworkGameSettings, val timestamp: Long) : MsgBaseTetris(gameSettings.gameId)
