/*
 * One place for code to learn which server environment it targets.
 */
package com.fushi.business.base

object DesktopEnvironment {
    /** The server environment (dev, test or prod), from the JVM property `env`; prod when unset. */
    fun getEnv(): String = System.getProperty("env", "prod")
}
