/*
 * Queue entry: node id, cost so far g, and priority f.
 */
package com.dalvevel.data.routing.graph

internal data class NodeState(val node: Long, val g: Double, val f: Double)
