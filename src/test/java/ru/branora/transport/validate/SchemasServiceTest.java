package ru.branora.transport.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemasServiceTest {

    @TempDir
    Path home;

    @Test
    void installsShippedSchemasAndReloadsFromHighestJar() throws Exception {
        SchemasService service = new SchemasService();
        service.appHome = home.toString();
        service.reloadSchemas();

        assertTrue(new File(home.toFile(), "lib/xsd-1.0.0.jar").isFile());
        assertTrue(service.getAllSchemaNames().containsAll(Arrays.asList("Cheque", "QueryFilter", "WayBill_v4")));
        assertEquals("Запрос проверки марок фильтром (QueryFilter)", service.getSchemaDescription("queryfilter"));
        assertNotNull(service.getValidationSchema("WAYBILL_V4"));
        assertNull(service.getSchema("NoSuchType"));

        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:annotation><xs:documentation>Новая"
                + "</xs:documentation></xs:annotation><xs:element name=\"New\"/></xs:schema>";
        for (String version : new String[]{"1.2.0", "1.10.0"}) {
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(home.resolve("lib/xsd-" + version + ".jar")))) {
                out.putNextEntry(new JarEntry("New" + version + ".xsd"));
                out.write(xsd.getBytes(StandardCharsets.UTF_8));
            }
        }
        service.reloadSchemas();

        assertEquals(Collections.singletonList("New1.10.0"), new ArrayList<>(service.getAllSchemaNames()));
        assertEquals("Новая", service.getSchemaDescription("New1.10.0"));
    }
}
