package com.drarolix.core.obd

/** A real automotive PID: request `01<pid>`, decode → value, with HARD physical valid range. */
class ObdPid(
  val kind: PidKind,
  val pid: String,          // PID code, sent after mode `01`
  val label: String,
  val unit: String,
  val min: Double,          // HARD physical valid range
  val max: Double,
  val redline: Double? = null,
  val decode: (bytes: IntArray) -> Double?, // data bytes A B C.., null when too short
) {
  /**
   * The mode prefix comes first, so pid "XY" is requested as "01XY".
   */
  val request: String get() = "01" + pid
}
