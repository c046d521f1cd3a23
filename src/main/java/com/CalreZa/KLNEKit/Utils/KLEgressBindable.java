/*
 * Two read-write properties, an egress interface name and a flag allowing other interfaces,
 * exposed as getter and setter pairs; the String's nullability is not declared.
 */
package com.CalreZa.KLNEKit.Utils;

public interface KLEgressBindable {
    public boolean getAllowOtherInterface();

    public String getEgressInterfaceName();

    public void setAllowOtherInterface(boolean allowOtherInterface);

    public void setEgressInterfaceName(String egressInterfaceName);
}
