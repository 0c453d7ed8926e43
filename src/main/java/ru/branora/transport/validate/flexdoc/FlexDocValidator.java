package ru.branora.transport.validate.flexdoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import ru.branora.transport.validate.SchemasService;

/**
 * Валидация документов FlexDoc схемой, указанной в настройке documents.doctypes.flex:
 * имя схемы из xsd-&lt;версия&gt;.jar или путь к файлу схемы.
 */
@Component
public class FlexDocValidator {

    private final SchemasService schemasService;

    public FlexDocValidator(SchemasService schemasService) {
        this.schemasService = schemasService;
    }

    public void validate(byte[] body, String xsd) throws IOException, SAXException {
        validate(new StreamSource(new ByteArrayInputStream(body)), xsd);
    }

    public void validate(File file, String xsd) throws IOException, SAXException {
        validate(new StreamSource(file), xsd);
    }

    private void validate(Source source, String xsd) throws IOException, SAXException {
        Schema schema = schemasService.getValidationSchema(xsd);
        if (schema == null) {
            File file = new File(xsd);
            if (!file.isFile()) {
                throw new IllegalArgumentException("XSD-схема не найдена: " + xsd);
            }
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(file);
        }
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        try {
            validator.validate(source);
        } catch (SAXParseException e) {
            throw new IllegalArgumentException(String.format("Документ не соответствует схеме %s (строка %d, столбец %d): %s",
                    xsd, e.getLineNumber(), e.getColumnNumber(), e.getMessage()), e);
        }
    }
}
