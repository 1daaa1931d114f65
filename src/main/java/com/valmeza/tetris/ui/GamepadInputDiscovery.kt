package com.valmeza.tetris.ui

import com.jme3.input.Joystick
import com.jme3.input.JoystickAxis
import com.jme3.input.controls.JoyAxisTrigger
import com.jme3.input.controls.Trigger
import java.io.File
import java.time.Instant
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Diagnostic helpers for gamepad discovery. jME's `JoystickAxis` exposes
 * three identifiers — `axisId` (int), `logicalId` (string such as
 * "pov_x", "pov_y", or a plain number like `"1"`/`"2"`/…), and `name`.
 *
 * This object provides:
 *
 *   - [realGamepads] to filter out non-gamepad devices (keyboards, remotes),
 *   - [logEverything] to dump every attached joystick and every axis into
 *     the log and into a report file, and
 *   - [findDpadXAxis]/[findDpadYAxis] to locate the D-pad's two axes
 *     by POV axis, logical id or name.
 */
object GamepadInputDiscovery {

    private val log: Logger = LoggerFactory.getLogger(GamepadInputDiscovery::class.java)

    /**
     * Logs every attached joystick, its axes, and its buttons, and writes
     * the same report to `~/.tetris/gamepad-info.txt`.
     */
    fun logEverything(joysticks: Array<Joystick>) {
        // Blank lines are dropped from the log only. The file receives the full text unchanged.
        val text = renderReport(joysticks)
        text.lines().forEach {
            if (it.isNotBlank()) {
                log.info(it)
            }
        }
        // A failed write is logged inside writeReportFile and never thrown, so the report is still
        // logged.
        writeReportFile(text)
    }

    /**
     * Returns the subset of attached joysticks that look like real gamepads,
     * skipping keyboards, touchpads and remotes.
     */
    fun realGamepads(joysticks: Array<Joystick>): Array<Joystick> =
        joysticks.filter { isRealGamepad(it) }.toTypedArray()

    private fun isRealGamepad(joy: Joystick): Boolean {
        // A null name becomes "" and matches no hint. ROOT keeps lowercasing independent of the
        // default locale.
        val n = (joy.name ?: "").lowercase(Locale.ROOT)
        val ignoredNameHints = listOf(
            "keyboard", "k400", "logitech k", "touchpad", "trackpad",
            "wireless touch", "consumer", "remote", "hotkey",
        )
        // Name hints are checked before axis and button counts, so a keyboard-named device is
        // dropped whatever its shape.
        if (ignoredNameHints.any { n.contains(it) }) {
            log.info("Ignoring non-gamepad joystick #{} '{}': name looks keyboard/remote-ish", joy.joyId, joy.name)
            return false
        }

        val axisCount = joy.axes.size
        val hasStick = joy.xAxis != null && joy.yAxis != null
        val hasHat = joy.povXAxis != null && joy.povYAxis != null
        // All three must hold to drop a device. Two axes with no stick or hat still count as a
        // gamepad.
        if (axisCount <= 1 && !hasStick && !hasHat) {
            log.info("Ignoring non-gamepad joystick #{} '{}': only {} axis, no stick or hat", joy.joyId, joy.name, axisCount)
            return false
        }

        val buttonCount = joy.buttons.size
        // Devices with very many buttons are treated as keyboards.
        if (buttonCount > 40) {
            log.info("Ignoring non-gamepad joystick #{} '{}': {} buttons (probably a keyboard)", joy.joyId, joy.name, buttonCount)
            return false
        }

        return true
    }

    /**
     * Renders a report of every attached joystick with its axes and buttons.
     *
     * @param joysticks Output of `InputManager.getJoysticks()`.
     * @return multi-line report body.
     */
    fun renderReport(joysticks: Array<Joystick>): String = buildString {
        appendLine("Gamepad discovery @ ${Instant.now()}")
        if (joysticks.isEmpty()) {
            appendLine("  no joysticks attached")
        } else {
            appendLine("  ${joysticks.size} joystick(s) attached")
            joysticks.forEach { joy ->
                appendLine("  joystick #${joy.joyId}: name='${joy.name}'")
                appendLine(
                    "    convenience: xAxis=${joy.xAxis?.describe()} yAxis=${joy.yAxis?.describe()} " +
                        "povXAxis=${joy.povXAxis?.describe()} povYAxis=${joy.povYAxis?.describe()}",
                )
                joy.axes.forEach { axis ->
                    appendLine("    AXIS  id=${axis.axisId} logicalId='${axis.logicalId}' name='${axis.name}'")
                }
                joy.buttons.forEach { btn ->
                    appendLine("    BUTTON id=${btn.buttonId} logicalId='${btn.logicalId}' name='${btn.name}'")
                }
            }
        }
    }

    private fun writeReportFile(text: String) {
        try {
            // Falls back to the working directory when user.home is unset. The file is overwritten
            // on every run.
            val dir = File(System.getProperty("user.home") ?: ".", ".tetris")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, "gamepad-info.txt")
            file.writeText(text)
            log.info("Gamepad info written to {}", file.absolutePath)
        } catch (e: Exception) {
            log.warn("Failed to write gamepad-info.txt", e)
        }
    }

    private fun JoystickAxis.describe(): String =
        "axisId=$axisId logicalId='$logicalId' name='$name'"

    /**
     * Locate the D-pad's **X-axis** (left <-> right): the POV axis if present,
     * otherwise an axis whose logical id or name marks it as a D-pad X-axis.
     * Returns `null` when none is found.
     */
    fun findDpadXAxis(joy: Joystick): JoystickAxis? =
        joy.povXAxis
            ?: joy.axes.firstOrNull { isDpadX(it) }

    /** Locate the D-pad's **Y-axis** (up <-> down) the same way as [findDpadXAxis]. */
    fun findDpadYAxis(joy: Joystick): JoystickAxis? =
        joy.povYAxis
            ?: joy.axes.firstOrNull { isDpadY(it) }

    private fun isDpadX(axis: JoystickAxis): Boolean {
        // Null logicalId or name becomes "", which matches nothing.
        val lid = (axis.logicalId ?: "").lowercase(Locale.ROOT)
        val nm = (axis.name ?: "").lowercase(Locale.ROOT)
        if (lid == "pov_x" || lid == "hat_x") return true
        // Case-insensitive "POV" / "HAT"/"DPAD" hints in the axis name.
        val looksLikeDpad = nm.contains("pov") || nm.contains("hat") ||
            nm.contains("dpad") || nm.contains("d-pad")
        // Any "x" in a D-pad-like name qualifies, so the first such axis in joy.axes wins.
        return looksLikeDpad && nm.contains("x")
    }

    private fun isDpadY(axis: JoystickAxis): Boolean {
        val lid = (axis.logicalId ?: "").lowercase(Locale.ROOT)
        val nm = (axis.name ?: "").lowercase(Locale.ROOT)
        if (lid == "pov_y" || lid == "hat_y") return true
        val looksLikeDpad = nm.contains("pov") || nm.contains("hat") ||
            nm.contains("dpad") || nm.contains("d-pad")
        return looksLikeDpad && nm.contains("y")
    }

    /**
     * Holder for the four directional D-pad [Trigger] lists returned
     * by [buildDpadTriggers].
     */
    data class DpadTriggers(
        val left: List<Trigger>,
        val right: List<Trigger>,
        val up: List<Trigger>,
        val down: List<Trigger>,
    )

    /**
     * Build a list of `JoyAxisTrigger`s covering all four directions of the
     * device's D-pad. Uses:
     *
     *   * the axes found by [findDpadXAxis] and [findDpadYAxis], and
     *   * pairs of adjacent axes with plain numeric logical ids.
     *
     * Two directions end up on a single axis, so we register
     * negative+positive triggers on each unique axis.
     */
    fun buildDpadTriggers(joy: Joystick): DpadTriggers {
        val left = mutableListOf<Trigger>()
        val right = mutableListOf<Trigger>()
        val up = mutableListOf<Trigger>()
        val down = mutableListOf<Trigger>()
        /**
         * Each axisId gets triggers at most once. The first caller to claim an axis fixes its
         * direction, even if a later pair would assign it the other way.
         */
        val seenAxisIds = mutableSetOf<Int>()

        fun addXAxis(axis: JoystickAxis) {
            if (seenAxisIds.add(axis.axisId)) {
                // The third argument selects the axis's negative half, which maps to left here and
                // to up on Y axes.
                left += JoyAxisTrigger(joy.joyId, axis.axisId, true)
                right += JoyAxisTrigger(joy.joyId, axis.axisId, false)
            }
        }
        fun addYAxis(axis: JoystickAxis) {
            if (seenAxisIds.add(axis.axisId)) {
                up += JoyAxisTrigger(joy.joyId, axis.axisId, true)
                down += JoyAxisTrigger(joy.joyId, axis.axisId, false)
            }
        }

        /**
         * X is claimed before Y, so an axis matching both is used only for left/right.
         */
        findDpadXAxis(joy)?.let(::addXAxis)
        findDpadYAxis(joy)?.let(::addYAxis)

        // Two axes with numeric logical ids and consecutive axis ids are
        // treated as an unlabelled D-pad X/Y pair.
        val sortedAxes = joy.axes.sortedBy { it.axisId }
        var i = 0
        /**
         * Axes 1, 2, 3 with numeric ids yield only the pair 1+2. After a match the scan resumes
         * past b, so 3 is not paired.
         */
        while (i < sortedAxes.size - 1) {
            val a = sortedAxes[i]
            val b = sortedAxes[i + 1]
            // If a was already claimed by the POV lookup, only b is added, as a Y axis.
            if (a.isPlainNumeric() && b.isPlainNumeric() && a.axisId + 1 == b.axisId) {
                log.info(
                    "Discovered unlabelled D-pad pair on '{}': axes {}+{}", joy.name, a.axisId, b.axisId,
                )
                addXAxis(a)
                addYAxis(b)
                i += 2
                continue
            }
            i++
        }

        return DpadTriggers(left = left, right = right, up = up, down = down)
    }

    private fun JoystickAxis.isPlainNumeric(): Boolean {
        val lid = (logicalId ?: "").trim()
        // An id like "pov_x" or a blank id is not plain numeric.
        return lid.isNotEmpty() && lid.all { it.isDigit() }
    }
}
