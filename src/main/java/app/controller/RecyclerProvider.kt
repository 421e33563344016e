/*
 * Lets RecyclerSyncController reach the list whose items it measures.
 */
package app.controller

import androidx.recyclerview.widget.RecyclerView

interface RecyclerProvider {
    val recyclerView: RecyclerView
}
