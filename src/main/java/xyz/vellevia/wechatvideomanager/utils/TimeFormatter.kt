/*
 * Static helper that turns millisecond durations into zero-padded hour, minute and second text.
 */
package xyz.vellevia.wechatvideomanager.utils

class TimeFormatter {

  companion object {
    // Formats a duration in milliseconds as HH:mm:ss
    fun formatDuration(duration: Long): String {
      // Milliseconds are truncated. For example, 3723500 gives sd 3723, h 1, m 2 and s 3, so
      // "01:02:03". Hours are not capped at 24: 90000000 gives "25:00:00".
      var sd = duration / 1000;
      val h = sd / 3600;
      sd %= 3600;
      val m = sd / 60;
      val s = sd % 60;
      val strBuf = StringBuffer();
      strBuf.append(if (h < 10) "0$h" else h).append(":");
      strBuf.append(if (m < 10) "0$m" else m).append(":");
      strBuf.append(if (s < 10) "0$s" else s);
      return strBuf.toString();
    }
  }
}
