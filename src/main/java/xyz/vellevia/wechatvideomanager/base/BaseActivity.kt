package xyz.vellevia.wechatvideomanager.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of every screen. The hooks do nothing by default; each screen calls the ones it overrides.
 */
open class BaseActivity : AppCompatActivity() {

    open fun initViews() {}

    open fun observeViewModel() {}

    open fun initData() {}
}
