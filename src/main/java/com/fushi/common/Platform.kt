/*
 * Joins the operating system's name and version, separated by one space.
 */
package com.fushi.common

val platformName: String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
