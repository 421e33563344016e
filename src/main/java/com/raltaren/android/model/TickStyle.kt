/*
 * Ties each climbing style to a view id, a localised label and the string the server uses.
 * `fromId` and `fromServer` turn a view id or server string back into a style. `describe` and
 * `serverName` go the other way.
 */
package com.raltaren.android.model

import android.content.Context
import com.raltaren.android.R

/**
 * Represents the style of climbing for a Tick (TR, OnSight, etc)
 */
enum class TickStyle(val resId: Int) {
    Solo(R.id.tick_solo),
    Toprope(R.id.tick_tr),
    Follow(R.id.tick_follow),
    Lead(R.id.tick_lead),
    Onsight(R.id.tick_onsight),
    Flash(R.id.tick_flash),
    Redpoint(R.id.tick_redpoint),
    Pinkpoint(R.id.tick_pinkpoint),
    Hung(R.id.tick_hung),
    Send(R.id.tick_send),
    Attempt(R.id.tick_attempt);

    companion object {

        /**
         * Linear scan over all eleven values; returns null when no `resId` matches.
         */
        fun fromId(id: Int): TickStyle? {
            return TickStyle.values().firstOrNull { it.resId == id }
        }

        /**
         * Exact, case-sensitive match on the server string: "TR" gives Toprope, "Fell/Hung" gives
         * Hung, and anything unknown gives null.
         */
        fun fromServer(server: String): TickStyle? = map().entries.firstOrNull { it.value == server }?.key

        /**
         * Every enum value needs an entry here, or serverName throws for it.
         */
        private val serverNames = mapOf(
            Solo to "Solo",
            Toprope to "TR",
            Follow to "Follow",
            Lead to "Lead",
            Onsight to "Onsight",
            Flash to "Flash",
            Redpoint to "Redpoint",
            Pinkpoint to "Pinkpoint",
            Hung to "Fell/Hung",
            Send to "Send",
            Attempt to "Attempt")

        fun map(): Map<TickStyle, String> = serverNames
    }

    /**
     * The `when` has no `else`, so a new enum value fails to compile until it gets a string here.
     */
    fun describe(context: Context): String {
        return context.resources.getString(
            when (this) {
                Solo -> R.string.tick_solo
                Toprope -> R.string.tick_tr
                Follow -> R.string.tick_follow
                Lead -> R.string.tick_lead
                Onsight -> R.string.tick_onsight
                Flash -> R.string.tick_flash
                Redpoint -> R.string.tick_redpoint
                Pinkpoint -> R.string.tick_pinkpoint
                Hung -> R.string.tick_hung
                Send -> R.string.tick_send
                Attempt -> R.string.tick_attempt
            }
        )
    }

    /**
     * Round-trips with `fromServer`: Hung gives "Fell/Hung", which maps back to Hung.
     */
    fun serverName(): String = serverNames[this]!!

}
