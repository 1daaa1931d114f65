/*
 * Holds the game's localized interface texts as one mutable object: each text is a String property
 * that starts at the marker DEF, so an entry that is never assigned shows that marker instead of
 * being null. Alongside the properties sits a raw key-to-text map that JSON binding skips because
 * of @JsonIgnore. Under Jackson's default binding, a JSON object whose field names match these
 * property names can set them, and any key missing from the input keeps DEF.
 */
package com.valmeza.tetris.messages

import com.valmeza.common.locales.AppMessages
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Every property is a public var with a non-null default, so the class has a no-argument
 * constructor and a setter per key, which is the bean shape Jackson binds by name.
 */
class Messages: AppMessages() {
    companion object {
        /**
         * DEF is a compile-time constant inlined at each use, so a property still equal to DEF was
         * never given another text.
         */
        @JsonIgnore
        const val DEF = "<not set>"
    }

    /** Every key of the loaded locale files, filled by the tetris.messages MessagesService. */
    @JsonIgnore
    val map = mutableMapOf<String, String>()

    /**
     * Nothing in this class links these properties to map, so writing one does not change the
     * other; the two match only if whoever fills them writes both.
     */
    var title = DEF
    var gameOver = DEF
    var startLevel = DEF
    var toStart = DEF
    var toExit = DEF
    var time = DEF
    var score = DEF
    var newGame = DEF
    var language = DEF
    /**
     * There is one name per language code: ru, en, es, de, fr, ko, ja, zh, it and pt. Adding a
     * language means adding a property here whose name is its code.
     */
    var ru = DEF
    var en = DEF
    var es = DEF
    var de = DEF
    var fr = DEF
    var ko = DEF
    var ja = DEF
    var zh = DEF
    var it = DEF
    var pt = DEF
    var level = DEF
    var version = DEF
    var about = DEF
    var mainMenu = DEF
    var comingSoon = DEF
    var comingSoonItems = DEF
    var itchIo = DEF
    var gamePlayInfo = DEF
    var gameSettings = DEF
    var saveSettings = DEF
    var gameDuration = DEF
    var nonStandardFigures = DEF
    var nextFiguresCount = DEF
    var nextFigures = DEF
    var settings = DEF
    var statistics = DEF
    var statisticsShort = DEF
    var earnedScoreStatistics = DEF
    var lineClears = DEF
    var oneLine = DEF
    var twoLines = DEF
    var threeLines = DEF
    var fourLines = DEF
    var combos = DEF
    var oneLineCombo = DEF
    var twoLinesCombo = DEF
    var threeLinesCombo = DEF
    var fourLinesCombo = DEF
    var crackedCells = DEF
    var figuresUsed = DEF
    var scoresTab = DEF
    var figuresTab = DEF
    var noStatisticsAvailable = DEF
    /**
     * There are seven names for the standard figures, from figureHero to figureRhodeIslandZ.
     */
    var figureHero = DEF
    var figureSmashboy = DEF
    var figureTeewee = DEF
    var figureOrangeRicky = DEF
    var figureBlueRicky = DEF
    var figureClevelandZ = DEF
    var figureRhodeIslandZ = DEF
    /**
     * The nine figureA entries name the advanced figures and are kept apart from the seven
     * standard names above.
     */
    var figureAHero = DEF
    var figureAPlus = DEF
    var figureAT = DEF
    var figureAGate = DEF
    var figureAWega = DEF
    var figureAZ = DEF
    var figureAZ2 = DEF
    var figureAZU = DEF
    var figureAZU2 = DEF
    var save = DEF
    var setName = DEF
    var enterYourName = DEF
    var privacyPolicy = DEF
    var privacyPolicyText = DEF
    var inBrowser = DEF
    /**
     * The URL is stored per locale like any other text, so before it is loaded it holds DEF, which
     * is not a usable address.
     */
    var privacyPolicyUrl = DEF
    var highScore = DEF
    var networkGame = DEF
    var resume = DEF
    var networkGameComingSoon = DEF
    var information = DEF
    var createGame = DEF
    var joinGame = DEF
    var cancel = DEF
    var refresh = DEF
    var noLobbiesAvailable = DEF
    var gameName = DEF
    var players = DEF
    var playersInGame = DEF
    var startGame = DEF
    var needMorePlayers = DEF
    var leaveLobby = DEF
    var gameLobby = DEF
    var createNetworkGame = DEF
    var initializing = DEF
    var connecting = DEF
    var tryToConnectWait = DEF
    var error = DEF
    var serverNotAccessible = DEF
    var connectionLost = DEF
    var connectingToServer = DEF
    var connectedToServer = DEF
    var failedToConnectToServer = DEF
    var connectionError = DEF
    var netAtStart = DEF
    var noGamesToJoin = DEF
    var gamesWaiting = DEF
    var gamesToday = DEF
    var gameStarted = DEF
    var failedToCreateLobby = DEF
    var failedToJoinLobby = DEF
    var failedToStartGame = DEF
    var advancedFigures = DEF
    var matchHistory = DEF
    var noMatchHistory = DEF
    var loading = DEF
    var notLoggedIn = DEF
    var pts = DEF
    var rating = DEF
    var currentName = DEF
    var hourlyGame = DEF
    var topScores = DEF
    var periodHour = DEF
    var periodDay = DEF
    var periodWeek = DEF
    var periodMonth = DEF
    var bestPlayers = DEF
    var ratingGamesPlayed = DEF
    var replayComplete = DEF
    var replayFinished = DEF
    var repeat = DEF
    var watchReplay = DEF
    var gameInfo = DEF
    var levelShort = DEF
    var timeShort = DEF
    var advancedShort = DEF
    var on = DEF
    var off = DEF
    var minutes = DEF
    /**
     * Entries ending in Format are stored as plain strings like the rest; any substitution into
     * them happens outside this class.
     */
    var levelFormat = DEF
    var nonStandardFiguresFormat = DEF
    var gameDurationFormat = DEF
    var highScoreEntryFormat = DEF
    var noHighScores = DEF
    var standardFiguresHighScores = DEF
    var advancedFiguresHighScores = DEF
    var errorLoadingHighScores = DEF
    var back = DEF
    var selectHighScoreCategory = DEF
    var me = DEF
    var congratulationsWinner = DEF
    var congratulationsRecord = DEF
    var congratulationsTopTen = DEF
    var currentStandings = DEF
    var finalStandings = DEF
    var bestScore = DEF
    var networkGameOver = DEF
    var floatingFigures = DEF
    var scoring = DEF
    var scoringExplanation = DEF
    var networkGameExplanation = DEF

    // Friends
    var friends = DEF
    var inviteFriend = DEF
    var acceptInvite = DEF
    var enterInviteCode = DEF
    var copy = DEF
    var unfriend = DEF
    var noFriends = DEF
    var code = DEF
    var areYouSure = DEF
    var yes = DEF
    var no = DEF
    /**
     * This is another Format entry, kept as a raw string with no substitution done here.
     */
    var unfriendUserFormat = DEF

    // Clipboard
    var paste = DEF
    var clipboardEmpty = DEF
    var pasteFailed = DEF

    // Control set selection
    var controlSet = DEF
    var controlSetPreview = DEF
    /**
     * There is one label per control set choice, from none through the two vertical compact
     * variants.
     */
    var controlSetNone = DEF
    var controlSetStandard = DEF
    var controlSetRotatedSwap = DEF
    var controlSetVerticalCompact = DEF
    var controlSetVerticalCompact2 = DEF
}
