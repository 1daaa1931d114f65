/*
 * A jMonkeyEngine app state base class that builds Lemur GUI windows, labels, buttons, list boxes,
 * option popups and confirm dialogs, and places them on the application's GUI node. initialize
 * must run before any helper, because every helper reads the application, camera and GUI node that
 * it stores. Windows can be kept in a private name-keyed map: createWindow and getOrCreateWindow
 * register them, the show, hide and showOnly overloads look them up by name, and the popup helpers
 * hide every registered window before showing one. Placement helpers such as centerDec read the
 * camera size when they are called, so windows are positioned for the current screen. Option
 * popups mark the current value's button yellow and keep each option's value on its button as user
 * data.
 */
package com.valmeza.jme3.lemur

import com.valmeza.app.ui.JmeApplication
import com.valmeza.common.locales.MessagesService
import com.valmeza.jme3.lemur.objs.OptionActionButton
import com.valmeza.jme3.lemur.objs.OptionElement
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import com.simsilica.lemur.Action
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Button
import com.simsilica.lemur.Command
import com.simsilica.lemur.Container
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.Label
import com.simsilica.lemur.ListBox
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import org.slf4j.LoggerFactory

/**
 * Subclasses build their screens from these protected helpers; the lifecycle hooks below are
 * empty, so attaching and detaching windows is left to callers.
 */
open class BaseLemurState : BaseAppState() {
    /**
     * Logger keyed to this base class, so messages from subclasses appear under the base class
     * name.
     */
    private val log = LoggerFactory.getLogger(BaseLemurState::class.java)

    /**
     * Set in initialize; reading it, baseCamera or baseGuiNode earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var baseApp: JmeApplication
    protected lateinit var baseCamera: Camera
    protected lateinit var baseGuiNode: Node

    /**
     * Name-to-window registry behind win, winRecreate, findWindow and hideAllRegisteredWindows;
     * windows built by createBaseWindow or showConfirm are never put in it.
     */
    private val windows: MutableMap<String, Container> = mutableMapOf()

    fun messages(): MessagesService = baseApp.messages

    protected fun tr(key: String, fallback: String): String {
        // Returns the fallback when the lookup gives null or throws any Exception, which includes
        // being called before initialize has set baseApp.
        return try { messages().get("", key, fallback) ?: fallback } catch (e: Exception) { fallback }
    }

    /**
     * Used by createBaseWindow when no colour is passed; subclasses can override it.
     */
    protected open val defaultWindowBg: ColorRGBA = ColorRGBA(0.05f, 0.05f, 0.05f, 0.8f)

    protected fun labelYes(): String = tr("yes", "Yes")
    protected fun labelNo(): String = tr("no", "No")
    protected fun labelBack(): String = tr("back", "Back")
    protected fun labelExit(): String = tr("exit", "Exit")
    protected fun labelOn(): String = tr("on", "On")
    protected fun labelOff(): String = tr("off", "Off")

    override fun initialize(app: Application) {
        // The cast throws ClassCastException unless the application is a JmeApplication.
        baseApp = app as JmeApplication
        baseCamera = app.camera
        // A null GUI node stops initialization here, so later helpers can attach to baseGuiNode
        // without checking.
        baseGuiNode = app.guiNode
            ?: throw IllegalStateException("BaseLemurState requires SimpleApplication with guiNode")
    }

    override fun onEnable() {}
    override fun onDisable() {}
    override fun cleanup(app: Application?) {}

    protected fun requestFocus(win: Container) {
        GuiGlobals.getInstance().requestFocus(win)
    }

    /**
     * Alias kept so callers can use either name; both go to GuiGlobals focus.
     */
    protected fun focus(win: Container) {
        requestFocus(win)
    }

    protected fun createWindow(
        name: String,
        title: String? = null,
        setFocus: Boolean = true,
        visibleOnCreate: Boolean = true
    ): Container {
        // Always a fresh container that replaces any window registered under this name; an old one
        // that is still attached stays on screen but can no longer be reached by name.
        val win = winRecreate(name)
        (win.background as TbtQuadBackgroundComponent).apply {
            color = BaseAppConstants.BACKGROUND_COLOR
        }
        title?.also { addWindowTitle(win, it) }
        // Runs after the title is added, so centring uses the size with the title included, and
        // before attaching, so the window appears already in place.
        center(win)
        if (visibleOnCreate) {
            baseGuiNode.attachChild(win)
            if (setFocus) focus(win)
        }
        return win
    }

    protected fun createBaseWindow(title: String? = null, bgColor: ColorRGBA? = null): Container {
        // Not registered in the windows map, so hideAll and showOnly do not affect it.
        val win = Container()
        (win.background as? TbtQuadBackgroundComponent)?.apply {
            // The safe cast skips colouring when the style gives another background type;
            // reassigning the same component to win.background changes nothing else.
            color = bgColor ?: defaultWindowBg
            win.background = this
        }
        title?.also { addWindowTitle(win, it) }
        return win
    }

    protected fun addBaseLabel(parent: Container, text: String, fontSize: Float = 16f): Label {
        val label = Label(baseApp.labelTextDecorator(text))
        label.fontSize = fontSize
        label.insets = insets()

        parent.addChild(label)
        return label
    }

    protected fun addBaseButton(parent: Container, text: String, action: () -> Unit): ActionButton {
        // The wrapped Action ignores its source button and just runs the lambda.
        val button = ActionButton(object : Action(baseApp.buttonTextDecorator(text)) {
            override fun execute(source: Button) = action()
        })
        button.fontSize = BaseAppConstants.FONT_BUTTON
        button.insets = insets()
        // Sets both the insets and an InsetsComponent with INSETS_CURRENT on four sides, unlike
        // addButtonWithoutInsets and addOptionActionButton.
        button.setInsetsComponent(
            com.simsilica.lemur.component.InsetsComponent(
                BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT,
                BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT
            )
        )

        parent.addChild(button)
        return button
    }

    /**
     * Pads the caption with one space on each side before decorating it.
     */
    protected fun addButtonSpaced(parent: Container, text: String, action: () -> Unit): ActionButton =
        addBaseButton(parent, " $text ", action)

    protected fun addButton(parent: Container, text: String, action: () -> Unit): ActionButton =
        addBaseButton(parent, text, action)

    /**
     * Six-value form: the same INSETS_CURRENT on every side, including depth.
     */
    protected fun insets(): Insets3f = Insets3f(
        BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT,
        BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT,
        BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT
    )

    /**
     * Uniform insets; createListBox uses insetsAll(0f) to remove the list box padding.
     */
    protected fun insetsAll(all: Float): Insets3f = Insets3f(all, all, all, all, all, all)

    protected fun insets(top: Float, left: Float, bottom: Float, right: Float): Insets3f =
        Insets3f(top, left, bottom, right)

    protected fun insets(bottom: Float): Insets3f =
        Insets3f(
            BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT,
            bottom, BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT, bottom
        )

    protected fun isAndroid(): Boolean = JmeSystem.getPlatform().os == Platform.Os.Android

    /**
     * True only for Windows, Linux and MacOS; any other OS, Android included, gives false.
     */
    protected fun isDesktop(): Boolean =
        JmeSystem.getPlatform().let { it.os == Platform.Os.Windows || it.os == Platform.Os.Linux || it.os == Platform.Os.MacOS }

    protected fun setButtonColor(button: ActionButton, color: ColorRGBA) {
        // Returns without change when the background is not a TbtQuadBackgroundComponent.
        val bg = button.background as? TbtQuadBackgroundComponent ?: return
        bg.color = color
    }

    protected fun addColoredButton(
        parent: Container,
        text: String,
        color: ColorRGBA,
        action: () -> Unit
    ): ActionButton {
        val btn = addBaseButton(parent, text, action)
        setButtonColor(btn, color)
        return btn
    }

    /**
     * Same steps as addBaseLabel but open and with FONT_INFO_LABEL as default size.
     */
    protected open fun addLabel(parent: Container, text: String, fontSize: Float = BaseAppConstants.FONT_INFO_LABEL): Label {
        val label = Label(baseApp.labelTextDecorator(text))
        label.fontSize = fontSize
        label.insets = insets()

        parent.addChild(label)
        return label
    }

    protected open fun addWindowTitle(window: Container, titleText: String, fontSize: Float = BaseAppConstants.FONT_MAIN_TITLE): Label {
        val title = window.addChild(Label(baseApp.labelTextDecorator(titleText)))
        title.fontSize = fontSize
        title.insets = Insets3f(BaseAppConstants.INSETS_CURRENT, BaseAppConstants.INSETS_CURRENT, 0f, BaseAppConstants.INSETS_CURRENT)
        // Lowers the title font one point per pass while the whole window is wider than the
        // camera, stopping at 8; for a 32-point title the loop runs at most 24 times, and the
        // window may still be too wide at 8.
        while (window.preferredSize.x > baseCamera.width && title.fontSize > 8f) {
            title.fontSize = (title.fontSize - 1f).coerceAtLeast(8f)
        }
        return title
    }

    protected open fun setSmallerFontSize(label: Label, baseSize: Float? = null): Label {
        // An explicit baseSize overrides the label's current size as input to computeSmallerFont.
        val base = baseSize ?: label.fontSize
        label.fontSize = BaseAppConstants.computeSmallerFont(base)
        return label
    }

    protected open fun addLabelSmaller(parent: Container, text: String): Label {
        return addLabel(parent, text, BaseAppConstants.SMALLER_LABEL_FONT_SIZE)
    }

    /**
     * Attaches only when the window has no parent, so repeated calls never attach twice; it does
     * not request focus.
     */
    protected open fun show(window: Container, center: Boolean = false) {
        if (window.parent == null) {
            baseGuiNode.attachChild(window)
        }
        if (center) {
            center(window)
        }

    }

    protected open fun hide(window: Container) {
        window.removeFromParent()
    }

    /**
     * Works on any containers passed in, registered or not.
     */
    protected fun hideAll(vararg windows: Container) {
        windows.forEach { it.removeFromParent() }
    }

    protected fun hideAll(windows: Collection<Container>) {
        windows.forEach { it.removeFromParent() }
    }

    protected fun hide(name: String) {
        findWindow(name)?.let { hide(it) }
    }

    /**
     * Only registered windows are hidden; confirm dialogs and base windows stay.
     */
    protected fun hideAll() {
        hideAllRegisteredWindows()
    }

    protected fun show(name: String, center: Boolean = false) {
        findWindow(name)?.let { show(it, center) }
    }

    /**
     * An unknown name leaves everything hidden and shows nothing.
     */
    protected fun showOnly(name: String, center: Boolean = true) {
        hideAllRegisteredWindows()
        show(name, center)
    }

    /**
     * Scale relative to a 720-pixel-high screen: 1080 pixels high gives 1.5, 360 gives 0.5.
     */
    protected open val standardScale: Float get() {
        return baseCamera.height / 720f
    }

    /**
     * Width limit used by centerDec: 90% of the camera, 1152 on a 1280-wide screen.
     */
    protected open val appMaxWidth: Float get() {
        return baseCamera.width * 0.9f
    }

    /**
     * Height limit used by centerDec: 80% of the camera, 576 on a 720-high screen.
     */
    protected open val appMaxHeight: Float get() {
        return baseCamera.height * 0.8f
    }

    protected open fun center(win: Container) {
        centerDec(win)
    }

    protected open fun centerDec(win: Container) {
        // Example: a 1300x400 window on a 1280x720 camera starts at scale 1; 1300 and then 1235
        // are at least 1152, so the scale drops to 0.95 and 0.9, and at 0.85 the size 1105x340
        // fits inside 1152x576.
        var pref = win.preferredSize.clone()
        var theScale = standardScale
        pref = pref.multLocal(theScale)
        val height = baseCamera.height
        val width = baseCamera.width
        val maxWidth = appMaxWidth
        val maxHeight = appMaxHeight

        // shrink the scale step by step until the window fits
        while (pref.x >= maxWidth || pref.y >= maxHeight) {
            log.debug("dec")
            theScale -= 0.05f
            // Each pass scales a fresh clone of the unscaled size, so the 0.05 steps do not
            // compound.
            pref = win.preferredSize.clone().multLocal(theScale)
        }

        log.debug("final scale: $theScale, do offset, win.preferredSize: ${win.preferredSize}")
        var y: Float
        var x: Float
        // The scale is applied only when the unscaled size exceeds maxWidth or maxHeight. Otherwise
        // the window keeps scale 1 and is placed by its unscaled size. Lemur panels hang down from
        // their translation, so y is the top edge: in the example, x = (1280-1105)/2 = 87.5 and y =
        // 360 + 340/2 = 530.
        if (win.preferredSize.x > maxWidth || win.preferredSize.y > maxHeight) {
            // scale the window down to fit
            y = ((height / 2f) + pref.y / 2)
            // Centres horizontally using the scaled width, which matches the scale set just below.
            x = ((width - pref.x) / 2)
            win.setLocalTranslation(x, y, 0f)
            win.setLocalScale(theScale)
        } else {
            // shift the win up by half of its size
            y = ((height / 2f) + win.preferredSize.y / 2)
            // Uses the unscaled size and leaves the window's local scale as it was.
            x = ((width - win.preferredSize.x) / 2)
            win.setLocalTranslation(x, y, 0f)
        }
    }

    /**
     * Right-aligns the window margin pixels from the camera's right edge and centres it
     * vertically; it uses the unscaled preferred size and never changes scale.
     */
    protected open fun right(win: Container, margin: Float = BaseAppConstants.INSETS_CURRENT) {
        val pref = win.preferredSize.clone()
        win.setLocalTranslation(
            Vector3f(
                baseCamera.width - pref.x - margin,
                (baseCamera.height + pref.y) / 2f,
                0f
            )
        )
    }

    protected fun win(name: String): Container {
        // Returns an existing window with all the children it already has, so building into it
        // again adds duplicates.
        return windows.getOrPut(name) { Container() }
    }

    protected fun winRecreate(name: String): Container {
        val w = Container()
        // Overwrites the map entry only; any previous container under this name is not detached.
        windows[name] = w
        return w
    }

    protected fun findWindow(name: String): Container? = windows[name]

    /**
     * Only forgets the name; the container stays attached if it is showing. A null name just logs
     * a warning.
     */
    protected fun removeWindowByName(name: String?) {
        if (name == null) {
            log.warn("removeWindowByName: name is null")
            return
        }
        windows.remove(name)
    }

    protected fun hideAllRegisteredWindows() {
        windows.values.forEach { it.removeFromParent() }
    }

    protected fun clearRegisteredWindows() {
        // Empties the registry without detaching anything, so windows left on screen can no longer
        // be hidden by name.
        windows.clear()
    }

    protected open fun getOrCreateWindow(
        name: String,
        title: String? = null,
        setFocus: Boolean = true,
        visibleOnCreate: Boolean = true,
        bgColor: ColorRGBA = BaseAppConstants.BACKGROUND_COLOR
    ): Container {
        // Unlike createWindow, this reuses a registered window, so a second call with a title adds
        // a second title label.
        val window = win(name)
        (window.background as? TbtQuadBackgroundComponent)?.apply { color = bgColor }
        title?.also { addWindowTitle(window, it) }
        center(window)
        if (visibleOnCreate) {
            // Guards against attaching twice when the window is already on screen.
            if (window.parent == null) {
                baseGuiNode.attachChild(window)
            }
            if (setFocus) focus(window)
        }
        return window
    }

    protected open fun getOrCreateHiddenWindow(name: String, title: String? = null): Container {
        // Registered and centred but left detached and without focus, ready to be shown later.
        return getOrCreateWindow(name, title, setFocus = false, visibleOnCreate = false)
    }

    private fun optionCaption(isSelected: Boolean, label: String): String =
        baseApp.buttonTextDecorator((if (isSelected) "[x] " else "[ ] ") + label)

    protected fun addOptionButton(
        parent: Container,
        label: String,
        selected: Boolean = false,
        onToggle: (Boolean) -> Unit
    ): ActionButton {
        // Toggle state lives in this captured variable; the button keeps no selected flag of its
        // own.
        var isSelected = selected
        // The Action is built before the button exists, so the handler reaches the button through
        // this reference, which is set right after construction and before any click.
        var btn: ActionButton? = null
        val button = ActionButton(object : Action(optionCaption(isSelected, label)) {
            override fun execute(source: Button) {
                isSelected = !isSelected
                btn?.text = optionCaption(isSelected, label)
                // The caption is updated before the callback, so onToggle sees the button already
                // showing the new state.
                onToggle(isSelected)
            }
        })
        btn = button
        button.fontSize = BaseAppConstants.FONT_BUTTON
        parent.addChild(button)
        return button
    }

    protected fun addButtonWithoutInsets(parent: Container, text: String, action: () -> Unit): ActionButton {
        val button = ActionButton(object : Action(baseApp.buttonTextDecorator(text)) {
            override fun execute(source: Button) = action()
        })
        button.fontSize = BaseAppConstants.FONT_BUTTON
        // Zero insets and no InsetsComponent, so the button sits tight against its neighbours.
        button.insets = Insets3f(0f, 0f, 0f, 0f)

        parent.addChild(button)
        return button
    }

    protected fun addOptionActionButton(parent: Container, text: String, action: () -> Unit): OptionActionButton {
        // The OptionActionButton type is what addButton4List uses to pick the option buttons out
        // of the popup's children.
        val button = OptionActionButton(object : Action(baseApp.buttonTextDecorator(text)) {
            override fun execute(source: Button) = action()
        })
        button.fontSize = BaseAppConstants.FONT_BUTTON
        button.insets = insets()

        parent.addChild(button)
        return button
    }

    protected fun addButton4Win(parent: Container, text: String, target: Container): ActionButton =
        addButton(parent, text) {
            // Hides every registered window and then attaches the target without centring or
            // focusing it.
            hideAllRegisteredWindows()
            show(target)
        }

    protected fun setButtonGray(button: ActionButton) = setButtonColor(button, BaseAppConstants.BUTTON_COLOR_GRAY)
    protected fun setButtonBlue(button: ActionButton) = setButtonColor(button, BaseAppConstants.BUTTON_COLOR_BLUE)
    protected fun setButtonOrange(button: ActionButton) = setButtonColor(button, BaseAppConstants.UI_COLOR_ORANGE)
    protected fun setButtonYellow(button: ActionButton) = setButtonColor(button, BaseAppConstants.BUTTON_COLOR_YELLOW)
    protected fun setButtonDefault(button: ActionButton) = setButtonColor(button, BaseAppConstants.BUTTON_COLOR_DEFAULT)

    protected fun addButtonGray(parent: Container, text: String, action: () -> Unit): ActionButton =
        addBaseButton(parent, text, action).also { setButtonGray(it) }

    protected fun setLabelRed(label: Label) {
        label.color = com.jme3.math.ColorRGBA.Red
    }

    protected fun setLabelYellow(label: Label) {
        label.color = com.jme3.math.ColorRGBA.Yellow
    }

    protected fun <T> createListBox(
        container: Container,
        items: List<T>,
        visibleItems: Int,
        selectedIndex: Int = 0,
        toText: (T) -> String = { it.toString() },
        onClick: (com.simsilica.lemur.ListBox<T>) -> Unit
    ): com.simsilica.lemur.ListBox<T> {
        // Added straight to the container, with zero insets.
        val listBox = container.addChild(com.simsilica.lemur.ListBox<T>())
        listBox.insets = insetsAll(0f)
        listBox.visibleItems = visibleItems
        // CullHint.Always keeps the slider from rendering.
        listBox.slider.cullHint = com.jme3.scene.Spatial.CullHint.Always
        items.forEach { listBox.model.add(it) }

        listBox.selectionModel.selectionMode = com.simsilica.lemur.list.SelectionModel.SelectionMode.Single
        // An out-of-range index, including any index when items is empty, leaves nothing selected.
        if (selectedIndex in items.indices) listBox.selectionModel.setSelection(selectedIndex)

        listBox.setCellRenderer(object : com.simsilica.lemur.ValueRenderer<T> {
            override fun getView(value: T, selected: Boolean, existing: com.simsilica.lemur.Panel?): com.simsilica.lemur.Panel {
                // Lemur passes the existing panel back when it reuses a cell, so a label is built
                // once and only its text is changed afterwards; the cast assumes the reused panel
                // is the Label made here.
                if (existing == null) {
                    val label = Label(baseApp.labelTextDecorator(toText(value)))
                    label.fontSize = BaseAppConstants.FONT_INFO_LABEL
                    label.insets = insets()

                    return label
                } else {
                    (existing as Label).text = baseApp.labelTextDecorator(toText(value))
                    return existing
                }
            }

            override fun configureStyle(elementId: com.simsilica.lemur.style.ElementId?, style: String?) {}
        })

        // The command ignores its argument and passes the typed list box to onClick, so the caller
        // can read the selection from it.
        listBox.addCommands(ListBox.ListAction.Click, Command<com.simsilica.lemur.ListBox<*>> { _ ->
            onClick(listBox)
        })

        return listBox
    }

    // Helper for creating numeric options
    protected fun createNumericOptions(
        range: IntRange,
        formatOption: (Int) -> String,
        onSelect: (Int) -> Unit
    ): List<OptionElement<Int>> {
        // One option per value in the range; each callback captures its own value, so 1..3 gives
        // three options calling onSelect(1), onSelect(2) and onSelect(3).
        return range.map { value -> OptionElement(formatOption(value), value) { onSelect(value) } }
    }

    // Helper for creating list-based options
    protected fun <T> createListOptions(
        values: List<T>,
        formatOption: (T) -> String,
        onSelect: (T) -> Unit
    ): List<OptionElement<T>> {
        return values.map { value -> OptionElement(formatOption(value), value) { onSelect(value) } }
    }

    // Helper for creating boolean (On/Off) options
    protected fun createBooleanOptions(
        onLabel: String,
        offLabel: String,
        onSelect: (Boolean) -> Unit
    ): List<OptionElement<Boolean>> {
        // The true option always comes first, so it is listed above the false option.
        return listOf(
            OptionElement(onLabel, true) { onSelect(true) },
            OptionElement(offLabel, false) { onSelect(false) }
        )
    }

    // Helper for creating boolean (On/Off) options using localized labels
    protected fun createBooleanOptions(onSelect: (Boolean) -> Unit): List<OptionElement<Boolean>> {
        // Uses the localized On and Off captions from tr, falling back to "On" and "Off".
        return createBooleanOptions(labelOn(), labelOff(), onSelect)
    }

    // Helper for populating options window with a custom update title
    protected fun <T> populateOptions(
        parentWin: Container,
        newWin: Container,
        theButton: ActionButton,
        updateTitle: (ActionButton, T) -> Unit,
        options: List<OptionElement<T>>,
        current: T
    ) {
        // Picking an option runs its callback, updates the trigger caption, then hides the popup
        // and returns to parentWin. Enums are stored as their ordinal, as user data takes no enum.
        options.forEach { elem ->
            val optionButton = addOptionActionButton(newWin, elem.title) {
                elem.callback(); updateTitle(theButton, elem.value)
                hideAllRegisteredWindows(); removeWindowByName(newWin.name); show(parentWin)
            }
            // The stored value is later read back by addButton4List, which compares an enum by its
            // ordinal.
            optionButton.setUserData("optionValue", if (elem.value is Enum<*>) elem.value.ordinal else elem.value)
            setButtonDefault(optionButton)
            // Every option is reset to the default colour first, so only options equal to current
            // end up yellow.
            if (elem.value == current) setButtonYellow(optionButton)
        }
    }

    // Унифицированный метод addButton4Popup с кастомной кнопкой Back
    protected fun addButton4Popup(
        parent: Container,
        buttonText: String,
        winTitle: String,
        winMessage: String,
        backLabel: String
    ): ActionButton {
        // A random UUID name gives every call its own registered popup, built hidden with the
        // title.
        val newWin = getOrCreateHiddenWindow(java.util.UUID.randomUUID().toString(), winTitle)
        // The message label comes after the title and before the Back button, which keeps the
        // layout order title, message, Back.
        addLabel(newWin, winMessage)
        val backButton = addButton(newWin, backLabel) {
            removeWindowByName(newWin.name)
            hideAllRegisteredWindows(); show(parent)
        }
        setButtonGray(backButton)
        val triggerBtn = addButton(parent, buttonText) {
            // Centring after show recomputes the position for the current camera size every time
            // the popup opens.
            hideAllRegisteredWindows(); show(newWin); center(newWin)
        }
        setButtonGray(triggerBtn)
        return triggerBtn
    }

    // Вариант с подписью labelBack()
    protected fun addButton4Popup(
        parent: Container,
        buttonText: String,
        winTitle: String,
        winMessage: String
    ): ActionButton {
        return addButton4Popup(parent, buttonText, winTitle, winMessage, labelBack())
    }
    // Helper for creating popup with list of options using a custom update title
    protected fun <T> addButton4List(
        parent: Container,
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,
        currentValue: () -> T,
        backLabel: String
    ): ActionButton {
        // One hidden popup per call, under a random name, so two lists with the same title never
        // share a window.
        val newWin = getOrCreateHiddenWindow(java.util.UUID.randomUUID().toString(), winTitle)
        val theButton = addButton(parent, buttonText) {
            // All registered windows, the parent included, are hidden so only the popup is
            // visible.
            hideAllRegisteredWindows(); show(newWin); center(newWin)
            // Read at click time, because the value may have changed since the popup was built.
            val current = currentValue()
            // Re-highlights on every open: all option buttons return to the default colour, then
            // any whose stored value matches the current value turns yellow.
            newWin.children.forEach { child ->
                if (child is OptionActionButton) {
                    setButtonDefault(child)
                    val stored = child.getUserData<Any>("optionValue")
                    // Enum values were stored as ordinals, so an enum current value is compared
                    // with the stored Int; for other types plain equality is used.
                    val isCurrent = if (current is Enum<*> && stored is Int) {
                        current.ordinal == stored
                    } else {
                        stored == current
                    }
                    if (isCurrent) setButtonYellow(child)
                }
            }
        }
        // Read once at build time for the first highlight; the trigger click refreshes it later.
        val current = currentValue()
        // Option buttons are added before the Back button, so Back is always last in the popup.
        options.forEach { elem ->
            val optionButton = addOptionActionButton(newWin, elem.title) {
                elem.callback(); updateTitle(theButton, elem.value)
                hideAllRegisteredWindows(); removeWindowByName(newWin.name); show(parent)
            }
            // Enum values are stored by ordinal; other values are stored as they are.
            optionButton.setUserData(
                "optionValue",
                if (elem.value is Enum<*>) elem.value.ordinal else elem.value
            )
            setButtonDefault(optionButton)
            if (elem.value == current) setButtonYellow(optionButton)
        }
        val backButton = addButton(newWin, backLabel) {
            removeWindowByName(newWin.name)
            hideAllRegisteredWindows(); show(parent)
        }
        setButtonGray(backButton)
        // Runs once at build time so the trigger's caption shows the current value before the
        // first click.
        updateTitle(theButton, currentValue())
        return theButton
    }

    // Вариант с подписью labelBack()
    protected fun <T> addButton4List(
        parent: Container,
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,
        currentValue: () -> T
    ): ActionButton {
        return addButton4List(parent, buttonText, winTitle, options, updateTitle, currentValue, labelBack())
    }

    // addOptionButton с кастомным backLabel
    protected fun <T> addOptionButton(
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,
        parentWindow: Container? = null,
        currentValue: () -> T,
        backLabel: String
    ) {
        // Without a parent, the options attach to the window registered as "main_window"; if none
        // exists, an empty, unattached one is registered under that name.
        val target = parentWindow ?: win("main_window")
        addButton4List(target, buttonText, winTitle, options, updateTitle, currentValue, backLabel)
    }

    // Вариант с подписью labelBack()
    protected fun <T> addOptionButton(
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,
        parentWindow: Container? = null,
        currentValue: () -> T
    ) {
        val target = parentWindow ?: win("main_window")
        addButton4List(target, buttonText, winTitle, options, updateTitle, currentValue, labelBack())
    }

    protected fun showError(title: String?, error: String?) {
        // Needs an OptionPanelState attached to the same state manager.
        getState(com.simsilica.lemur.OptionPanelState::class.java).show(title, error)
    }

    // Confirm dialog с произвольными подписями кнопок
    protected fun showConfirm(
        title: String,
        message: String,
        yesText: String,
        noText: String,
        onYes: () -> Unit,
        onNo: () -> Unit
    ): Container {
        // Built with createBaseWindow, so the dialog is not registered and hideAll or showOnly
        // leave it visible.
        val win = createBaseWindow(title)
        addBaseLabel(win, message)

        val buttons = win.addChild(Container())
        // The buttons only run the callbacks; they do not close the dialog, so the callers must
        // detach the returned container.
        addBaseButton(buttons, yesText) {
            onYes()
        }
        addBaseButton(buttons, noText) {
            onNo()
        }

        // Centred by the unscaled preferred size, without the fit-to-screen scaling that centerDec
        // applies.
        val pref = win.preferredSize.clone()
        win.setLocalTranslation(
            Vector3f(
                (baseCamera.width - pref.x) / 2,
                (baseCamera.height + pref.y) / 2,
                0f
            )
        )
        baseGuiNode.attachChild(win)
        return win
    }

    protected fun showConfirm(
        title: String,
        message: String,
        onYes: () -> Unit,
        onNo: () -> Unit
    ): Container {
        // Uses the localized Yes and No captions, falling back to "Yes" and "No".
        return showConfirm(title, message, labelYes(), labelNo(), onYes, onNo)
    }
}
