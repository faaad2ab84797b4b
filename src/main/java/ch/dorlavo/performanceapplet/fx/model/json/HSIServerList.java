/*
 * Pairs the client address details with the list of test servers, and finds a server by hostname,
 * optionally narrowed by port and testPorts.
 */
package ch.dorlavo.performanceapplet.fx.model.json;

import java.util.ArrayList;
import java.util.List;

public class HSIServerList {
    private ClientAddressInfo clientAddressInfo;
    private List<HSIServer> serverList;

    public ClientAddressInfo getClientAddressInfo() {
        return clientAddressInfo;
    }

    public void setClientAddressInfo(ClientAddressInfo clientAddressInfo) {
        this.clientAddressInfo = clientAddressInfo;
    }

    /**
     * Lazily creates an empty list, so callers and the lookups never see null.
     */
    public List<HSIServer> getServerList() {
        if( serverList == null){
            serverList = new ArrayList<>();
        }
        return serverList;
    }

    /**
     * Linear scan that returns the first match, or null if there is none. A listed server with a
     * null hostname throws NullPointerException, and so does a null port or testPorts once the
     * earlier fields have matched.
     */
    public HSIServer findServer(String hostname, Integer port, String testPorts) {
        for (HSIServer s : getServerList()) {
            if (s.getHostname().equals(hostname) && s.getPort().equals(port) && s.getTestPorts().equals(testPorts)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Same first-match scan without the testPorts check, so when several entries share a hostname
     * and port, the one earlier in the list wins.
     */
    public HSIServer findServer(String hostname, Integer port) {
        for (HSIServer s : getServerList()) {
            if (s.getHostname().equals(hostname) && s.getPort().equals(port)) {
                return s;
            }
        }
        return null;
    }

    public HSIServer findServer(String hostname) {
        for (HSIServer s : getServerList()) {
            if (s.getHostname().equals(hostname)) {
                return s;
            }
        }
        return null;
    }
}
