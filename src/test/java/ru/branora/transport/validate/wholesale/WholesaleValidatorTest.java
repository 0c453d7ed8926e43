package ru.branora.transport.validate.wholesale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.validate.SchemasService;

class WholesaleValidatorTest {

    static String doc(String type, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:wb=\"http://fsrar.ru/WEGAIS/TTNSingle_v4\" xmlns:qf=\"http://fsrar.ru/WEGAIS/QueryFilter\">\n"
                + "<ns:Owner><ns:FSRAR_ID>030000000001</ns:FSRAR_ID></ns:Owner>\n"
                + "<ns:Document><ns:" + type + ">" + body + "</ns:" + type + "></ns:Document>\n</ns:Documents>\n";
    }

    @TempDir
    Path home;

    SchemasService schemas;
    WholesaleValidator validator;

    @BeforeEach
    void setUp() throws Exception {
        schemas = new SchemasService();
        ReflectionTestUtils.setField(schemas, "appHome", home.toString());
        schemas.reloadSchemas();
        validator = new WholesaleValidator(schemas);
    }

    File file(String content) throws Exception {
        File file = Files.createTempFile(home, "doc", ".xml").toFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void schemaChosenByGivenTypeOrByContent() throws Exception {
        File waybill = file(doc("WayBill_v4", "<wb:Identity>1</wb:Identity>"));
        validator.validate(waybill, "WayBill_v4");
        validator.validate(waybill);

        IllegalArgumentException wrongType = assertThrows(IllegalArgumentException.class, () -> validator.validate(waybill, "ActWriteOff_v3"));
        assertTrue(wrongType.getMessage().contains("строка 4"), wrongType.getMessage());
        assertThrows(IllegalArgumentException.class, () -> validator.validate(waybill, "NoSuchType"));
        // отмена проведения обязана указывать RegID отменяемого документа
        assertThrows(IllegalArgumentException.class, () -> validator.validate(file(doc("RequestRepealWB", "")), "RequestRepealWB"));
        validator.validate(file(doc("RequestRepealWB", "<RegID>TTN-1</RegID>")), "RequestRepealWB");
    }

    @Test
    void detectsConcreteTypeForGenericTypes() throws Exception {
        byte[] writeOff = doc("ActWriteOff_v3", "<wb:Identity>1</wb:Identity>").getBytes(StandardCharsets.UTF_8);
        assertEquals("ActWriteOff_v3", validator.detectDocType(writeOff, "Document"));
        assertEquals("ActWriteOff_v3", validator.detectDocType(writeOff, "ActWriteOff"));
        assertThrows(IllegalArgumentException.class, () -> validator.detectDocType(writeOff, "WayBill"));
        byte[] invalid = doc("ActWriteOff_v3", "<Identity/>").getBytes(StandardCharsets.UTF_8);
        assertThrows(IllegalArgumentException.class, () -> validator.detectDocType(invalid, "Document"));
    }

    @Test
    void queryFilterAndChequeSchemas() throws Exception {
        validator.validate(ByteEncoder.newDocumentBuilder().parse(new ByteArrayInputStream(
                doc("QueryFilter", "<qf:bc>1</qf:bc><qf:bc>2</qf:bc>").getBytes(StandardCharsets.UTF_8))));
        assertThrows(IllegalArgumentException.class, () -> validator.validate(ByteEncoder.newDocumentBuilder().parse(
                new ByteArrayInputStream(doc("QueryFilter", "").getBytes(StandardCharsets.UTF_8)))));

        String cheque = "<Cheque kassa=\"1\" datetime=\"0101241200\"><Bottle barcode=\"bad\" price=\"100.00\"/></Cheque>";
        Exception e = assertThrows(Exception.class, () -> schemas.getValidationSchema("Cheque").newValidator()
                .validate(new StreamSource(new ByteArrayInputStream(cheque.getBytes(StandardCharsets.UTF_8)))));
        assertTrue(e.getMessage().contains("is not facet-valid with respect to pattern '\\d\\d[a-zA-Z0-9]{21}\\d[0-1]\\d[0-3]\\d{10}"
                + "[a-zA-Z0-9]{31}|[a-zA-Z0-9]{40}' for type 'BK'"), e.getMessage());
    }
}
