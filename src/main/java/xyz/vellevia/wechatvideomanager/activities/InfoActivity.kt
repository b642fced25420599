/*
 * Activity whose onCreate only defers to BaseActivity, setting no layout or state of its own.
 */
package xyz.vellevia.wechatvideomanager.activities

import android.os.Bundle
import xyz.vellevia.wechatvideomanager.base.BaseActivity

class InfoActivity: BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
}
