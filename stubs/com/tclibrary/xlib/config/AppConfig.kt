// Stand-in for xlib's activity config (outside library, not served): enabled = the title bar's back arrow.
package com.tclibrary.xlib.config

class AppConfig {
    var enabled = true
}
