package com.td.out

/**
 * The reward granted for watching a reward video, as the strategy names it.
 */
data class TDRewardItem(val itemName: String, val itemNumber: String)
