// Stand-in for the electronic scale's manager: the scale is a device that can't be had here, so
// this holds only the member that Main calls, and closing it has nothing to release.
package com.fushi.elec.scales

object ScaleManager {
    fun close() {}
}
