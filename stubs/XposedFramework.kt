// Stand-in for an Xposed framework: a plain host that loads the modules named in
// META-INF/xposed/java_init.list, records their hooks, and runs the calls made through [call] past
// them. It intercepts nothing else. Its log goes to standard output.
package stubs

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Holds each hooked executable's interceptors in the order they were added; call starts a chain at
 * index 0 in which each interceptor's proceed moves to the next, and the last one runs the
 * original by reflection. loadModules has to run before packageReady, or no module sees the
 * package.
 */
open class XposedFramework : XposedInterface {
    val hooks = LinkedHashMap<Executable, MutableList<(XposedInterface.Chain) -> Any?>>()
    val modules = mutableListOf<XposedModule>()

    fun loadModules(loader: ClassLoader = javaClass.classLoader) {
        val list = loader.getResource("META-INF/xposed/java_init.list") ?: return
        list.readText().lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { name ->
            val module = loader.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule
            module.attachFramework(this)
            modules += module
        }
    }

    fun packageReady(packageName: String, isFirstPackage: Boolean, classLoader: ClassLoader) {
        val param = object : XposedModuleInterface.PackageReadyParam {
            override val packageName = packageName
            override val isFirstPackage = isFirstPackage
            override val classLoader = classLoader
        }
        modules.forEach { it.onPackageReady(param) }
    }

    override fun hook(origin: Executable) = object : XposedInterface.HookBuilder {
        override fun intercept(interceptor: (XposedInterface.Chain) -> Any?) {
            hooks.getOrPut(origin) { mutableListOf() } += interceptor
        }
    }

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        println("[xposed] $priority/$tag: $msg")
        tr?.printStackTrace(System.out)
    }

    /** Calls a method (on [thisObject]) or a constructor, through the interceptors hooked on it. */
    fun call(origin: Executable, thisObject: Any?, vararg args: Any?): Any? =
        Invocation(origin, thisObject, args.toList(), 0).proceed()

    private inner class Invocation(
        val origin: Executable,
        override val thisObject: Any?,
        override val args: List<Any?>,
        val index: Int,
    ) : XposedInterface.Chain {
        override fun proceed() = proceed(args.toTypedArray())

        override fun proceed(args: Array<Any?>): Any? {
            val interceptors = hooks[origin].orEmpty()
            if (index < interceptors.size) {
                return interceptors[index](Invocation(origin, thisObject, args.toList(), index + 1))
            }
            origin.isAccessible = true
            return try {
                when (origin) {
                    is Constructor<*> -> origin.newInstance(*args)
                    else -> (origin as Method).invoke(thisObject, *args)
                }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }
}
