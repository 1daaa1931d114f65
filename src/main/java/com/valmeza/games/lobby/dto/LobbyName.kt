/*
 * Stores three name parts, which toString joins with single spaces.
 */
package com.valmeza.games.lobby.dto

data class LobbyName(
    val adjective: String,
    val noun: String,
    val number: String
) {
    override fun toString(): String {
        // For example, parts "Red", "Fox" and "7" give "Red Fox 7".
        return "$adjective $noun $number"
    }
}
