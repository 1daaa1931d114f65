package com.valmeza.tetris.ui.helpers

import com.valmeza.games.lobby.GameLobby
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Returns a human-friendly name for a lobby.
 *
 * For hourly lobbies (identified by the `scheduledStartUtc` parameter),
 * the name is formatted as a clock emoji, the hourly label and the local start time.
 */
fun lobbyDisplayName(lobby: GameLobby, hourlyLabel: String = "Hourly"): String {

  // The value is epoch milliseconds. If it is missing or not numeric, the lobby's own name is
  // used.
  val scheduledStartUtc = lobby.parameters["scheduledStartUtc"]?.toLongOrNull()

  if (scheduledStartUtc != null) {
    // Uses the device's default zone, so each player sees the start in local time.
    val local = Instant.ofEpochMilli(scheduledStartUtc).atZone(ZoneId.systemDefault())
    val time = local.format(DateTimeFormatter.ofPattern("HH:mm"))
    return "\uD83D\uDD58 $hourlyLabel · $time"
  }

  return lobby.name
}
