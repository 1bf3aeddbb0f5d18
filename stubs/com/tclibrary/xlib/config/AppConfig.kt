// Stand-in for xlib's AppConfig (not served).
package com.tclibrary.xlib.config

class AppConfig {
    var enabled = true
}
