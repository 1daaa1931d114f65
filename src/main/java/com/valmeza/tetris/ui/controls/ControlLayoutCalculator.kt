package com.valmeza.tetris.ui.controls

/**
 * Calculates layout positions for game control buttons based on ControlSet and screen dimensions.
 */
object ControlLayoutCalculator {

    /**
     * Calculates the layout for all control buttons.
     *
     * @param controlSet Control set configuration
     * @param screenWidth Screen width in pixels
     * @param screenHeight Screen height in pixels
     * @param insetLeft Safe area inset from left
     * @param insetRight Safe area inset from right
     * @param insetBottom Safe area inset from bottom
     * @return Layout with calculated positions for all buttons
     */
    fun calculateLayout(
        controlSet: ControlSet,
        screenWidth: Float,
        screenHeight: Float,
        insetLeft: Float = 0f,
        insetRight: Float = 0f,
        insetBottom: Float = 0f
    ): ControlLayout {
        // Width loses both side insets, while height loses only the bottom inset. The result is
        // then shifted by (insetLeft, insetBottom) so that it sits inside the safe area.
        val effectiveWidth = screenWidth - insetLeft - insetRight
        val layout = when (controlSet) {
            ControlSet.NONE -> {
                ControlLayout(null, null, null, null, null)
            }
            ControlSet.STANDARD -> calculateStandardLayout(effectiveWidth, screenHeight - insetBottom)
            ControlSet.ROTATED_SWAP -> calculateRotatedSwapLayout(effectiveWidth, screenHeight - insetBottom)
            ControlSet.VERTICAL_COMPACT ->
                calculateVerticalCompactLayout(effectiveWidth, screenHeight - insetBottom)
            ControlSet.VERTICAL_COMPACT_2 ->
                calculateVerticalCompact2Layout(effectiveWidth, screenHeight - insetBottom)
        }
        // Shift the laid-out buttons into the safe area.
        return offset(layout, insetLeft, insetBottom)
    }

    /**
     * Null buttons (for example every button in NONE) stay null; only x and y move.
     */
    private fun offset(layout: ControlLayout, dx: Float, dy: Float): ControlLayout = ControlLayout(
        layout.rotateButton?.let { offset(it, dx, dy) },
        layout.leftButton?.let { offset(it, dx, dy) },
        layout.rightButton?.let { offset(it, dx, dy) },
        layout.downButton?.let { offset(it, dx, dy) },
        layout.dropButton?.let { offset(it, dx, dy) }
    )

    private fun offset(b: ButtonPosition, dx: Float, dy: Float): ButtonPosition =
        b.copy(x = b.x + dx, y = b.y + dy)

    /** The rotate button is this much larger than the other buttons. */
    private const val BUTTON_RADIUS_SCALE = 1.2f

    /**
     * Standard layout:
     * - Rotate button: in the right half of the screen, slightly larger
     * - Left/Right/Down/Drop buttons: in the left half of the screen
     * The button radius is derived from the height of the controls area.
     */
    private fun calculateStandardLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // This works out to a quarter of the height: h - 2h/3 - h/12 = h/4. For h = 1200 that
        // gives an area of 300, a base radius of 50 and a rotate radius of 60.
        val controlsAreaHeight = screenHeight - (screenHeight * 2/3f) - (screenHeight / 12f)
        val baseButtonRadius = controlsAreaHeight / 6f
        // For w = 800 and area 300: rotate is at (600, 200), left at (100, 200), right at (300,
        // 200), down at (200, 100) and drop at (200, 300).
        return ControlLayout(
            rotateButton = ButtonPosition(
                x = screenWidth / 2 + (screenWidth / 4f),
                y = controlsAreaHeight * 2 / 3f,
                radius = baseButtonRadius * BUTTON_RADIUS_SCALE
            ),
            leftButton = ButtonPosition(
                x = screenWidth / 2 / 2f * 1 / 2f,
                y = controlsAreaHeight * 2 / 3f,
                radius = baseButtonRadius
            ),
            rightButton = ButtonPosition(
                x = screenWidth / 2 / 2f * 3 / 2f,
                y = controlsAreaHeight * 2 / 3f,
                radius = baseButtonRadius
            ),
            downButton = ButtonPosition(
                x = screenWidth / 4f,
                y = controlsAreaHeight * 2 / 3f / 2f,
                radius = baseButtonRadius
            ),
            dropButton = ButtonPosition(
                x = screenWidth / 4f,
                y = controlsAreaHeight,
                radius = baseButtonRadius
            )
        )
    }

    /**
     * ROTATED_SWAP layout:
     * - Like the standard layout but swaps the positions of rotate and drop
     * - Each button keeps its own radius
     */
    private fun calculateRotatedSwapLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // Positions swap, but each radius stays with its role, so rotate keeps the 1.2 scale in
        // the drop spot. The standard layout sets every button, so the ?: 0f fallback is never
        // used.
        val standardLayout = calculateStandardLayout(screenWidth, screenHeight)

        // Swap rotate and drop
        return standardLayout.copy(
            rotateButton = standardLayout.dropButton?.copy(
                radius = standardLayout.rotateButton?.radius ?: 0f
            ),
            dropButton = standardLayout.rotateButton?.copy(
                radius = standardLayout.dropButton?.radius ?: 0f
            )
        )
    }

    /**
     * VERTICAL_COMPACT layout:
     * - Left/Right buttons at the top of the controls area, in the left half of the screen
     * - Down, Drop and Rotate share a row at two thirds of the controls area height;
     *   Drop sits midway between Down and Rotate
     * - Rotate button is slightly larger
     */
    private fun calculateVerticalCompactLayout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // Same controls area as the standard layout (h/4). The columns sit at w/4 and 3w/4. For w
        // = 800: down is at x 200, drop at 400 and rotate at 600, all on the 2/3 row. Left and
        // right are at x 100 and 300 on the top row.
        val controlsAreaHeight = screenHeight - (screenHeight * 2 / 3f) - (screenHeight / 12f)
        val baseButtonRadius = controlsAreaHeight / 6f
        val rotateRadius = baseButtonRadius * BUTTON_RADIUS_SCALE
        val leftColumnX = screenWidth / 2f / 2
        val rightColumnX = screenWidth / 2 + (screenWidth / 4f)

        // Drop sits midway between down and rotate
        val dropX = (leftColumnX + rightColumnX) / 2f
        return ControlLayout(
            rotateButton = ButtonPosition(
                x = rightColumnX,
                y = controlsAreaHeight * 2 / 3f,
                radius = rotateRadius
            ),
            leftButton = ButtonPosition(
                x = screenWidth / 2 / 2f * 1 / 2f,
                y = controlsAreaHeight,
                radius = baseButtonRadius
            ),
            rightButton = ButtonPosition(
                x = screenWidth / 2 / 2f * 3 / 2f,
                y = controlsAreaHeight,
                radius = baseButtonRadius
            ),
            downButton = ButtonPosition(
                x = leftColumnX,
                y = controlsAreaHeight*2/3,
                radius = baseButtonRadius
            ),
            dropButton = ButtonPosition(
                x = dropX,
                y = controlsAreaHeight*2/3,
                radius = baseButtonRadius
            )
        )
    }

    /**
     * VERTICAL_COMPACT_2 layout:
     * - Like VERTICAL_COMPACT but swaps the positions of drop and rotate
     * - Each button keeps its own radius
     */
    private fun calculateVerticalCompact2Layout(screenWidth: Float, screenHeight: Float): ControlLayout {
        // Positions swap while the radii stay with their roles, so the larger rotate button moves
        // to the middle slot (x = w/2) and drop moves to x = 3w/4.
        val compactLayout = calculateVerticalCompactLayout(screenWidth, screenHeight)

        // Swap rotate and drop
        return compactLayout.copy(
            rotateButton = compactLayout.dropButton?.copy(
                radius = compactLayout.rotateButton?.radius ?: 0f
            ),
            dropButton = compactLayout.rotateButton?.copy(
                radius = compactLayout.dropButton?.radius ?: 0f
            )
        )
    }
}
