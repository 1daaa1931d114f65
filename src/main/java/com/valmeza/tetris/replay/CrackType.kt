/*
 * Two outcomes a CrackEvent can record at a cell: cracked, or broken.
 */
package com.valmeza.tetris.replay

enum class CrackType {
	CRACK, BROKE
}
