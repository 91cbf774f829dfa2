/* Stand-in for the native uninstalled_observer library that Activity_Guide loads: it declares no native methods, so the
   library only has to load; it tells the JVM which JNI version it speaks (JNI_VERSION_1_6). */
int JNI_OnLoad(void *vm, void *reserved) {
	(void) vm;
	(void) reserved;
	return 0x00010006;
}
