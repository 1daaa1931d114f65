package com.valmeza.tetris.score

import com.valmeza.tetris.logic.dto.ScoreIncrement

/**
 * Новый алгоритм подсчета очков:
 *
 * 1. Комбо - это подряд поставленные фигуры с заполнением линий
 * 2. Если фигура была поставлена без заполнения линий, комбо сбрасывается на 0
 * 3. Если фигура заполнила линии, комбо увеличивается на 1
 * 4. За одну поставленную фигуру начисляется 10 очков
 * 5. За каждую прошедшую секунду начисляются 2 очка
 * 6. За каждый уровень скорость увеличивается
 * 7. За n линий, заполненных одновременно, начисляются очки по максимальному размеру заполненных линий:
 *    - за 1 линию = 100 очков (в том числе заполнение линий, полученное комбо)
 *    - за 2 линии = 300 очков
 *    - за 3 линии = 500 очков
 *    - за 4 линии = 800 очков
 * 8. За комбо дополнительно начисляются очки по минимальному размеру заполненной линии во время комбо
 */
class NewScoreManager : ScoreManager {

    companion object {
        // Очки за заполнение линий (по количеству одновременно заполненных линий)
        val SCORES_FOR_LINES = mapOf(
            0 to 0, // нет линий
            1 to 100, // 1 линия - 100 очков
            2 to 300, // 2 линии - 300 очков
            3 to 500, // 3 линии - 500 очков
            4 to 800  // 4 линии - 800 очков
        )

        // Очки за поставленную фигуру
        const val POINTS_PER_FIGURE = 10

        // Очки за секунду
        const val POINTS_PER_SECOND = 2
    }

    private var score: Long = 0
    private var comboCount: Int = 0
    /**
     * Int.MAX_VALUE means no combo is active. It is reset together with comboCount.
     */
    private var minLinesInCombo: Int = Int.MAX_VALUE

    override fun addScoreForFigure(): Long {
        score += POINTS_PER_FIGURE.toLong()
        return POINTS_PER_FIGURE.toLong()
    }

    /**
     * Example: a 2-line clear starts a combo and earns 300. A following 1-line clear earns 100
     * plus a bonus of SCORES_FOR_LINES[min(2,1)] = 100, so 200. A 3-line clear after that earns
     * 500 + 100 = 600.
     */
    override fun addScoreForLines(lines: Int): Long {
        // Line counts outside 0..4 earn no base points.
        val basePoints = SCORES_FOR_LINES[lines] ?: 0
        var totalPoints = basePoints.toLong()
        
        // Логика комбо: если линии заполнены (включая заполнение, полученное комбо), продолжаем комбо
        if (lines > 0) {
            // The first clear of a combo earns no bonus. The bonus starts with the second
            // consecutive clear.
            if (comboCount == 0) {
                // Начинаем новое комбо
                comboCount = 1
                minLinesInCombo = lines
                println("[DEBUG_LOG] NewScoreManager: Starting new combo - lines: $lines, combo count: $comboCount")
            } else {
                // Продолжаем комбо
                val oldComboCount = comboCount
                comboCount++
                minLinesInCombo = minOf(minLinesInCombo, lines)
                
                // Добавляем очки за комбо на основе минимального размера заполненной линии
                val comboBonus = SCORES_FOR_LINES[minLinesInCombo] ?: 0
                totalPoints += comboBonus
                
                println("[DEBUG_LOG] NewScoreManager: Continuing combo - lines: $lines, combo count: $oldComboCount -> $comboCount, min lines: $minLinesInCombo, combo bonus: $comboBonus")
            }
        }
        
        score += totalPoints
        println("[DEBUG_LOG] NewScoreManager: Total points awarded: $totalPoints (base: $basePoints), total score: $score")
        return totalPoints
    }

    /**
     * Same combo rules as addScoreForLines, but base and bonus are returned separately. Both
     * methods advance the combo and add to score, so calling both for one placement counts it
     * twice.
     */
    override fun addScoreForLinesDetailed(lines: Int): ScoreIncrement {
        val basePoints = SCORES_FOR_LINES[lines] ?: 0
        var comboBonus = 0L
        
        // Логика комбо: если линии заполнены (включая заполнение, полученное комбо), продолжаем комбо
        if (lines > 0) {
            if (comboCount == 0) {
                // Начинаем новое комбо
                comboCount = 1
                minLinesInCombo = lines
                println("[DEBUG_LOG] NewScoreManager: Starting new combo - lines: $lines, combo count: $comboCount")
            } else {
                // Продолжаем комбо
                val oldComboCount = comboCount
                comboCount++
                minLinesInCombo = minOf(minLinesInCombo, lines)
                
                // Добавляем очки за комбо на основе минимального размера заполненной линии
                comboBonus = (SCORES_FOR_LINES[minLinesInCombo] ?: 0).toLong()
                
                println("[DEBUG_LOG] NewScoreManager: Continuing combo - lines: $lines, combo count: $oldComboCount -> $comboCount, min lines: $minLinesInCombo, combo bonus: $comboBonus")
            }
        }
        
        val totalPoints = basePoints + comboBonus
        // The score takes base plus bonus, while the returned increment keeps them apart.
        score += totalPoints
        println("[DEBUG_LOG] NewScoreManager: Total points awarded: $totalPoints (base: $basePoints, combo: $comboBonus), total score: $score")
        return ScoreIncrement(basePoints.toLong(), comboBonus)
    }

    override fun onFigurePlacedNoLines() {
        // Сбрасываем комбо, если фигура была поставлена без заполнения линий
        val oldComboCount = comboCount
        comboCount = 0
        minLinesInCombo = Int.MAX_VALUE
        println("[DEBUG_LOG] NewScoreManager: Combo reset - previous combo count: $oldComboCount")
    }

    override fun addScore(points: Long) {
        score += points
    }

    /**
     * Nothing is added to score here; pass the result to addScore. Example: 30 s gives 60 points.
     */
    override fun calculateTimeScore(seconds: Long): Long {
        return seconds * POINTS_PER_SECOND
    }

    override fun getCurrentScore(): Long {
        return score
    }

    override fun getName(): String {
        return "NEW"
    }
}
