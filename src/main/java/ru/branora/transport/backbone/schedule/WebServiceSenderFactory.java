/*
 * Spring component that configures the injected WebServiceSender once, after injection, and then
 * hands it out through getWebServiceSender. The @PostConstruct step applies chunk size and maximum
 * file size from properties and switches optional headers on from flags. It also creates the
 * working directory under app.home and passes it to the sender. Every call to the getter returns
 * that same field, already configured, and nothing here changes it later.
 */
package ru.branora.transport.backbone.schedule;

import java.io.File;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.ws.sender.service.WebServiceSender;

@Component
public class WebServiceSenderFactory {

    private static final Logger log = LoggerFactory.getLogger(WebServiceSenderFactory.class);
    private static final String DEFAULT_XML_DIR_NAME = "xml";
    /**
     * Not final. In this class it is only used as the last path segment of the sender's XML
     * directory.
     */
    private static String wsDirName = "ws";
    @Autowired
    KeyMaster keyMaster;
    @Autowired
    ConnectionValidator connectionValidator;
    @Autowired
    WebServiceSender webServiceSender;
    @Value("${app.home}")
    String appHome;
    @Value("${processing.ws.chunkSize:16381}")
    int chunkSize;
    @Value("${http.subject.enable:false}")
    boolean enableHeader;
    @Value("${http.transport.version.enable:true}")
    boolean enableTransportVersionHeader;
    @Value("${processing.ws.document.create.timestamp.enable:true}")
    boolean enableTimestampHeader;
    /**
     * The default of 2147483648 bytes is 2^31, one more than Integer.MAX_VALUE, so the field must
     * be a long.
     */
    @Value("${processing.ws.maxFileSize:2147483648}") // 2gb
            long maxFileSize;

    @PostConstruct
    private void configureSender() {
        webServiceSender.setChunkSize(chunkSize);
        // keyMaster is consulted only when this flag is on; otherwise no subject header is set.
        if (enableHeader) {
            String subject = keyMaster.getSubject();
            webServiceSender.setSubjectHeader(subject);
        }
        // Enabling the header and setting its value happen together, with the version read from
        // build info once at startup.
        if (enableTransportVersionHeader) {
            String version = BuildInfo.getVersion();
            webServiceSender.setTransportVersionHeaderEnabled(true);
            webServiceSender.setTransportVersion(version);
        }
        if (enableTimestampHeader) {
            webServiceSender.setTimestampHeaderEnabled(true);
        }
        webServiceSender.setMaxFileSize(maxFileSize);
        // With app.home set to /opt/app the directory becomes /opt/app/xml/ws. mkdirs also creates
        // missing parents, and an already existing directory leaves it unchanged.
        File xmlFileDir = new File(appHome, DEFAULT_XML_DIR_NAME);
        File wsXMLFileDir = new File(xmlFileDir, wsDirName);
        wsXMLFileDir.mkdirs();
        webServiceSender.setXmlFileDir(wsXMLFileDir);
    }

    public final WebServiceSender getWebServiceSender() {
        return webServiceSender;
    }
}
