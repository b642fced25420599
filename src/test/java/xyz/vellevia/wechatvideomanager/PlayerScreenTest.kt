package xyz.vellevia.wechatvideomanager

import xyz.vellevia.wechatvideomanager.activities.PlayerActivity

/** The player screen's jobs (PlayerJobs), each from PlayerActivity started as the list starts it. */
class PlayerScreenTest : PlayerJobs<PlayerActivity>(PlayerActivity::class.java)
