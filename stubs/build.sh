#!/bin/bash
# 构建各替身到 target/stubs/：JSObject 类、本地库 libifwJni.so、网关的密钥 gateway.p12。
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
javac --add-modules java.desktop --patch-module jdk.jsobject=stubs/jsobject \
	--add-reads jdk.jsobject=java.desktop -d "$out" stubs/jsobject/netscape/javascript/JSObject.java
# JNI 头文件取自所用的 JDK
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libifwJni.so" \
	stubs/ifwJni/ifwJni.c -lpthread
if [ ! -f "$out/gateway.p12" ]; then
	keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-storetype PKCS12 -keystore "$out/gateway.p12" -storepass changeit >/dev/null 2>&1
fi
