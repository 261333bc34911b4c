// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves. It holds
// only the members that MainHook calls.
package io.github.libxposed.api

import java.lang.reflect.Executable

interface XposedInterface {

    /** Starts a hook on a method or constructor; the interceptor is given with [HookBuilder.intercept]. */
    fun hook(origin: Executable): HookBuilder

    fun log(priority: Int, tag: String, msg: String, tr: Throwable? = null)

    interface HookBuilder {
        fun intercept(interceptor: (Chain) -> Any?)
    }

    /** One call of a hooked method or constructor, as an interceptor sees it. */
    interface Chain {
        val thisObject: Any?
        val args: List<Any?>

        fun getArg(index: Int): Any? = args[index]

        /** Calls the next interceptor, or the original, with the same arguments. */
        fun proceed(): Any?

        /** Calls the next interceptor, or the original, with these arguments. */
        fun proceed(args: Array<Any?>): Any?
    }
}
