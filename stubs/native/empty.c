/* Stand-in for the native library "chilkathttp" that CkHttp loads: empty, it only lets System.loadLibrary succeed. */
