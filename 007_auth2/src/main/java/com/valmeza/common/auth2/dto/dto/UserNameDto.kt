package com.valmeza.common.auth2.dto.dto

data class UserNameDto(
    val nameAuto: String,
    val nameHuman: String?
) {
    fun theName(): String {
        if (nameHuman != null) return nameHuman

        val nameParts = nameAuto.split("_")

        // four-part auto names carry a colour in the second part, which is left out here
        if (nameParts.size == 4) {
            return "${nameParts[0]} ${nameParts[2]} ${nameParts[3]}"
        } else {
            return nameAuto.replace("_", " ")
        }
    }

    /**
     * Only four-part names give a colour, e.g. "big_red_fast_fox" -> "red"; otherwise null,
     * whatever nameHuman holds.
     */
    fun theColor(): String? {
        val nameParts = nameAuto.split("_")

        if (nameParts.size == 4) {
            return nameParts[1]
        }

        return null
    }
}
