/*
 * Builds the network-mode friends screen: a main window with a status label, a paged list of
 * friend ids with an "X" remove button per row, paging arrows, and buttons that open invite and
 * accept windows. Each server request goes through tetrisClient with a callback, and each callback
 * pushes its UI changes through getApplication().enqueue so they run on the application's update
 * thread. The shared state is allFriendIds and currentPage, which loadFriends, pagedFriends,
 * renderList and renderPaging all read or change. onEnable must create the containers before
 * renderList or renderPaging can draw anything, and each sub-window hides the others and returns
 * to MAIN_WINDOW when closed.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.jme3.lemur.BaseAppConstants
import com.valmeza.tetris.client.TetrisClient
import com.jme3.math.Vector3f
import com.simsilica.lemur.Axis
import com.simsilica.lemur.Button
import com.simsilica.lemur.Container
import com.simsilica.lemur.HAlignment
import com.simsilica.lemur.Label
import com.simsilica.lemur.TextField
import com.simsilica.lemur.component.SpringGridLayout
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.min

/**
 * Friends screen in network mode
 */
class TetrisNetworkFriendsState(
    /** Tetris client */
    private val tetrisClient: TetrisClient
) : TetrisBaseState() {

    /** Window containers */
    private var listContainer: Container? = null
    /**
     * Stays null until onEnable runs, so renderPaging returns early and draws nothing.
     */
    private var pagingContainer: Container? = null
    private var statusLabel: Label? = null

    /** Current page index (0-based) */
    private var currentPage = 0
    /** All loaded friend ids */
    private var allFriendIds: List<String> = emptyList()

    /** Pairs of (userLabel, unfriendButton) for current page */
    private val friendRows: MutableList<Pair<Label, Button>> = mutableListOf()

    override fun onEnable() {
        // Main window
        val mainWin = getOrCreateWindow(MAIN_WINDOW, msgs.friends)
        // The window may already exist from an earlier enable, so its children are cleared here to
        // avoid stacking a second set of controls.
        mainWin.clearChildren()

        // Status label (for loading/errors)
        statusLabel = addLabel(mainWin, "")

        // List container
        listContainer = mainWin.addChild(Container())
        listContainer!!.setInsets(insets(5f))

        // Paging container (below list)
        pagingContainer = mainWin.addChild(Container())
        // Added after listContainer, so the paging footer sits below the list.
        pagingContainer!!.setInsets(insets(10f))

        // Buttons: Invite, Accept, Back
        val buttonsContainer = mainWin.addChild(Container())
        buttonsContainer.setInsets(insets(5f))
        buttonsContainer.setLayout(SpringGridLayout(Axis.Y, Axis.X))

        addButton(buttonsContainer, msgs.inviteFriend) {
            showInviteWindow()
        }.apply {
            setButtonBlue(this)
        }

        addButton(buttonsContainer, msgs.acceptInvite) {
            showAcceptWindow()
        }.apply {
            setButtonBlue(this)
        }

        addButton(buttonsContainer, msgs.back) {
            onBack()
        }.apply {
            setButtonGray(this)
        }

        // Show
        centerDec(mainWin)
        show(mainWin)

        // Load friends list
        loadFriends()
    }

    /** Back */
    private fun onBack() {
        // Leaves this state for a freshly built TetrisNetworkState instead of going back to an
        // earlier instance.
        switchState(TetrisNetworkState())
    }

    /** Load friends from server */
    private fun loadFriends() {
        statusLabel?.setText(msgs.refresh)
        // Reloads the whole list on every call, and runs again after a successful unfriend or
        // accept.
        tetrisClient.listFriends { friends, error ->
            getApplication().enqueue {
                if (error != null) {
                    statusLabel?.text = error
                    // On error the list shows the no-friends placeholder, and allFriendIds keeps
                    // its previous value.
                    setLabelRed(statusLabel!!)
                    renderList(emptyList())
                    return@enqueue
                }
                allFriendIds = friends ?: emptyList()
                // keep page within bounds
                val totalPages = if (allFriendIds.isEmpty()) 1 else ((allFriendIds.size - 1) / PAGE_SIZE) + 1
                // If currentPage was 4 and the list now has 3 pages, the view jumps back to the
                // first page instead of to the last one.
                if (currentPage > totalPages - 1) currentPage = 0
                statusLabel?.text = if (allFriendIds.isEmpty()) msgs.noFriends else ""
                renderList(pagedFriends())
            }
        }
    }

    /** Get paged friends subset */
    private fun pagedFriends(): List<String> {
        if (allFriendIds.isEmpty()) return emptyList<String>()
        // E.g. page 2 of 23 ids gives from = 20 and to = min(30, 23) = 23, so 3 ids.
        val from = currentPage * PAGE_SIZE
        val to = min(from + PAGE_SIZE, allFriendIds.size)
        // subList returns a view backed by allFriendIds and does not copy it.
        return allFriendIds.subList(from, to)
    }

    /** Render list or message if empty (paged IDs) */
    private fun renderList(pageIds: List<String>) {
        // Returns quietly if onEnable has not yet created the list container.
        val list = listContainer ?: return
        list.clearChildren()
        // Cleared together with the container, so friendRows only holds rows that are currently
        // shown.
        friendRows.clear()

        if (pageIds.isEmpty()) {
            // Shown both when the list is really empty and after a load error.
            val lbl = addLabel(list, msgs.noFriends)
            setSmallerFontSize(lbl)
        } else {
            for (friendId in pageIds) {
                // Row
                val row = list.addChild(Container())
                row.setInsets(insetsAll(0f))
                row.setLayout(SpringGridLayout(Axis.X, Axis.Y))

                // User (left, flexible width)
                val lblUser = addLabel(row, "...")
                lblUser.setInsets(insetsAll(0f))

                // Resolve name
                tetrisClient.getPlayerNameById(friendId, false) { name ->
                    getApplication().enqueue {
                        // The label shows "..." until the name arrives, and the callback writes to
                        // this row's own label even if the list was re-rendered in the meantime.
                        lblUser.text = name
                    }
                }

                // Unfriend button with confirmation - "X"
                val btnRemove = addButtonWithoutInsets(row, "X") {
                    // friendId is captured per row, so each X button asks to remove its own
                    // friend.
                    confirmUnfriend(friendId)
                }.apply {
                    setButtonOrange(this)
                }

                // Save refs for later adjustments
                friendRows.add(lblUser to btnRemove)
            }
        }
        // paging footer
        renderPaging()
    }

    /** Render paging controls */
    private fun renderPaging() {
        val pc: Container = pagingContainer ?: return
        pc.clearChildren()

        // if total fits one page, skip paging UI
        if (allFriendIds.size <= PAGE_SIZE) return

        // Ceiling division, e.g. 23 ids give (23 + 9) / 10 = 3 pages, which is the same result as
        // the formula in loadFriends for a non-empty list.
        val totalPages = ((allFriendIds.size + PAGE_SIZE - 1) / PAGE_SIZE)

        // left, right container
        val leftContainer = pc.addChild(Container(), 0)
        // The two halves are added with constraints 0 and 1, so the back arrow goes in the first
        // slot and the forward arrow in the second.
        val rightContainer = pc.addChild(Container(), 1)

        // prev
        if (currentPage > 0) {
            addButtonWithoutInsets(leftContainer, "\u21E6") {
                // Paging only moves through the ids already loaded, with no new server request,
                // and renderList also rebuilds this footer.
                currentPage--
                renderList(pagedFriends())
            }.apply {
                setTextHAlignment(HAlignment.Center)
            }
        } else {
            // On the first page a greyed, disabled arrow still fills the left slot instead of
            // leaving it empty.
            addButtonWithoutInsets(leftContainer, "\u21E6") {
            }.apply {
                (background as TbtQuadBackgroundComponent).setColor(BaseAppConstants.UI_COLOR_GRAY_MEDIUM)
                isEnabled = false
                setTextHAlignment(HAlignment.Center)
            }
        }

        // next
        if (currentPage < totalPages - 1) {
            addButtonWithoutInsets(rightContainer, "\u21E8") {
                currentPage++
                renderList(pagedFriends())
            }.apply {
                setTextHAlignment(HAlignment.Center)
            }
        } else {
            addButtonWithoutInsets(rightContainer, "\u21E8") {
            }.apply {
                (background as TbtQuadBackgroundComponent).setColor(BaseAppConstants.UI_COLOR_GRAY_MEDIUM)
                isEnabled = false
                setTextHAlignment(HAlignment.Center)
            }
        }
    }

    /**
     * Adjust preferred sizes of friend rows (3:1) based on current camera width.
     */
    private fun adjustFriendRowSizes() {
        try {
            // If this fails, the catch leaves all row sizes unchanged.
            val width = getApplication().camera.width
            // We'll approximate with 80% of screen width and 25% for right button
            val totalWidth = width * 0.8f
            // E.g. a 1000-pixel-wide camera gives totalWidth 800, a 200-wide button and a 600-wide
            // label, which is the 3:1 split.
            val rightWidth = totalWidth * 0.25f
            // Row height is 1.6 times the button font size, for both the label and the button.
            val rowHeight = BaseAppConstants.FONT_BUTTON * 1.6f
            for ((lblUser, btnRemove) in friendRows) {
                btnRemove.setPreferredSize(Vector3f(rightWidth, rowHeight, 0f))
                lblUser.setPreferredSize(Vector3f(totalWidth - rightWidth, rowHeight, 0f))
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /** Show confirmation window before unfriending */
    private fun confirmUnfriend(friendId: String) {
        // The window name includes the friend id, so each friend gets a separate confirmation
        // window that is reused and rebuilt on later calls.
        val winName = "confirm_unfriend_${friendId}"
        val confirmWin = this.getOrCreateHiddenWindow(winName, msgs.friends)
        confirmWin.clearChildren()

        val lblUser = addLabel(confirmWin, "\u2026")
        setSmallerFontSize(lblUser)
        val lblText = addLabel(confirmWin, msgs.areYouSure)
        setSmallerFontSize(lblText)
        // update user name live if available
        try {
            // The "…" placeholder is replaced by unfriendUserFormat filled with the resolved name.
            tetrisClient.getPlayerNameById(friendId, false) { name ->
                getApplication().enqueue {
                    val fmt = msgs.unfriendUserFormat
                    lblUser.setText(fmt.format(name))
                }
            }
        } catch (_: Exception) {
        }

        val btnContainer = confirmWin.addChild(Container())
        btnContainer.setInsets(insets(5f))
        btnContainer.setLayout(SpringGridLayout(Axis.X, Axis.Y))

        // Yes/No
        addButtonWithoutInsets(btnContainer, msgs.yes.ifBlank { "Yes" }) {
            // The dialog stays open until the server answers, and then the main window comes back
            // for both success and failure.
            tetrisClient.unfriend(friendId) { success, err ->
                getApplication().enqueue {
                    hide(confirmWin)
                    show(win(MAIN_WINDOW), true)
                    if (success) {
                        // A successful unfriend reloads the list from the server, keeping the
                        // current page if it still exists.
                        loadFriends()
                    } else {
                        // A failure is reported on the main window's status label, not in the
                        // dialog.
                        statusLabel?.text = err ?: "Error"
                        setLabelRed(statusLabel!!)
                    }
                }
            }
        }.apply {
            setButtonOrange(this)
        }

        addButtonWithoutInsets(btnContainer, msgs.no.ifBlank { "No" }) {
            hide(confirmWin)
            // Cancelling sends no request and only swaps back to the main window.
            show(win(MAIN_WINDOW), true)
        }.apply {
            setButtonGray(this)
        }

        // Show
        hideAll()
        centerDec(confirmWin)
        show(confirmWin)
    }

    /** Invite window */
    private fun showInviteWindow() {
        // The window is reused between openings, and clearChildren rebuilds its content each time.
        val invWin = this.getOrCreateHiddenWindow(INVITE_WINDOW, msgs.inviteFriend)
        invWin.clearChildren()

        val lblInfo = addLabel(invWin, "")
        val lblCode = addLabel(invWin, "\u2026")

        addButton(invWin, msgs.copy) {
            val code = lblCode.text
            // Nothing to copy while the code has not arrived, or when the request failed.
            if (code.isNullOrBlank() || code == "\u2026") return@addButton
            try {
                tetris.jas.clipboard.copy(code)
            } catch (t: Throwable) {
                log.error("Failed to copy to clipboard", t)
            }
            // Shows msgs.copy as the feedback text once the copy attempt finishes, even when it
            // threw and was only logged.
            lblInfo.text = msgs.copy
        }.apply {
            setButtonBlue(this)
        }

        addButton(invWin, msgs.back) {
            hide(invWin)
            show(win(MAIN_WINDOW), true)
        }.apply {
            setButtonGray(this)
        }

        // Show
        hideAll()
        centerDec(invWin)
        // The window is shown before the invite request is sent, so the "…" placeholder is visible
        // while waiting, and each opening asks the server for a new code.
        show(invWin)

        // Load invite from server
        tetrisClient.createFriendInvite { code, error ->
            getApplication().enqueue {
                if (error != null) {
                    lblInfo.text = error
                    setLabelRed(lblInfo)
                } else {
                    // The code label changes only on success; on error it keeps "…", which the
                    // copy button treats as nothing to copy.
                    lblCode.text = code.toString()
                }
            }
        }
    }

    /** Accept window */
    private fun showAcceptWindow() {
        val accWin = this.getOrCreateHiddenWindow(ACCEPT_WINDOW, msgs.acceptInvite)
        accWin.clearChildren()

        addLabel(accWin, msgs.enterInviteCode)
        // A new empty field is created on every opening, because clearChildren removed the old
        // one.
        val inviteField = accWin.addChild(TextField(""))
        inviteField.setFontSize(BaseAppConstants.FONT_BUTTON)
        inviteField.setInsets(insets())

        val lblInfo = addLabel(accWin, "")

        addButton(accWin, msgs.paste.ifBlank { "Paste" }) {
            try {
                val raw = tetris.jas.clipboard.paste()
                // Whitespace is trimmed before the blank check, so a clipboard holding only spaces
                // counts as empty.
                val pasted = raw?.trim()
                if (pasted.isNullOrBlank()) {
                    getApplication().enqueue {
                        lblInfo.text = msgs.clipboardEmpty.ifBlank { "Clipboard is empty" }
                        setLabelYellow(lblInfo)
                    }
                } else {
                    getApplication().enqueue {
                        inviteField.text = pasted
                        lblInfo.text = ""
                    }
                }
            } catch (t: Throwable) {
                log.error("Failed to paste from clipboard", t)
                getApplication().enqueue {
                    lblInfo.text = msgs.pasteFailed.ifBlank { "Paste failed" }
                    setLabelRed(lblInfo)
                }
            }
        }.apply {
            setButtonGray(this)
        }

        addButton(accWin, msgs.acceptInvite) {
            val code = inviteField.text.trim()
            // A blank code shows the prompt in yellow and sends no request.
            if (code.isBlank()) {
                lblInfo.text = msgs.enterInviteCode
                setLabelYellow(lblInfo)
                return@addButton
            }
            tetrisClient.acceptFriendInvite(code) { ok, err ->
                getApplication().enqueue {
                    // On success the window closes and the list is reloaded so the new friend
                    // appears.
                    if (ok) {
                        hide(accWin)
                        show(win(MAIN_WINDOW), true)
                        loadFriends()
                    } else {
                        // The error stays inside the accept window, so the typed code can be
                        // corrected and sent again.
                        lblInfo.text = err ?: "Error"
                        setLabelRed(lblInfo)
                    }
                }
            }
        }.apply {
            setButtonBlue(this)
        }

        addButton(accWin, msgs.back) {
            hide(accWin)
            show(win(MAIN_WINDOW), true)
        }.apply {
            setButtonGray(this)
        }

        hideAll()
        centerDec(accWin)
        show(accWin)
    }

    companion object {
        /** Logger */
        val log: Logger = LoggerFactory.getLogger(TetrisNetworkFriendsState::class.java)

        /** Main + invite + accept windows */
        const val MAIN_WINDOW = "friends_main_window"
        /**
         * These names are the keys passed to getOrCreateWindow, getOrCreateHiddenWindow and win to
         * find the same windows again.
         */
        const val INVITE_WINDOW = "friends_invite_window"
        const val ACCEPT_WINDOW = "friends_accept_window"

        /** Page size */
        private const val PAGE_SIZE = 10
    }
}
