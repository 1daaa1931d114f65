/*
 * Empty open base type for the message holders that MessagesService.initMessages fills.
 */
package com.valmeza.common.locales

open class AppMessages {
}
