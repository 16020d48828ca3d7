// Part of the SlidingRootNav replacement (see ../SlidingRootNav.kt).
package com.yarolegovich.slidingrootnav.callback

interface DragStateListener {
    fun onDragStart()
    fun onDragEnd(isMenuOpened: Boolean)
}
