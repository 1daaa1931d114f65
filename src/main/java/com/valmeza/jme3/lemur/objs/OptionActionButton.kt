/*
 * Lemur ActionButton subtype that passes its Action unchanged to the base constructor.
 */
package com.valmeza.jme3.lemur.objs

import com.simsilica.lemur.Action
import com.simsilica.lemur.ActionButton

class OptionActionButton(
  action: Action
) : ActionButton(action)
