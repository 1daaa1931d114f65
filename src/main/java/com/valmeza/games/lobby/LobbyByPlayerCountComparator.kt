package com.valmeza.games.lobby

// Orders lobbies by player count, fullest first.
class LobbyByPlayerCountComparator : Comparator<GameLobby> {

  override fun compare(a: GameLobby, b: GameLobby): Int {
    // b is compared to a so larger counts sort first; ties give zero.
    return b.players.size compareTo a.players.size
  }

}
