/*
 * Picks a display name, preferring the human-set name over parts of the generated name.
 */
package com.valmeza.common.auth2.dto.v2

import org.apache.commons.lang3.StringUtils

data class V2UserNameDto(
    val nameAuto: V2NameDto,
    val nameHuman: String?
) {
    fun theName(): String {
        // An empty nameHuman counts as absent here, unlike the ?: fallbacks below, which would
        // return it.
        if (StringUtils.isNotEmpty(nameHuman)) {
            return nameHuman!!
        } else {
            // Joins size, adjective and animal with spaces, leaving color out.
            return listOf(nameAuto.size, nameAuto.adjective, nameAuto.animal).joinToString(separator = " ")
        }
    }

    fun theColor(): String {
        return nameAuto.color
    }

    fun fullName(): String {
        return nameHuman ?: nameAuto.fullName()
    }

    fun noColorName(): String {
        return nameHuman ?: nameAuto.noColorName()
    }

    fun shortName(): String {
        return nameHuman ?: nameAuto.shortName()
    }
}
