/*
 * Reads XML configuration for a virtual host and turns it into runtime objects: host ports with
 * socket, SSL and HTTP provider settings, RTP datagram settings, HTTP streamer adapters, startup
 * streams, and many numeric tuning values written straight onto the IVHost. loadConfigFile is the
 * top-level entry point. It parses a VHost document and calls the other loaders in a fixed order,
 * and each loader reads one element subtree and either returns a new object or fills a config
 * object passed in. Each load method catches Exception itself and logs it, so a bad element yields
 * null or leaves earlier values in place instead of failing the caller. Separate entry points
 * parse standalone files for application existence, application folder names, startup streams and
 * MP3 tag mappings.
 */
package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields, so no state is carried between calls and each call
 * works only on the DOM nodes and target objects it is given.
 */
public class VHostUtils
{
    /**
     * Clears the current thread's context only when the caller runs on a VHostWorkerThread; on any
     * other kind of thread the method does nothing.
     */
    public static void clearLoggingContext()
    {
        Thread t = Thread.currentThread();
        if (t != null && t instanceof VHostWorkerThread)
        {
            ((VHostWorkerThread)Thread.currentThread()).clear();
        }
    }
    
    /**
     * Creates one HTTP provider from an HTTPProvider element and registers it on hostPort. The
     * class named in BaseClass is loaded by reflection and needs a no-argument constructor. Its
     * Properties/Property entries are applied, and for IHTTPProvider2 the RequestFilters and
     * AuthenticationMethod elements are also applied. The provider is then added to the port and,
     * for IHTTPProvider2, initialised. A missing or blank BaseClass makes the method return
     * without adding anything and without logging. Any exception from class loading, construction
     * or casting is logged by the outer catch, and no provider is added.
     */
    public static void loadHTTPProvider(Element hostHTTPProviderElem, IVHost vhost, HostPort hostPort)
    {
        try
        {
            // This XPath object is only used for the two IHTTPProvider2 lookups below.
            XPath xpath = XMLUtils.newXPathFactory().newXPath();

            Node baseClassElem = XMLUtils.getNodeByTagName(hostHTTPProviderElem, "BaseClass");
            String baseClass = null;
            if (baseClassElem != null)
            {
                baseClass = XMLUtils.getNodeValue(baseClassElem);
                if (baseClass != null)
                {
                    // Trimming here means a BaseClass that holds only whitespace is treated like
                    // an empty one and skipped silently by the length check.
                    baseClass = baseClass.trim();
                    if (baseClass.length()>0)
                    {
                        // An unresolvable class name makes Class.forName throw
                        // ClassNotFoundException, which the outer catch logs; the provider is then
                        // never created.
                        Class<?> httpProviderClass = Class.forName(baseClass);
                    	if (httpProviderClass != null)
                        {
                    		// newInstance needs an accessible no-argument constructor, and the
                    		// cast throws ClassCastException when the class does not implement
                    		// IHTTPProvider; both cases end in the outer catch.
                    		IHTTPProvider httpProviderInstance = (IHTTPProvider)httpProviderClass.newInstance();
                            if (httpProviderInstance != null)
                            {
                                // Properties have their own try block, so a broken Properties
                                // section is logged while the provider is still registered. If the
                                // failure comes before setProperties, the provider keeps whatever
                                // properties it started with.
                                try
                                {
                                    String httpProviderPropParam = "Properties/Property";
                                    WMSProperties httpProviderProperties = new WMSProperties();
                                    XMLUtils.loadConfigProperies(hostHTTPProviderElem, httpProviderPropParam, httpProviderProperties);
                                    httpProviderInstance.setProperties(httpProviderProperties);
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPProvider: error parsing properties: "+e.toString());
                                    e.printStackTrace();
                                }
                                
                                if (httpProviderInstance instanceof IHTTPProvider2)
                                {
                                    // The provider's current value is passed as the fallback, so
                                    // when the RequestFilters element is absent the provider keeps
                                    // its own setting. AuthenticationMethod below follows the same
                                    // pattern.
                                    String reqs = XMLUtils.getXMLPropertyStr(xpath, "RequestFilters", hostHTTPProviderElem, ((IHTTPProvider2)httpProviderInstance).getRequestFilters());
                                    ((IHTTPProvider2)httpProviderInstance).setRequestFilters(reqs);
                                    
                                    String authMethod = XMLUtils.getXMLPropertyStr(xpath, "AuthenticationMethod", hostHTTPProviderElem, ((IHTTPProvider2)httpProviderInstance).getAuthenticationMethod());
                                    ((IHTTPProvider2)httpProviderInstance).setAuthenticationMethod(authMethod);
                                }
                                
                                // Properties, filters and authentication method are all set before
                                // the provider is added and before init runs. If init throws, the
                                // provider stays registered on hostPort and the outer catch logs
                                // the error.
                                hostPort.addHttpProvider(httpProviderInstance);
                                
                                // Only IHTTPProvider2 instances get an init call here; a plain
                                // IHTTPProvider is registered without one.
                                if (httpProviderInstance instanceof IHTTPProvider2)
                                {
                                    ((IHTTPProvider2)httpProviderInstance).init();
                                }
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(ServerUtils.class).error("loadHTTPProvider: Error creating httpProvider ("+baseClass+"): Instance null");
                            }
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(ServerUtils.class).error("loadHTTPProvider: Error creating httpProvider ("+baseClass+"): Class null");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPProvider: error parsing HTTPProvider properties: "+e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Copies RTP/UDP socket settings from up to eight optional child elements onto udpConfig. Only
     * elements that are present change the config; absent ones leave its current values. Each
     * value is parsed in its own try block, so one bad value is logged and skipped while the rest
     * are still applied. The outer catch covers failures in the element lookups themselves.
     */
    public static void loadDatagramConfig(Element rtpdatagramConfigElem, RTPUDPDatagramConfig udpConfig)
    {
        try
        {
            // All child elements are looked up before any setter runs. Each lookup is by tag name
            // below this Incoming or Outgoing element.
            Node configReuseAddressElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "ReuseAddress");
            Node configMulticastBindToAddressElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "MulticastBindToAddress");
            Node configMulticastInterfaceAddressElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "MulticastInterfaceAddress");
            Node configReceiveBufferSizeElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "ReceiveBufferSize");
            Node configSendBufferSizeElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "SendBufferSize");
            Node configTrafficClassElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "TrafficClass");
            Node configMulticastTimeoutElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "MulticastTimeout");
            Node configDatagramMaximumPacketSizeElem = XMLUtils.getNodeByTagName(rtpdatagramConfigElem, "DatagramMaximumPacketSize");
            
            if (configReuseAddressElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configReuseAddressElem);
                try
                {
                    // Boolean.parseBoolean never throws: only "true" in any letter case gives
                    // true, so "yes", "1" or a null value all set false instead of reaching the
                    // catch.
                    udpConfig.setReuseAddress(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configReuseAddress: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configMulticastBindToAddressElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configMulticastBindToAddressElem);
                try
                {
                    udpConfig.setMulticastBindToAddress(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configMulticastBindToAddress: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configMulticastInterfaceAddressElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configMulticastInterfaceAddressElem);
                if (configVal != null && configVal.trim().length()>0)
                {
                    udpConfig.setMulticastInterfaceAddress(configVal.trim());
                }
            }

            if (configReceiveBufferSizeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configReceiveBufferSizeElem);
                try
                {
                    // Integer.parseInt does not trim and accepts only decimal digits with an
                    // optional sign. A value such as " 65536" or "64k" throws
                    // NumberFormatException, which is logged, and the receive buffer size stays
                    // unchanged.
                    udpConfig.setReceiveBufferSize(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configReceiveBufferSize: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configSendBufferSizeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configSendBufferSizeElem);
                try
                {
                    udpConfig.setSendBufferSize(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configSendBufferSize: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configTrafficClassElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configTrafficClassElem);
                try
                {
                    // TrafficClass must be written in decimal. A hex form such as "0x10" fails
                    // parseInt and is logged, while "16" sets the value 16.
                    udpConfig.setTrafficClass(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configTrafficClass: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configMulticastTimeoutElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configMulticastTimeoutElem);
                try
                {
                    // MulticastTimeout follows the same decimal-only parsing; a failure here does
                    // not stop the packet size element below from being read.
                    udpConfig.setMulticastTimeout(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configMulticastTimeout: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configDatagramMaximumPacketSizeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configDatagramMaximumPacketSizeElem);
                try
                {
                    // The last optional setting. Its error message uses the element variable's
                    // name, which differs from the pattern of the other messages, so searches of
                    // the log need to use that text.
                    udpConfig.setDatagramMaximumPacketSize(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing: configDatagramMaximumPacketSizeElem: ("+configVal+"): "+e.toString());
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadDatagramConfig: error parsing hostPortConfig properties: "+e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Copies up to ten optional TCP socket settings from a SocketConfiguration element onto
     * config, using the same rules as the datagram loader. Absent elements keep current values,
     * booleans parse without throwing (anything but "true" is false), and integers must be plain
     * decimal. Each value has its own try block, so one bad value does not block the others. The
     * same method fills both per-port configs and the vhost's NetConnections config.
     */
    public static void loadHostPortConfig(Element socketConfigurationElem, IVHost vhost, HostPortConfig config)
    {
        try
        {
            Node configReuseAddressElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "ReuseAddress");
            Node configReceiveBufferSizeElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "ReceiveBufferSize");
            Node configSendBufferSizeElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "SendBufferSize");
            Node configTrafficClassElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "TrafficClass");
            Node configKeepAliveElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "KeepAlive");
            Node configOobInlineElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "OobInline");
            Node configSoLingerTimeElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "SoLingerTime");
            Node configTcpNoDelayElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "TcpNoDelay");
            Node configAcceptorBackLogElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "AcceptorBackLog");
            Node configConnectionTimeoutElem = XMLUtils.getNodeByTagName(socketConfigurationElem, "ConnectionTimeout");
            
            // AcceptorBackLog is applied first. Like the other integers, a non-numeric value is
            // logged and leaves the backlog as it was.
            if (configAcceptorBackLogElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configAcceptorBackLogElem);
                try
                {
                    config.setAcceptorBackLog(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configAcceptorBackLog: ("+configVal+"): "+e.toString());
                }
            }

            if (configReuseAddressElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configReuseAddressElem);
                try
                {
                    // ReuseAddress, KeepAlive, OobInline and TcpNoDelay all go through
                    // parseBoolean. A misspelled "ture" therefore sets false without any log line.
                    config.setReuseAddress(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configReuseAddress: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configReceiveBufferSizeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configReceiveBufferSizeElem);
                try
                {
                    config.setReceiveBufferSize(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configReceiveBufferSize: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configSendBufferSizeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configSendBufferSizeElem);
                try
                {
                    config.setSendBufferSize(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configSendBufferSize: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configTrafficClassElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configTrafficClassElem);
                try
                {
                    config.setTrafficClass(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configTrafficClass: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configKeepAliveElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configKeepAliveElem);
                try
                {
                    config.setKeepAlive(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configKeepAlive: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configOobInlineElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configOobInlineElem);
                try
                {
                    config.setOobInline(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configOobInline: ("+configVal+"): "+e.toString());
                }
            }
            
            // The element is named SoLingerTime, but its value is passed to setSoLinger; keep this
            // mapping in mind when searching the config for either name.
            if (configSoLingerTimeElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configSoLingerTimeElem);
                try
                {
                    config.setSoLinger(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configSoLingerTime: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configTcpNoDelayElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configTcpNoDelayElem);
                try
                {
                    config.setTcpNoDelay(Boolean.parseBoolean(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: configTcpNoDelay: ("+configVal+"): "+e.toString());
                }
            }
            
            if (configConnectionTimeoutElem != null)
            {
                String configVal = XMLUtils.getNodeValue(configConnectionTimeoutElem);
                try
                {
                    // ConnectionTimeout is stored as given. Its unit is whatever
                    // HostPortConfig.setConnectionTimeout expects.
                    config.setConnectionTimeout(Integer.parseInt(configVal));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing: connectionTimeout: ("+configVal+"): "+e.toString());
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPortConfig: error parsing hostPortConfig properties: "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds an SSL config from an SSLConfig element. The method returns null unless both the
     * KeyStorePath and KeyStorePassword elements exist. KeyStoreType, SSLProtocol and Algorithm
     * are optional and are only set when present. Values are stored as read, without trimming or
     * environment-variable expansion. If an exception occurs after the object is created, the
     * error is logged and the partly filled config is still returned.
     */
    public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigElem, IVHost vhost)
    {
        HostPortSSLConfig sslConfig = null;
        
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            Node keyStorePathElem = XMLUtils.getNodeByTagName(sslConfigElem, "KeyStorePath");
            Node keyStorePassElem = XMLUtils.getNodeByTagName(sslConfigElem, "KeyStorePassword");
            Node keyStoreTypeElem = XMLUtils.getNodeByTagName(sslConfigElem, "KeyStoreType");
            Node sslProtocolElem = XMLUtils.getNodeByTagName(sslConfigElem, "SSLProtocol");
            Node algorithmElem = XMLUtils.getNodeByTagName(sslConfigElem, "Algorithm");
            
            // Both keystore elements are required; with only one of them the caller gets null and
            // the port runs without an SSL config from this element.
            if(keyStorePathElem != null && keyStorePassElem != null)
            {
                sslConfig = new HostPortSSLConfig();
                String keyStorePath = XMLUtils.getNodeValue(keyStorePathElem);
                String keyStorePass = XMLUtils.getNodeValue(keyStorePassElem);
                
                sslConfig.setKeyStorePath(keyStorePath);
                sslConfig.setKeyStorePass(keyStorePass);
                
                if (keyStoreTypeElem != null)
                {
                    sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeElem));
                }
                
                if (sslProtocolElem != null)
                {
                    sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolElem));
                }
                
                if (algorithmElem != null)
                {
                    sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmElem));
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPortSSLConfig: error parsing server properties: "+e.toString());
            e.printStackTrace();
        }
        
        return sslConfig;
    }

    /**
     * Builds one HostPort from a HostPort element. Port is required, along with either DomainName
     * or IpAddress; without them an error is logged and null is returned. An overridePort of zero
     * or more replaces the Port text. After creation the method fills in the address, adapter IDs,
     * port, SSL factory class and SSL config, then the processor count, socket config and HTTP
     * providers. An exception after the HostPort exists, such as a non-numeric Port, is logged and
     * the partly filled HostPort is still returned, without the steps that follow the failure.
     */
    public static HostPort loadHostPort(Element xmlRoot,IVHost vhost, int overridePort)
    {
        HostPort hostPort = null;
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();

            Node domainNameElem = XMLUtils.getNodeByTagName(xmlRoot, "DomainName");
            Node ipAddressElem = XMLUtils.getNodeByTagName(xmlRoot, "IpAddress");
            Node portElem = XMLUtils.getNodeByTagName(xmlRoot, "Port");
            Node sslFactoryClassElem = XMLUtils.getNodeByTagName(xmlRoot, "SSLFactoryClass");
            Node sslConfigElem = XMLUtils.getNodeByTagName(xmlRoot, "SSLConfig");
            Node processorCountElem = XMLUtils.getNodeByTagName(xmlRoot, "ProcessorCount");
            Node adapterIDsElem = XMLUtils.getNodeByTagName(xmlRoot, "HTTPStreamerAdapterIDs");
            
            // For example, an element with IpAddress but no Port logs this error and returns null,
            // and so does an element with only a Port.
            if ((domainNameElem == null && ipAddressElem == null) || portElem == null)
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing server properties: <DomainName> or <IpAddress> and <Port> required");
            }
            else
            {
                String domainName = XMLUtils.getNodeValue(domainNameElem);
                String ipAddress = XMLUtils.getNodeValue(ipAddressElem);
                String port = XMLUtils.getNodeValue(portElem);
                String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassElem);
                String processorCount = XMLUtils.getNodeValue(processorCountElem);
                String adapterIDs = XMLUtils.getNodeValue(adapterIDsElem);
    
                hostPort = new HostPort();

                // When both IpAddress and DomainName are present, only the IP address is applied
                // and the domain name is ignored. The chosen value goes through
                // environment-variable expansion before it is stored.
                if (ipAddressElem != null)
                {
                    if (ipAddress != null)
                    {
                        ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
                    }
                    hostPort.setIpAddress(ipAddress);
                }
                else if (domainNameElem != null)
                {
                    if (domainName != null)
                    {
                        domainName = SystemUtils.expandEnvironmentVariables(domainName);
                    }
                    hostPort.setDomainName(domainName);
                }
                
                if (adapterIDs != null)
                {
                    // Commas, semicolons and pipes are all accepted as separators by normalising
                    // them to pipes first. For example, "a, b;c||d" becomes "a| b|c||d", splits
                    // into "a", " b", "c", "" and "d", and after trimming adds a, b, c and d; the
                    // empty piece is skipped.
                    adapterIDs = adapterIDs.replace(",", "|").replace(";", "|");
                    String parts[] = adapterIDs.split("[|]");
                    for (int i = 0; i < parts.length; i++)
                    {
                        String tmpID = parts[i].trim();
                        if (tmpID.length()>0)
                        {
                            hostPort.addHTTPStreamerAdapterID(tmpID);
                        }
                    }
                }
                
                // The override is used by loadHostPortList, which passes each port from a
                // comma-separated list. Zero counts as an override, while -1 (used by the XPath
                // overload) means the Port text is parsed.
                if (overridePort>=0)
                {
                    hostPort.setPort(overridePort);	 
                }
                else
                {
                	// The Port text is parsed without trimming, so " 1935" throws here. The outer
                	// catch then returns a HostPort that has its address and adapter IDs but no
                	// port, SSL settings, socket config or providers.
                	hostPort.setPort(Integer.parseInt(port));	 
                }
                // The SSL factory class is set whether or not the element exists.
                hostPort.setSslFactoryClass(sslFactoryClass);
                
                if(sslConfigElem != null)
                {
                    // The SSL config is only attached when the keystore path and password elements
                    // were both present, which is when loadHostPortSSLConfig returns non-null.
                    HostPortSSLConfig hostPortSslConfig = loadHostPortSSLConfig((Element)sslConfigElem, vhost);
                    if(hostPortSslConfig != null)
                        hostPort.setSSLConfig(hostPortSslConfig);
                }
                
                // An empty ProcessorCount is skipped. A non-numeric one throws to the outer catch,
                // so the socket configuration and HTTP providers below are never loaded for this
                // port.
                if (processorCount != null && processorCount.length()>0)
                    hostPort.setProcessorCount(Integer.parseInt(processorCount));
     
                
                // The socket settings are written into the HostPort's own config object in place.
                // They are skipped when the element is absent or when the HostPort supplies no
                // config object.
                Element hostPortSocketElem = (Element)XMLUtils.getNodeByTagName(xmlRoot, "SocketConfiguration");
                HostPortConfig hostPortConfig = hostPort.getConfiguation();
                if (hostPortSocketElem != null && hostPortConfig != null)
                {
                    loadHostPortConfig(hostPortSocketElem, vhost, hostPortConfig);
                }
                
                // The path is relative to this HostPort element, so only providers nested under it
                // are loaded. Each one goes through loadHTTPProvider, which catches its own
                // errors, so one bad provider does not stop the next.
                XPathExpression httpProviderExpr = xpath.compile("HTTPProviders/HTTPProvider");
                NodeList httpProviderList = (NodeList)httpProviderExpr.evaluate(xmlRoot, XPathConstants.NODESET);
                if (httpProviderList != null)
                {
                    for(int n=0;n<httpProviderList.getLength();n++)
                    {
                        Element hostHTTPProviderElem = (Element)httpProviderList.item(n);
                        loadHTTPProvider(hostHTTPProviderElem, vhost, hostPort);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing server properties: "+e.toString());
            e.printStackTrace();
        }
        
        return hostPort;
    }
    
    /**
     * Finds the first node matching xPathStr under xmlRoot and builds a HostPort from it. It
     * passes a null vhost and -1, so the Port text is always parsed. The method returns null when
     * nothing matches or when evaluation fails.
     */
    public static HostPort loadHostPort(Element xmlRoot,IVHost vhost, String xPathStr)
    {
        HostPort hostPort = null;
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression hostPortExpr = xpath.compile(xPathStr);
            
            Node hostPortElem = (Node)hostPortExpr.evaluate(xmlRoot, XPathConstants.NODE);
            if (hostPortElem != null)
            {
                hostPort = loadHostPort((Element)hostPortElem, null, -1);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPort: error parsing server properties: "+e.toString());
            e.printStackTrace();
        }
        
    	return hostPort;
    }
    
    /**
     * Adds HostPorts to the vhost for every element matching xPathStr. A Port element may list
     * several ports separated by commas, and each valid port gets its own HostPort built from the
     * whole element with that port as the override. For example, "1935, 80,,abc,-5" yields
     * HostPorts for 1935 and 80: the empty piece is skipped, "abc" fails to parse silently, and -5
     * is rejected by the non-negative check. Elements without a Port are skipped entirely.
     */
    public static void loadHostPortList(Element xmlRoot, String xPathStr, IVHost vhost)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression hostPortListExpr = xpath.compile(xPathStr);
            
            NodeList hostPortsNodeList = (NodeList)hostPortListExpr.evaluate(xmlRoot, XPathConstants.NODESET);
            if (hostPortsNodeList != null)
            {
                for(int t=0;t<hostPortsNodeList.getLength();t++)
                {
                    Element hostPortListElem = (Element)hostPortsNodeList.item(t);
                    
                    Node portElem = XMLUtils.getNodeByTagName(hostPortListElem, "Port");
                    if (portElem != null)
                    {
                        String portStr = XMLUtils.getNodeValue(portElem);
                        // Only commas split ports here; semicolons or pipes stay inside a piece,
                        // which then fails to parse and is dropped without a log line.
                        String portParts[] = portStr.split(",");
                        for(int p=0;p<portParts.length;p++)
                        {
                        	String tmpPortStr = portParts[p].trim();
                        	if (tmpPortStr.length()>0)
                            {
                        		int port = -1;
                        		// A parse failure is swallowed and leaves port at -1, so the entry
                        		// is skipped quietly.
                        		try
                        		{
                        			port = Integer.parseInt(tmpPortStr);
                        		}
                        		catch (Exception e) 
                        		{
								}
                        		
                        		if (port >= 0)
                            	{
                        			// The element is reparsed for each port, so every HostPort
                        			// gets its own SSL config and freshly created HTTP provider
                        			// instances rather than sharing them.
                        			HostPort hostPort = loadHostPort(hostPortListElem, null, port);
                        			// loadHostPort may return null, and that null is not added.
                        			if (hostPort != null)
                        				vhost.getHostPortsList().add(hostPort);
                            	}
                            }
                        }
                    }
                }
            }           
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHostPortList: error parsing HostPortList: "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the file at appExistsFilePath and returns the boolean at /Root/Application/Exists. The
     * result is false when the element is absent and also when the file cannot be read or parsed,
     * so callers cannot tell a missing file from an explicit false except by the logged error.
     */
    public static boolean doesApplicationExist(String appExistsFilePath)
    {
        boolean result = false;
        
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading ApplicationExists.xml: " + appExistsFilePath);
        
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(appExistsFilePath);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            {
                Element root = doc.getDocumentElement();
                // The absolute path is resolved from the document root even though the root
                // element is passed as the context node, as XPath absolute paths always are.
                result = XMLUtils.getXMLPropertyBool(xpath, "/Root/Application/Exists", root, false);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("doesApplicationExist: error parsing appExists config file: (" + appExistsFilePath + ") error: "+e.toString());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Returns the text of every /Root/Applications/Application/Name in document order, duplicates
     * included. The list is created before parsing, so the method never returns null. On a read or
     * parse error it returns an empty list, and on an error partway through the loop it returns
     * the names collected so far.
     */
    public static List getApplicationFolders(String appsConfigFilePath)
    {
        List result = new ArrayList();
        
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading ApplicationNames.xml: " + appsConfigFilePath);
        
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(appsConfigFilePath);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            {
                Element appListElem = doc.getDocumentElement();

                XPathExpression appNamesExpr = xpath.compile("/Root/Applications/Application/Name");
                NodeList appNamesNodeList = (NodeList)appNamesExpr.evaluate(appListElem, XPathConstants.NODESET);
                if (appNamesNodeList != null)
                {
                    for(int n=0;n<appNamesNodeList.getLength();n++)
                    {
                        String appName = XMLUtils.getNodeValue(appNamesNodeList.item(n));
                        result.add(appName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("getApplicationFolders: error parsing application list config file: (" + appsConfigFilePath + ") error: "+e.toString());
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Builds one HTTP streamer adapter from an element with ID and Name. Name must match a
     * definition already registered in the vhost's HTTP streamer list, and that definition
     * supplies the class to instantiate. The method returns null when ID or Name is missing, when
     * no definition matches, or when the class cannot be created. Each of these cases logs an
     * error.
     */
    public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerAdapterElem, IVHost vhost)
    {
        IHTTPStreamerAdapter adapter = null;
        
        try
        {
            Node idElem = XMLUtils.getNodeByTagName(httpStreamerAdapterElem, "ID");
            Node nameElem = XMLUtils.getNodeByTagName(httpStreamerAdapterElem, "Name");
            if (idElem != null && nameElem != null)
            {
                String id = XMLUtils.getNodeValue(idElem);
                String name = XMLUtils.getNodeValue(nameElem);
                HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(name);
                if (httpStreamerDef != null)
                {
                    String baseClassPath = httpStreamerDef.getBaseClass();
                    // Class loading and construction have their own try block, so a failure leaves
                    // adapter null and the configuration step below is skipped.
                    try
                    {
                        Class<?> adapterClass = Class.forName(baseClassPath);
                        if (adapterClass != null)
                        {
                            adapter = (IHTTPStreamerAdapter)adapterClass.newInstance();
                        }
                        else
                            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapter: HTTPStreamerDef could not find class: "+baseClassPath);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapter: HTTPStreamerDef error create class["+baseClassPath+"]: "+e.toString());
                    }
                    
                    // If reading the element's properties throws, the outer catch logs it and the
                    // adapter is returned with none of its ID, item, vhost or properties set.
                    if (adapter != null)
                    {
                        String httpStreamerPropParam = "Properties/Property";
                        WMSProperties httpStreamerProperties = new WMSProperties();
                        XMLUtils.loadConfigProperies(httpStreamerAdapterElem, httpStreamerPropParam, httpStreamerProperties);

                        // ID, streamer definition and vhost are all set before either
                        // setProperties call.
                        adapter.setID(id);
                        adapter.setHTTPStreamerItem(httpStreamerDef);
                        adapter.setVHost(vhost);
                       
                        // The definition's properties are applied first and the element's own
                        // properties second, so the element's set is always the last one the
                        // adapter receives.
                        adapter.setProperties(httpStreamerDef.getProperties());
                        adapter.setProperties(httpStreamerProperties);
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapter: HTTPStreamerDef could not be found: "+name);
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapter: error parsing server properties: <Name> and <ID> required");
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapter: error parsing server properties: "+e.toString());
            e.printStackTrace();
        }

        return adapter;
    }
    
    /**
     * Builds an adapter for each element matching xPathStr and registers it on the vhost under the
     * ID it was given. Elements that produce null are skipped. The streamer definitions must
     * already be loaded on the vhost, or every lookup by Name fails.
     */
    public static void loadHTTPStreamerAdapters(Element xmlRoot, String xPathStr, IVHost vhost)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression httpStreamerAdaptersExpr = xpath.compile(xPathStr);
            
            NodeList httpStreamerAdaptersNodeList = (NodeList)httpStreamerAdaptersExpr.evaluate(xmlRoot, XPathConstants.NODESET);
            if (httpStreamerAdaptersNodeList != null)
            {
                for(int t=0;t<httpStreamerAdaptersNodeList.getLength();t++)
                {
                    Element httpStreamerAdapterElem = (Element)httpStreamerAdaptersNodeList.item(t);
                    IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerAdapterElem, vhost);
                    if (httpStreamerAdapter != null)
                    {
                        vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadHTTPStreamerAdapters: error parsing HostPortList: "+e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a StartupStream from an element that must contain Application, MediaCasterType and
     * StreamName. If any of them is missing, an error is logged and null is returned. The values
     * are stored as read, with no trimming or validation.
     */
    public static StartupStream loadStartupStream(Element startupStreamElem, IVHost vhost)
    {
        StartupStream startupStream = null;
        
        try
        {
            Node applicationNameElem = XMLUtils.getNodeByTagName(startupStreamElem, "Application");
            Node mediaCasterTypeElem = XMLUtils.getNodeByTagName(startupStreamElem, "MediaCasterType");
            Node streamNameElem = XMLUtils.getNodeByTagName(startupStreamElem, "StreamName");

            if (applicationNameElem == null || mediaCasterTypeElem == null || streamNameElem == null)
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error("loadStartupStream: error parsing server properties: <Application>, <MediaCasterType> and <StreamName> required");
            }
            else
            {
                String applicationName = XMLUtils.getNodeValue(applicationNameElem);
                String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeElem);
                String streamName = XMLUtils.getNodeValue(streamNameElem);
                
                startupStream = new StartupStream();

                startupStream.setApplicationName(applicationName);
                startupStream.setMediaCasterType(mediaCasterType);
                startupStream.setStreamName(streamName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadStartupStream: error parsing server properties: "+e.toString());
            e.printStackTrace();
        }
        
        return startupStream;
    }

    /**
     * Parses the file at streamsConfig and adds a StartupStream to the vhost for each valid entry.
     * Entries that lack a required element are skipped, and the rest are still added. A read or
     * parse error is logged and nothing is added.
     */
    public static void loadStartupStreams(IVHost vhost, String streamsConfig)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading StartupStreams.xml: " + streamsConfig);
        
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(streamsConfig);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            {
                Element streamsRoot = doc.getDocumentElement();
                
                // The path is relative to the document element, so the file must nest
                // StartupStreams directly under its root element, for example Root, then
                // StartupStreams, then StartupStream.
                XPathExpression startupStreamsExpr = xpath.compile("StartupStreams/StartupStream");
                NodeList startupStreamsNodeList = (NodeList)startupStreamsExpr.evaluate(streamsRoot, XPathConstants.NODESET);
                if (startupStreamsNodeList != null)
                {
                    for(int t=0;t<startupStreamsNodeList.getLength();t++)
                    {
                        Element startupStreamElem = (Element)startupStreamsNodeList.item(t);
                        StartupStream startupStream = loadStartupStream(startupStreamElem, vhost);
                        if (startupStream != null)
                        {
                            vhost.addStartupStream(startupStream);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadStartupStreams: error parsing vhost config file: (" + streamsConfig + ") error: "+e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Parses the VHost file and applies it to vhost in a fixed order: properties, host port list,
     * admin port, streamer adapters, RTP datagram configs, NetConnections, internal class path,
     * then the tuning values. Each numeric setting passes the vhost's current value as the
     * fallback, so an absent element leaves the existing value in place. An exception stops all
     * later steps, while the steps already done stay applied.
     */
    public static void loadConfigFile(IVHost vhost, String vHostConfig)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading VHost.xml: " + vHostConfig);
        
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(vHostConfig);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            if (doc != null)
            {
                Element root = doc.getDocumentElement();

                // Properties are loaded into the vhost's own properties object.
                XMLUtils.loadConfigProperies(root, "/Root/VHost/Properties/Property", vhost.getProperties());
                
                // load HostPorts list
                loadHostPortList(root, "/Root/VHost/HostPortList/HostPort", vhost);
                
                // load admin interface HostPort
                HostPort adminHostPort = loadHostPort(root, vhost, "/Root/VHost/AdminInterface/HostPort");
                // The setter is called even when no AdminInterface HostPort exists, so any earlier
                // admin port is then replaced with null.
                vhost.setAdminInterfaceHostPort(adminHostPort);
                
                // Adapters are loaded after the host ports. Their Name lookups need the vhost's
                // HTTP streamer definitions to be present already.
                loadHTTPStreamerAdapters(root, "/Root/VHost/HTTPStreamerAdapters/HTTPStreamerAdapter", vhost);
                
                vhost.getRTPContext();
                XPathExpression rtpDatagramConfigIncomingExpr = xpath.compile("/Root/VHost/RTP/DatagramConfiguration/Incoming");

                // Only the first matching Incoming node is used. Incoming and Outgoing fill two
                // separate config objects taken from the vhost.
                Node rtpDatagramConfigIncomingNode = (Node)rtpDatagramConfigIncomingExpr.evaluate(root, XPathConstants.NODE);
                if (rtpDatagramConfigIncomingNode != null)
                {
                    Element rtpDatagramConfigIncomingElem = (Element)rtpDatagramConfigIncomingNode;
                    loadDatagramConfig(rtpDatagramConfigIncomingElem, vhost.getRTPDatagramConfigIncoming());
                }

                XPathExpression rtpDatagramConfigOutgoingExpr = xpath.compile("/Root/VHost/RTP/DatagramConfiguration/Outgoing");
                Node rtpDatagramConfigOutgoingNode = (Node)rtpDatagramConfigOutgoingExpr.evaluate(root, XPathConstants.NODE);
                if (rtpDatagramConfigOutgoingNode != null)
                {
                    Element rtpDatagramConfigOutgoingElem = (Element)rtpDatagramConfigOutgoingNode;
                    loadDatagramConfig(rtpDatagramConfigOutgoingElem, vhost.getRTPDatagramConfigOutgoing());
                }
                
                // NetConnections ProcessorCount and IdleFrequency each keep the vhost's current
                // value when their element is absent.
                vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/NetConnections/ProcessorCount", root, vhost.getNetConnectionProcessorCount()));
                vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/NetConnections/IdleFrequency", root, vhost.getNetConnectionIdleFrequency()));

                Element configNetConnectionsSocketConfigurationNode = null;
                Node xNode = (Node)xpath.compile("/Root/VHost/NetConnections/SocketConfiguration").evaluate(root, XPathConstants.NODE);
                if (xNode != null)
                    configNetConnectionsSocketConfigurationNode = (Element)xNode;
                
                // This socket config applies to the vhost-wide NetConnections config rather than
                // to any single HostPort.
                if (configNetConnectionsSocketConfigurationNode != null)
                    loadHostPortConfig(configNetConnectionsSocketConfigurationNode, vhost, vhost.getNetConnectionHostPortConfig());
                
                // The cast requires the IVHost to be a VHost. It only runs when the element is
                // present, and a ClassCastException here would skip every setting that follows.
                String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpath, "/Root/VHost/Internal/ByteArrayOutputStream/BaseClass", root);
                if (byteArrayOutputStreamBaseClass != null)
                {
                    ((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
                }
                
                int configKeepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/HTTPTunnel/KeepAliveTimeout", root, vhost.getKeepAliveTimeout());
                vhost.setKeepAliveTimeout(configKeepAliveTimeout);
                
                // A single ThreadPool/PoolSize takes precedence over the separate transport and
                // handler pools and is split evenly with integer division. For example, 9 gives 4
                // handler and 4 transport threads, dropping the remainder, and 1 gives 0 and 0.
                // When it exists, TransportThreadPool and HandlerThreadPool are ignored.
                if (XMLUtils.getXMLPropertyExists(xpath, "/Root/VHost/ThreadPool/PoolSize", root))
                {
                    int configThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/ThreadPool/PoolSize", root, 0);
                    vhost.setCoreHandlerPoolSize(configThreadPoolSize / 2);
                    vhost.setCoreTransportPoolSize(configThreadPoolSize / 2);
                }
                else
                {
                    // Without the combined setting, each pool size is read separately and falls
                    // back to the vhost's current size.
                    int configTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/TransportThreadPool/PoolSize", root, vhost.getCoreTransportPoolSize());
                    vhost.setCoreTransportPoolSize(configTransportPoolSize);
                    int configHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/HandlerThreadPool/PoolSize", root, vhost.getCoreHandlerPoolSize());
                    vhost.setCoreHandlerPoolSize(configHandlerPoolSize);
                }
                // The file I/O pool size is read independently of the combined thread pool setting
                // above.
                int configFileIOPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/FileIO/PoolSize", root, vhost.getFileIOPoolSize());
                vhost.setFileIOPoolSize(configFileIOPoolSize);
                
                // The idle worker check frequency, worker count and minimum wait time are three
                // independent values, each falling back to its current value.
                int configIdleCheckFrequency = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/CheckFrequency", root, vhost.getIdleCheckFrequency());
                vhost.setIdleCheckFrequency(configIdleCheckFrequency);
                int configIdleWorkerCount = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/WorkerCount", root, vhost.getIdleWorkerCount());
                vhost.setIdleWorkerCount(configIdleWorkerCount);
                int configIdleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/MinimumWaitTime", root, vhost.getIdleMinimumWaitTime());
                vhost.setIdleMinimumWaitTime(configIdleMinimumWaitTime);

                // The client timeout and client idle frequency follow the same fallback pattern.
                int cfgClientTimeout = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Client/ClientTimeout", root, vhost.getClientTimeout());
                vhost.setClientTimeout(cfgClientTimeout);
                int cfgClientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Client/IdleFrequency", root, vhost.getClientIdleFrequency());
                vhost.setClientIdleFrequency(cfgClientIdleFrequency);
                

                // RTP IdleFrequency is read here, separately from the RTP datagram settings loaded
                // earlier.
                int configIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/RTP/IdleFrequency", root, vhost.getRTPIdleFrequency());
                vhost.setRTPIdleFrequency(configIdleFrequency);
                
                // The five Application settings below are each optional and keep the vhost's
                // current value when absent.
                int configApplicationTimeout = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/ApplicationTimeout", root, vhost.getApplicationTimeout());
                vhost.setApplicationTimeout(configApplicationTimeout);
                int configPingTimeout = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/PingTimeout", root, vhost.getPingTimeout());
                vhost.setPingTimeout(configPingTimeout);
                int configValidationFrequency = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/ValidationFrequency", root, vhost.getValidationFrequency());
                vhost.setValidationFrequency(configValidationFrequency);
                int configMaximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/MaximumPendingWriteBytes", root, vhost.getMaximumPendingWriteBytes());
                vhost.setMaximumPendingWriteBytes(configMaximumPendingWriteBytes);
                int configMaximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/MaximumSetBufferTime", root, vhost.getMaximumSetBufferTime());
                vhost.setMaximumSetBufferTime(configMaximumSetBufferTime);
                
                // The fallback is read through isStartStarupStreams, so an absent element leaves
                // that flag unchanged.
                boolean startStartupStreams = XMLUtils.getXMLPropertyBool(xpath, "/Root/VHost/StartStartupStreams", root, vhost.isStartStarupStreams());
                vhost.setStartStarupStreams(startStartupStreams);
                
                // The UDP transport manager is fetched once and its four processor counts are set
                // on it. Each count falls back to the manager's own current value.
                UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
                int configUnicastIncomingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/RTP/UnicastIncoming/ProcessorCount", root, udpTransportManager.getUnicastIncomingProcessorCount());
                udpTransportManager.setUnicastIncomingProcessorCount(configUnicastIncomingProcessorCount);
                
                int configUnicastOutgoingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/RTP/UnicastOutgoing/ProcessorCount", root, udpTransportManager.getUnicastOutgoingProcessorCount());
                udpTransportManager.setUnicastOutgoingProcessorCount(configUnicastOutgoingProcessorCount);
                
                int configMulticastIncomingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/RTP/MulticastIncoming/ProcessorCount", root, udpTransportManager.getMulticastIncomingProcessorCount());
                udpTransportManager.setMulticastIncomingProcessorCount(configMulticastIncomingProcessorCount);
                
                int configMulticastOutgoingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/RTP/MulticastOutgoing/ProcessorCount", root, udpTransportManager.getMulticastOutgoingProcessorCount());
                udpTransportManager.setMulticastOutgoingProcessorCount(configMulticastOutgoingProcessorCount);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error("loadConfigFile: error parsing vhost config file: (" + vHostConfig + ") error: "+e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Fills the caller's map from the MP3Tag entries in the file at appTagsConfig. Each entry is
	 * keyed by its ID, and its value is a new map holding "name" and "id". Entries without both
	 * Name and ID are skipped. Keys already in the map are never overwritten, so the first mapping
	 * for an ID wins, whether it came from an earlier call or from earlier in the same file. For
	 * example, two entries with the same ID but different names keep only the first name.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String appTagsConfig)
	{
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug("Loading MP3Tags.xml: " + appTagsConfig);
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(appTagsConfig);
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            
            String mp3TagXPath = "/Root/MP3Tags/MP3Tag";
            if (doc != null)
            {
                Element mp3TagsElem = doc.getDocumentElement();

                XPathExpression mp3TagExpr = xpath.compile(mp3TagXPath);
                NodeList mp3TagList = (NodeList)mp3TagExpr.evaluate(mp3TagsElem, XPathConstants.NODESET);
                // When the XPath evaluation yields no list object, an error naming the expected
                // path is logged instead of adding entries.
                if (mp3TagList != null)
                {
                    for(int i=0;i<mp3TagList.getLength();i++)
                    {
                        Element mp3TagElem = (Element)mp3TagList.item(i);
                        Node nameElem = XMLUtils.getNodeByTagName(mp3TagElem, "Name");
                        Node idElem = XMLUtils.getNodeByTagName(mp3TagElem, "ID");
                        if (nameElem != null && idElem != null)
                        {
                            String name = XMLUtils.getNodeValue(nameElem);
                            String ID = XMLUtils.getNodeValue(idElem);
                            Map mp3Tag = new HashMap();
                            mp3Tag.put("name", name);
                            mp3Tag.put("id", ID);
                            // The map passed in is shared and filled in place, so repeated calls
                            // with different files add to it without clearing it first.
                            if (!mp3TagMap.containsKey(ID))
                            {
                                WMSLoggerFactory.getLogger(VHostUtils.class).debug("MP3map " + name + "=" + ID);
                                mp3TagMap.put(ID, mp3Tag);
                            }
                        }
                    }
                }
                else
                    WMSLoggerFactory.getLogger(StreamUtils.class).error("error parsing stream config file: (" + appTagsConfig + ") error: XPath "+mp3TagXPath+" missing");
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(StreamUtils.class).error("error parsing stream config file: (" + appTagsConfig + ") error: " + e.toString());
            e.printStackTrace();
        }
	}
}
