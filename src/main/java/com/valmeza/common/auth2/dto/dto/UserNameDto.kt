/*
 * Builds display names from underscore-joined generated names, and a name set by a person takes
 * precedence. Four-part names drop their second part, which is returned separately as the color;
 * the English variants read nameAuthEn.
 */
package com.valmeza.common.auth2.dto.dto

data class UserNameDto(
    val nameAuto: String,
    val nameHuman: String?,
    val nameAuthEn: String
) {

    // A generated name with four "_"-separated parts carries the color as its second part.
    fun theName(): String {
        if (nameHuman != null) return nameHuman
        val auto = nameAuto.split("_")
        // For example, "big_red_happy_fox" yields "big happy fox", and "a_b" yields "a b".
        val nameWithoutColor = if (auto.size == 4) {
            auto[0] + " " + auto[2] + " " + auto[3]
        } else {
            nameAuto.replace("_", " ")
        }
        return nameWithoutColor
    }

    fun theColor(): String? {
        val auto = nameAuto.split("_")
        // Returns null for any part count other than four, whether or not nameHuman is set.
        return if (auto.size == 4) auto[1] else null
    }

    fun theNameEn(): String {
        // nameHuman overrides the English text as well.
        if (nameHuman != null) return nameHuman
        val auto = nameAuthEn.split("_")
        val nameWithoutColor = if (auto.size == 4) {
            auto[0] + " " + auto[2] + " " + auto[3]
        } else {
            nameAuthEn.replace("_", " ")
        }
        return nameWithoutColor
    }

    fun theColorEn(): String? {
        val auto = nameAuthEn.split("_")
        return if (auto.size == 4) auto[1] else null
    }
}
