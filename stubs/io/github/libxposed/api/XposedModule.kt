// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves. It holds
// only the members that MainHook calls.
package io.github.libxposed.api

import java.lang.reflect.Executable

/** A module's base class: it hands hooks and logs on to the framework that attached it. */
abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private lateinit var framework: XposedInterface

    fun attachFramework(framework: XposedInterface) {
        this.framework = framework
    }

    override fun hook(origin: Executable) = framework.hook(origin)

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable?) =
        framework.log(priority, tag, msg, tr)
}
