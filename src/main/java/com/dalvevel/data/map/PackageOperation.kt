/*
 * Each report is one of three cases: Progress with a step and byte counts, Failed with a reason,
 * or Finished with a message.
 */
package com.dalvevel.data.map

/** Raport postępu operacji na pakiecie. */
sealed interface PackageOperation {
    data class Progress(val step: String, val bytesDone: Long, val bytesTotal: Long) : PackageOperation
    data class Failed(val reason: String) : PackageOperation
    data class Finished(val message: String) : PackageOperation
}
