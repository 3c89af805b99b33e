package com.qihoo.flexcloud.core.net;

/**
 * A server to call: host name, the "ip,name,type|..." candidate list and the client's own ip as
 * the server saw it.
 */
public class ServerHost {
	public String host;
	public String iplist;
	public String selfIp;

	@Override
	public String toString() {
		return "ServerHost{host=" + host + ", iplist=" + iplist + ", selfIp=" + selfIp + "}";
	}
}
