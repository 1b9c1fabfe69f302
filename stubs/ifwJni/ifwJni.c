/*
 * 替身：虚拟网卡的本地库 ifwJni 及其驱动（Windows 设备，这里无法获得）。
 * 网卡的应用侧是 127.0.0.1 上的 UDP 端口（环境变量 VNIC_PORT，缺省 28060）：
 * 应用发来的每个数据报就是一个离开本机的 IP 包，写给网卡的包发回最后一个发送者。
 * 路由表是内存中的小表，起始只有一条默认路由。每次状态变化在标准输出打印一行。
 */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>

#define VNIC_NOT_INSTALLED	(-217)
#define RD_TIME_OUT		(-234)
#define DHCP_ACK_OK		(-245)
#define MAX_ROUTES		64

typedef struct {
	char ip[64];
	char mask[64];
	int metric;
	const char *dev;	/* "eth0" 物理网卡，"vnic" 虚拟网卡 */
} Route;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static Route routes[MAX_ROUTES] = { { "0.0.0.0", "0.0.0.0", 10, "eth0" } };
static int routeNum = 1;
static Route savedRoutes[MAX_ROUTES];
static int savedRouteNum = -1;

static int lockFd = -1;		/* 运行标记 */
static int installed = 0;	/* 驱动已安装 */
static int sock = -1;		/* 网卡的应用侧 */
static int cable = 0;
static int dhcpAckPending = 0;
static struct sockaddr_in peer;
static int hasPeer = 0;
static char dhcpIp[64], dhcpMask[64], dhcpGateway[64];

/* 取字符串参数，null 返回 -1 */
static int getStr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (NULL == s) {
		return -1;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return 0;
}

static int isIpv4(const char *s)
{
	struct in_addr a;
	return 1 == inet_pton(AF_INET, s, &a);
}

static int routeAdd(const char *ip, const char *mask, int metric, const char *dev)
{
	int ret = -1;
	pthread_mutex_lock(&mutex);
	if (MAX_ROUTES > routeNum) {
		Route *r = &routes[routeNum++];
		snprintf(r->ip, sizeof r->ip, "%s", ip);
		snprintf(r->mask, sizeof r->mask, "%s", mask);
		r->metric = metric;
		r->dev = dev;
		printf("vnic: route add %s/%s metric %d dev %s\n", ip, mask, metric, dev);
		fflush(stdout);
		ret = 0;
	}
	pthread_mutex_unlock(&mutex);
	return ret;
}

/* metric 为 -1 时不比较跃点数；路由不在表中返回 -1 */
static int routeDel(const char *ip, const char *mask, int metric, const char *dev)
{
	int ret = -1;
	pthread_mutex_lock(&mutex);
	for (int i = 0; i < routeNum; i++) {
		Route *r = &routes[i];
		if (0 == strcmp(r->ip, ip) && 0 == strcmp(r->mask, mask) && 0 == strcmp(r->dev, dev)
				&& (-1 == metric || r->metric == metric)) {
			printf("vnic: route delete %s/%s metric %d dev %s\n", ip, mask, r->metric, dev);
			fflush(stdout);
			routes[i] = routes[--routeNum];
			ret = 0;
			break;
		}
	}
	pthread_mutex_unlock(&mutex);
	return ret;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_setRunningInstanceFlag(JNIEnv *env, jclass cls)
{
	if (0 <= lockFd) {
		return 1;
	}
	const char *dir = getenv("TMPDIR");
	char path[512];
	snprintf(path, sizeof path, "%s/ifwJni.lock", (NULL != dir) ? dir : "/tmp");
	int fd = open(path, O_CREAT | O_RDWR, 0666);
	if (0 > fd) {
		return -1;
	}
	if (0 != flock(fd, LOCK_EX | LOCK_NB)) {
		close(fd);
		return 1;
	}
	lockFd = fd;
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_clearRunningInstanceFlag(JNIEnv *env, jclass cls)
{
	if (0 > lockFd) {
		return -1;
	}
	flock(lockFd, LOCK_UN);
	close(lockFd);
	lockFd = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_getVnicVersion(JNIEnv *env, jclass cls, jbyteArray ver)
{
	/* 已安装版本 2.0.0.0，四个大端 16 位数 */
	jbyte v[8] = { 0, 2, 0, 0, 0, 0, 0, 0 };
	if (NULL == ver || 8 > (*env)->GetArrayLength(env, ver)) {
		return -1;
	}
	if (!installed) {
		return VNIC_NOT_INSTALLED;
	}
	(*env)->SetByteArrayRegion(env, ver, 0, 8, v);
	return 0;
}

static int install(JNIEnv *env, jstring driver, const char *what)
{
	char path[1024];
	if (0 != getStr(env, driver, path, sizeof path)) {
		return -1;
	}
	installed = 1;
	printf("vnic: driver %s from %s\n", what, path);
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_installVnic(JNIEnv *env, jclass cls, jstring driver)
{
	return install(env, driver, "installed");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_updateVnic(JNIEnv *env, jclass cls, jstring driver)
{
	return install(env, driver, "updated");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_setDhcpInfo(JNIEnv *env, jclass cls, jstring ip, jstring mask,
		jstring gateway, jstring dns1, jstring dns2, jstring wins1, jstring wins2)
{
	char a[64], b[64], c[64], d[64];
	if (0 != getStr(env, ip, a, sizeof a) || 0 != getStr(env, mask, b, sizeof b)
			|| 0 != getStr(env, gateway, c, sizeof c) || 0 != getStr(env, dns1, d, sizeof d)
			|| 0 != getStr(env, dns2, d, sizeof d) || 0 != getStr(env, wins1, d, sizeof d)
			|| 0 != getStr(env, wins2, d, sizeof d)) {
		return -1;
	}
	if (!isIpv4(a) || !isIpv4(b) || !isIpv4(c)) {
		return -2;
	}
	memcpy(dhcpIp, a, sizeof a);
	memcpy(dhcpMask, b, sizeof b);
	memcpy(dhcpGateway, c, sizeof c);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_openVnic(JNIEnv *env, jclass cls)
{
	const char *port = getenv("VNIC_PORT");
	struct sockaddr_in addr = { 0 };
	if (0 <= sock) {
		return -1;
	}
	addr.sin_family = AF_INET;
	addr.sin_port = htons((NULL != port) ? atoi(port) : 28060);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	if (0 > fd || 0 != bind(fd, (struct sockaddr *)&addr, sizeof addr)) {
		if (0 <= fd) {
			close(fd);
		}
		return -2;
	}
	sock = fd;
	printf("vnic: opened, udp 127.0.0.1:%d\n", ntohs(addr.sin_port));
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_closeVnic(JNIEnv *env, jclass cls)
{
	if (0 > sock) {
		return -1;
	}
	close(sock);
	sock = -1;
	cable = 0;
	hasPeer = 0;
	printf("vnic: closed\n");
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_plugCable(JNIEnv *env, jclass cls)
{
	if (0 > sock) {
		return -1;
	}
	cable = 1;
	dhcpAckPending = 1;
	printf("vnic: cable plugged\n");
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_removeCable(JNIEnv *env, jclass cls)
{
	if (!cable) {
		return -1;
	}
	cable = 0;
	printf("vnic: cable removed\n");
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_readPkt(JNIEnv *env, jclass cls, jbyteArray pkt)
{
	jbyte buf[65536];
	struct sockaddr_in from;
	socklen_t len = sizeof from;
	struct pollfd p = { sock, POLLIN, 0 };

	if (NULL == pkt) {
		return -1;
	}
	if (!cable) {
		/* 网线未插，等一秒后超时 */
		sleep(1);
		return RD_TIME_OUT;
	}
	if (dhcpAckPending) {
		dhcpAckPending = 0;
		printf("vnic: DHCP ACK, address %s/%s gateway %s\n", dhcpIp, dhcpMask, dhcpGateway);
		fflush(stdout);
		return DHCP_ACK_OK;
	}
	if (1 != poll(&p, 1, 1000) || !(p.revents & POLLIN)) {
		return RD_TIME_OUT;
	}
	ssize_t n = recvfrom(sock, buf, sizeof buf, 0, (struct sockaddr *)&from, &len);
	if (0 >= n) {
		return RD_TIME_OUT;
	}
	pthread_mutex_lock(&mutex);
	peer = from;
	hasPeer = 1;
	pthread_mutex_unlock(&mutex);
	jsize size = (*env)->GetArrayLength(env, pkt);
	if (n > size) {
		n = size;
	}
	(*env)->SetByteArrayRegion(env, pkt, 0, (jsize)n, buf);
	return (jint)n;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_writePkt(JNIEnv *env, jclass cls, jbyteArray pkt, jint pktLen)
{
	jbyte buf[65536];
	int ret = -1;

	if (NULL == pkt || 0 > pktLen || (jsize)sizeof buf < pktLen || (*env)->GetArrayLength(env, pkt) < pktLen) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, pkt, 0, pktLen, buf);
	pthread_mutex_lock(&mutex);
	if (0 <= sock && hasPeer
			&& pktLen == sendto(sock, buf, pktLen, 0, (struct sockaddr *)&peer, sizeof peer)) {
		ret = 0;
	}
	pthread_mutex_unlock(&mutex);
	return ret;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_SaveRoute(JNIEnv *env, jclass cls, jstring svpnIp)
{
	char ip[1024];
	if (0 != getStr(env, svpnIp, ip, sizeof ip)) {
		return -1;
	}
	pthread_mutex_lock(&mutex);
	memcpy(savedRoutes, routes, sizeof routes);
	savedRouteNum = routeNum;
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_restoreDftRoute(JNIEnv *env, jclass cls)
{
	int ret = -1;
	pthread_mutex_lock(&mutex);
	if (0 <= savedRouteNum) {
		memcpy(routes, savedRoutes, sizeof routes);
		routeNum = savedRouteNum;
		printf("vnic: route table restored, %d routes\n", routeNum);
		fflush(stdout);
		ret = 0;
	}
	pthread_mutex_unlock(&mutex);
	return ret;
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_addRouteToVpn(JNIEnv *env, jclass cls, jstring svpnIp)
{
	char ip[64];
	if (0 != getStr(env, svpnIp, ip, sizeof ip)) {
		return -1;
	}
	return routeAdd(ip, "255.255.255.255", 1, "eth0");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_deleteFullRoute(JNIEnv *env, jclass cls, jstring svpnIp)
{
	char ip[64];
	if (0 != getStr(env, svpnIp, ip, sizeof ip)) {
		return -1;
	}
	return routeDel(ip, "255.255.255.255", -1, "eth0");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_DelDftRoute(JNIEnv *env, jclass cls)
{
	return routeDel("0.0.0.0", "0.0.0.0", -1, "eth0");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_addRouteToIntranet(JNIEnv *env, jclass cls, jstring dstIp,
		jstring dstMask, jint metric)
{
	char ip[64], mask[64];
	if (0 != getStr(env, dstIp, ip, sizeof ip) || 0 != getStr(env, dstMask, mask, sizeof mask)) {
		return -1;
	}
	return routeAdd(ip, mask, metric, "vnic");
}

JNIEXPORT jint JNICALL Java_ip_SslIfwJni_deleteAddedRoute(JNIEnv *env, jclass cls, jstring dstIp,
		jstring dstMask, jint metric)
{
	char ip[64], mask[64];
	if (0 != getStr(env, dstIp, ip, sizeof ip) || 0 != getStr(env, dstMask, mask, sizeof mask)) {
		return -1;
	}
	return routeDel(ip, mask, metric, "vnic");
}
