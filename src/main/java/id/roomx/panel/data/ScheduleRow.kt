package id.roomx.panel.data

/** One row in the daily schedule. */
public data class ScheduleRow(
  val time: String,
  val title: String,
  val subtitle: String?,
  val chip: String,
  val kind: RowKind,
  val current: Boolean = false,
  val done: Boolean = false,
  val endTime: String? = null,
)
