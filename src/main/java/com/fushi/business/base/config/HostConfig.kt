/*
 * Loads host.properties from the classpath once, on first use, and starts on its prod domain;
 * updateHostUrlDomain then switches to another environment's entry and logs it.
 */
package com.fushi.business.base.config

import com.fushi.logging.fsLogger
import java.util.Properties

object HostConfig {
    private val hosts = Properties().apply {
        // The !! makes a missing resource fail the object's initialization.
        HostConfig::class.java.getResourceAsStream("/host.properties")!!.use { load(it) }
    }

    var hostUrlDomain: String = hosts.getProperty("prod")
        private set

    /** Points the host domain at the entry of [env] in host.properties; prod's when it has none. */
    fun <T> updateHostUrlDomain(env: String) {
        hostUrlDomain = hosts.getProperty(env, hosts.getProperty("prod"))
        fsLogger.debug("host url domain ($env) = $hostUrlDomain")
    }
}
