package com.valmeza.games.lobby

// Orders lobbies by player count, fullest first.
class LobbyByPlayerCountComparator<T> : Comparator<GameLobby<T>> {

  override fun compare(a: GameLobby<T>, b: GameLobby<T>): Int {
    // b is compared to a so larger counts sort first; ties give zero.
    return b.players.size compareTo a.players.size
  }

}
