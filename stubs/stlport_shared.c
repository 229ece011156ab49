/*
 * Stand-in for libstlport_shared.so, the C++ runtime that the app's native libraries were once
 * linked with (outside code, not part of this app). The libraries built here are plain C and need
 * nothing from it: it exists so that the app's System.loadLibrary("stlport_shared") calls load.
 */
int stlport_shared_stand_in;
