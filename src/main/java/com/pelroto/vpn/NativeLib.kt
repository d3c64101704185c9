package com.pelroto.vpn

class NativeLib {

    companion object {
        // Used to load the 'myvpnapp' library on application startup.
        init {
            // Runs once, when NativeLib is first initialized, before any external call resolves.
            System.loadLibrary("myvpnapp")
        }
    }

    /**
     * A native method that is implemented by the 'myvpnapp' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String
}
