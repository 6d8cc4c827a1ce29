/*
 * Fills Robolectric's shadow ConnectivityManager and WifiManager with one consistent Wi-Fi
 * connection, and gives tests a wait loop that pumps the main looper. connect writes the same self
 * and router addresses into both services: capabilities, link properties, default route and DNS on
 * the connectivity side, and connection info and DHCP lease on the Wi-Fi side. Code reading either
 * service therefore sees the same network. StartTest calls connect before the activity's setup.
 */
package com.dravolix.netcheck;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The framework's side of the bench: a connected Wi-Fi network whose own address (127.0.1.2/29),
 * gateway and DNS server (the router stand-in, 127.0.1.1) are loopback addresses.
 */
final class LoopbackWifi {

    static void connect(Context ctx) throws Exception {
        Application app = (Application) ctx.getApplicationContext();
        // Fine location is granted because Android withholds the SSID and BSSID from apps that
        // lack it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The capabilities and link properties below are keyed to this Network, so lookups of the
        // active network find them.
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(net, caps);
        InetAddress self = InetAddress.getByName("127.0.1.2"), router = InetAddress.getByName("127.0.1.1");
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress(self, 29));
        lp.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), router, "wlan0"));
        lp.addDnsServer(router);
        lp.setMtu(1500);
        shadowOf(cm).setLinkProperties(net, lp);

        WifiManager wm = app.getSystemService(WifiManager.class);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setInetAddress(self);
        // The quotes follow Android's form for an SSID that decodes as UTF-8.
        shadowOf(wi).setSSID("\"HomeNet-5G\"");
        shadowOf(wi).setBSSID("a4:2b:b0:11:22:33");
        shadowOf(wi).setRssi(-58);
        shadowOf(wi).setLinkSpeed(433);
        shadowOf(wi).setFrequency(5180);
        shadowOf(wm).setConnectionInfo(wi);
        DhcpInfo d = new DhcpInfo();
        // DhcpInfo holds each address as an int with the first octet in the low byte, hence le.
        d.ipAddress = le(self);
        d.gateway = d.dns1 = d.serverAddress = le(router);
        d.netmask = le(InetAddress.getByName("255.255.255.248"));
        d.leaseDuration = 86400;
        shadowOf(wm).setDhcpInfo(d);
    }

    private static int le(InetAddress a) {
        byte[] b = a.getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    static void await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time, so a condition that never holds fails the test with an
        // AssertionError after timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);   // the looper's clock keeps pace
            // The sleep lets the other threads run before the next check.
            Thread.sleep(50);
        }
    }
}
