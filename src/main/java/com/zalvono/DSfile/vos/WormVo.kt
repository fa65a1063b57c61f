package com.zalvono.DSfile.vos

import com.google.gson.annotations.SerializedName

class WormVo(val data: Worm) : BaseVo() {

    /**
     * Gson maps worm_state by the SerializedName codes "0" to "9", not by value. A code not listed
     * yields a null state rather than UNKNOWN.
     */
    open class Worm(
        @SerializedName("worm_state")
        val state: State? = null
    ) {

        /**
         * open state represents bit 4 (0x10) on
         * lock state represents bit 5 (0x20) on
         * expire state represents bit 6 (0x40) on
         */
        enum class State(val value: Int) {
            /**
             * init value, 0 represents unknown
             * */
            @SerializedName("0")
            UNKNOWN(0),
            /**
             * means that this file doesn't belong to WORM share
             * */
            @SerializedName("1")
            NOT_IN_WORM_SHARE(1.shl(4)),
            /**
             * means that a folder can't be worm locked
             * */
            @SerializedName("2")
            CANNOT_BE_LOCKED(1.shl(4) + 1),
            /**
             * means that this file is not worm locked
             * */
            @SerializedName("3")
            OPEN(1.shl(4) + 1.shl(1)),
            /**
             * means that this file is worm locked and you only can read it
             * */
            @SerializedName("4")
            IMMUTABLE_LOCKED(1.shl(5)),
            /**
             * means that this file is worm locked but you can append data to it
             * */
            @SerializedName("5")
            APPENDABLE_LOCKED(1.shl(5) + 1),
            /**
             * means that this file is useless, and you can delete it
             * */
            @SerializedName("6")
            IMMUTABLE_EXPIRED(1.shl(6)),
            /**
             * means that this file is useless for appending, but you can still delete it
             * */
            @SerializedName("7")
            APPENDABLE_EXPIRED(1.shl(6) + 1),
            /**
             * means that this file is worm locked with undetermined timer and you only can read it
             * */
            @SerializedName("8")
            WEAK_IMMUTABLE_LOCKED(1.shl(5) + 1.shl(1)),
            /**
             * means that this file is worm locked with undetermined timer but you can append data to it
             * */
            @SerializedName("9")
            WEAK_APPENDABLE_LOCKED(1.shl(5) + 1.shl(1) + 1);

            fun isOpen(): Boolean {
                // Infix and binds tighter than <, so the mask is applied first. This is true for
                // NOT_IN_WORM_SHARE, CANNOT_BE_LOCKED and OPEN.
                return 0 < value and 1.shl(4)
            }

            fun isLocked(): Boolean {
                // This is true for all four locked states, including both WEAK ones.
                return 0 < value and 1.shl(5)
            }

            fun isExpired(): Boolean {
                // UNKNOWN (0) sets none of the three group bits, so all three checks return false
                // for it.
                return 0 < value and 1.shl(6)
            }
        }
    }
}
