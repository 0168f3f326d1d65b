/* Stand-in for the game engine's native library libgame.so: the engine itself is not rebuilt here. */
int JNI_OnLoad(void *vm, void *reserved) {
    return 0x00010006; /* JNI_VERSION_1_6 */
}
