// Stand-in for the takeaway-order notification manager: the orders come from a platform's server
// that can't be had here, so this holds only the member that Main calls, with nothing to close.
package com.fushi.business.base

object WaimaiNotificationManager {
    fun close() {}
}
