#!/bin/bash
# 启动程序：构建所缺的部分，在空闲的回环端口上启动网关替身，再在 Xvfb 下运行 ip.IfwApplet 的 main。
# 网卡的应用侧是 127.0.0.1 上的 UDP 端口 VNIC_PORT（缺省 28060）。程序结束时停止网关。
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests compile
stubs=target/stubs
exec 3< <(exec java -Djavax.net.ssl.keyStore=$stubs/gateway.p12 -Djavax.net.ssl.keyStorePassword=changeit \
	stubs/gateway/Gateway.java 0 2>&1)
gateway=$!
trap 'kill $gateway 2>/dev/null' EXIT
read -r line <&3
echo "$line"
cat <&3 &
PATH="$PWD/stubs/bin:$PATH" SystemRoot="$PWD/$stubs/Windows" VNIC_PORT="${VNIC_PORT:-28060}" \
	xvfb-run -a java --patch-module jdk.jsobject=$stubs --add-reads jdk.jsobject=java.desktop \
	-Djava.library.path=$stubs -Djavax.net.ssl.trustStore=$stubs/gateway.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-DsvpnIp=localhost -DsvpnPort="${line##*:}" -cp target/classes ip.IfwApplet
