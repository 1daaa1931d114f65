/*
 * Holds a title, a typed value and a no-argument callback as data.
 */
package com.valmeza.jme3.lemur.objs

data class OptionElement<T>(
  val title: String,
  val value: T,
  val callback: () -> Unit
)
