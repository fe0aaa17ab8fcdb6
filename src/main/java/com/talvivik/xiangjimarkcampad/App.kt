/*
 * Runs once per process start: Prefs.init precedes TaskStore.attach, and AppTest expects Prefs to
 * hold schema_v 1 afterwards.
 */
package com.talvivik.xiangjimarkcampad

import android.app.Application
import com.talvivik.xiangjimarkcampad.data.store.TaskStore
import com.talvivik.xiangjimarkcampad.util.Prefs

/** 应用入口：先打开设置存储，再挂接任务存储。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        TaskStore.attach(this)
    }
}
