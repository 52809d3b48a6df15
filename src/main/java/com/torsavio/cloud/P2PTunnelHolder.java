/*
 * Wraps one P2PTunnel reference in a final, package-visible field.
 */
package com.torsavio.cloud;

class P2PTunnelHolder {

    final P2PTunnel _Tunnel;

    P2PTunnelHolder(P2PTunnel tunnel) {
        _Tunnel = tunnel;
    }
}
