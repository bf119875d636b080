/* Stand-in for the native face engine library libYouFace.so: it only lets
   System.loadLibrary("YouFace") succeed. The engine's calls are answered by the
   Java replacement stubs/com/yubitu/android/YouFace/NativeFunc.java, so it holds no code. */
