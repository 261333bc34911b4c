// Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves. It holds
// only the members that MainHook calls.
package io.github.libxposed.api

interface XposedModuleInterface {

    /** Called by the framework for each package loaded in the process. */
    fun onPackageReady(param: PackageReadyParam) {}

    interface PackageReadyParam {
        val packageName: String
        val isFirstPackage: Boolean
        val classLoader: ClassLoader
    }
}
