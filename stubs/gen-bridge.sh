#!/usr/bin/env bash
# Stand-in for the c-tree native library: builds its C bridge.
# Writes the header of MitaRex.CtreeDb.ctdbJNI with `javac -h`, generates from it a C bridge whose
# every Java_MitaRex_CtreeDb_ctdbJNI_* function forwards its arguments to the static Java method of
# the same name and signature on ctreestandin.Natives, then builds the bridge with gcc once per
# library name, each telling the stand-in its library type (GetLibType).
# Usage: gen-bridge.sh JDK_HOME JNI_SOURCE OUT_DIR
set -euo pipefail
jdk=$1 src=$2 out=$3
mkdir -p "$out/hdr"
"$jdk/bin/javac" -h "$out/hdr" -d "$out/hdr" "$src"
hdr="$out/hdr/MitaRex_CtreeDb_ctdbJNI.h"
awk '
BEGIN {
  print "/* Generated: the stand-in for the c-tree native library, a bridge to ctreestandin.Natives. */"
  print "#include \"MitaRex_CtreeDb_ctdbJNI.h\""
  print "static jclass stub;"
  print "static jmethodID clearError;"
  print "JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {"
  print "  JNIEnv *env;"
  print "  if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;"
  print "  jclass c = (*env)->FindClass(env, \"ctreestandin/Natives\");"
  print "  if (c == NULL) return JNI_ERR;"
  print "  stub = (*env)->NewGlobalRef(env, c);"
  print "  clearError = (*env)->GetStaticMethodID(env, stub, \"clearError\", \"(J)V\");"
  print "  jmethodID set = (*env)->GetStaticMethodID(env, stub, \"setLibType\", \"(I)V\");"
  print "  if (clearError == NULL || set == NULL) return JNI_ERR;"
  print "  (*env)->CallStaticVoidMethod(env, stub, set, (jint) LIBTYPE);"
  print "  return JNI_VERSION_1_8;"
  print "}"
  call["void"]="Void"; call["jint"]="Int"; call["jlong"]="Long"; call["jdouble"]="Double"
  call["jfloat"]="Float"; call["jboolean"]="Boolean"; call["jchar"]="Char"
  val["jint"]="i"; val["jlong"]="j"; val["jdouble"]="d"; val["jfloat"]="f"; val["jboolean"]="z"
  val["jchar"]="c"; val["jbyte"]="b"; val["jshort"]="s"
}
/^ \* Method:/ { method = $3 }
/^ \* Signature:/ { sig = $3 }
/^JNIEXPORT/ {
  ret = $2; fn = $4; getline; params = $0
  gsub(/^[ \t]*\(JNIEnv \*, jclass,? ?/, "", params); gsub(/\);[ \t]*$/, "", params)
  n = (params == "") ? 0 : split(params, types, /, /)
  decl = ""; sets = ""
  for (i = 1; i <= n; i++) {
    decl = decl ", " types[i] " a" i
    v = (types[i] in val) ? val[types[i]] : "l"
    sets = sets "  v[" i - 1 "]." v " = a" i ";\n"
  }
  kind = (ret in call) ? call[ret] : "Object"
  print "JNIEXPORT " ret " JNICALL " fn "(JNIEnv *env, jclass cls" decl ") {"
  print "  static jmethodID m;"
  print "  jvalue v[" (n > 0 ? n : 1) "];"
  printf "%s", sets
  print "  if (m == NULL) m = (*env)->GetStaticMethodID(env, stub, \"" method "\", \"" sig "\");"
  print "  if (m == NULL) return" (ret == "void" ? "" : " 0") ";"
  print "  (*env)->MonitorEnter(env, stub);"
  if (n > 0 && types[1] == "jlong" && method != "GetError")
    print "  (*env)->CallStaticVoidMethod(env, stub, clearError, a1);"
  if (ret == "void") {
    print "  (*env)->CallStaticVoidMethodA(env, stub, m, v);"
    print "  (*env)->MonitorExit(env, stub);"
  } else {
    print "  " ret " r = (" ret ") (*env)->CallStatic" kind "MethodA(env, stub, m, v);"
    print "  (*env)->MonitorExit(env, stub);"
    print "  return r;"
  }
  print "}"
}
' "$hdr" > "$out/bridge.c"
inc="-I$jdk/include -I$jdk/include/linux -I$out/hdr"
gcc -shared -fPIC -O1 $inc -DLIBTYPE=4 -o "$out/libmtclijni64.so" "$out/bridge.c"
gcc -shared -fPIC -O1 $inc -DLIBTYPE=16 -o "$out/libctdbsjni64.so" "$out/bridge.c"
gcc -shared -fPIC -O1 $inc -DLIBTYPE=1 -o "$out/libctstdjni64.so" "$out/bridge.c"
