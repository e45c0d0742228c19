package com.melvonix.tpg.domain

/**
 * The special(-) Error(r) for unsupported profile here
 */
object UnsupportedProfileException :
    Exception("Only Transporter and Drivers should be using this app. " +
            "Please login using your Transporter or Driver account.")
