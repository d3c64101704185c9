/*
 * Three-state enum; ordinals follow declaration order: STOPPED, LISTENING, then ACTIVE.
 */
package com.jalretia.xray

enum class XrayStatus {
    STOPPED,

    LISTENING,

    ACTIVE
}
