/*
 * Data class of three Int fields: an id, a type and a name.
 */
package com.talvilor.android.database.dao

data class PullArea(
    val pullAreaId:Int,
    val pullAreaType:Int,
    val pullAreaName: Int
)
