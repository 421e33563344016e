/*
 * A LinearLayoutManager whose child layout catches an IndexOutOfBoundsException from the standard
 * pass, logs it and returns, leaving that pass unfinished instead of crashing.
 */
package com.raltaren.android.controller.profile

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import logging.Logger

class WrapContentLinearLayoutManager(ctx: Context) : LinearLayoutManager(ctx) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Logger.error(e, "Swallowing unfixable error")
        }
    }
}
