package ru.branora.transport.validate.wholesale;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.validate.DocType;
import ru.branora.transport.validate.SchemasService;

/**
 * Валидация оптовых документов XSD-схемой их типа.
 * Тип документа в конверте: Documents / Document / &lt;тип&gt; (пространство имен WB_DOC_SINGLE_01).
 */
@Slf4j
@Component
public class WholesaleValidator {

    private static final String ENVELOPE_NS = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01";

    private final SchemasService schemasService;

    public WholesaleValidator(SchemasService schemasService) {
        this.schemasService = schemasService;
    }

    /**
     * Валидация запроса проверки фильтром (QueryFilter)
     */
    public void validate(Document document) throws IOException, SAXException {
        validate(new DOMSource(document), DocType.I.getType());
    }

    /**
     * Валидация схемой типа, указанного в самом документе
     */
    public void validate(File file) throws IOException, SAXException, ParserConfigurationException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            validate(file, readType(ByteEncoder.newDocumentBuilder().parse(in)));
        }
    }

    /**
     * Валидация схемой типа docType
     */
    public void validate(File file, String docType) throws IOException, SAXException {
        validate(new StreamSource(file), docType);
    }

    /**
     * Определение фактического типа документа, поступившего под общим типом docType, с валидацией его схемой
     *
     * @return фактический тип документа
     */
    public String detectDocType(byte[] content, String docType) throws IOException, SAXException, ParserConfigurationException {
        String type = readType(ByteEncoder.newDocumentBuilder().parse(new ByteArrayInputStream(content)));
        if (!DocType.f.getType().equalsIgnoreCase(docType) && !StringUtils.startsWithIgnoreCase(type, docType)) {
            throw new IllegalArgumentException("Документ " + type + " не относится к типу " + docType);
        }
        validate(new StreamSource(new ByteArrayInputStream(content)), type);
        log.debug("Определен тип документа {}: {}", docType, type);
        return type;
    }

    private static String readType(Document document) {
        Element root = document.getDocumentElement();
        if (ENVELOPE_NS.equals(root.getNamespaceURI()) && "Documents".equals(root.getLocalName())) {
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && "Document".equals(node.getLocalName())) {
                    for (Node type = node.getFirstChild(); type != null; type = type.getNextSibling()) {
                        if (type instanceof Element) {
                            return type.getLocalName();
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("Не удалось определить тип документа: ожидается Documents/Document/<тип> в "
                + ENVELOPE_NS);
    }

    private void validate(Source source, String type) throws IOException, SAXException {
        Schema schema = schemasService.getValidationSchema(type);
        if (schema == null) {
            throw new IllegalArgumentException("Отсутствует XSD-схема для типа документа: " + type);
        }
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            validator.validate(source);
        } catch (SAXParseException e) {
            throw new IllegalArgumentException(String.format("Документ не соответствует схеме %s (строка %d, столбец %d): %s",
                    type, e.getLineNumber(), e.getColumnNumber(), e.getMessage()), e);
        }
    }
}
