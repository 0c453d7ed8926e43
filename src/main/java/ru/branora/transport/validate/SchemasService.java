package ru.branora.transport.validate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.NodeList;

/**
 * XSD-схемы документов из xsd-&lt;версия&gt;.jar с наибольшей версией в &lt;app.home&gt;/lib.
 * Имя схемы - имя файла без .xsd (тип документа), поиск без учета регистра.
 */
@Slf4j
@Component
public class SchemasService {

    @Value("${app.home}")
    String appHome;

    private volatile Loaded loaded = new Loaded();

    @PostConstruct
    void init() {
        try {
            reloadSchemas();
        } catch (Exception e) {
            log.error("Ошибка загрузки xsd-схем", e);
        }
    }

    /**
     * Перечитывает схемы из jar с наибольшей версией; при ошибке прежние схемы остаются
     */
    public synchronized void reloadSchemas() throws Exception {
        File jar = ShippedJar.locate(appHome, "xsd");
        Loaded next = new Loaded();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        for (Map.Entry<String, byte[]> entry : ShippedJar.read(jar).entrySet()) {
            if (!entry.getKey().endsWith(".xsd")) {
                continue;
            }
            String name = StringUtils.substringBeforeLast(StringUtils.substringAfterLast("/" + entry.getKey(), "/"), ".xsd");
            String text = new String(entry.getValue(), StandardCharsets.UTF_8);
            next.texts.put(name, text);
            next.compiled.put(name, factory.newSchema(new StreamSource(new StringReader(text), name + ".xsd")));
            NodeList documentation = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(entry.getValue()))
                    .getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "documentation");
            next.descriptions.put(name, documentation.getLength() > 0 ? documentation.item(0).getTextContent().trim() : "");
        }
        loaded = next;
        log.info("Загружены xsd-схемы из {}: {}", jar.getAbsolutePath(), next.texts.keySet());
    }

    public Collection<String> getAllSchemaNames() {
        return new ArrayList<>(loaded.texts.keySet());
    }

    public String getSchemaDescription(String name) {
        return loaded.descriptions.get(name);
    }

    /**
     * @return текст схемы или null
     */
    public String getSchema(String name) {
        return loaded.texts.get(name);
    }

    /**
     * @return скомпилированная схема для валидации или null
     */
    public Schema getValidationSchema(String name) {
        return loaded.compiled.get(name);
    }

    private static class Loaded {
        final Map<String, String> texts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> descriptions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Schema> compiled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
}
