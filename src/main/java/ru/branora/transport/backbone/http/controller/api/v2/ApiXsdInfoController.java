/*
 * Exposes the XSD schemas held by SchemasService as JSON and XML over HTTP. The list endpoint asks
 * the service for every schema name, pairs each name with its description and returns the list
 * sorted. The two by-name endpoints fetch the schema text. They treat a null result as 404 and
 * differ only in the Content-Disposition header, which makes a browser save the schema as a file.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.xsd.info.XsdInfo;
import ru.branora.transport.validate.SchemasService;

/**
 * Получение XSD схем
 */
@RestController
@RequestMapping("/api/schema")
@Api(description = "Получение XSD схем")
@ApiResponses(value = {
        @ApiResponse(code = 500, message = "Processing error")
})
public class ApiXsdInfoController {

    private static final Logger log = LoggerFactory.getLogger(ApiXsdInfoController.class);

    @Autowired
    private SchemasService schemasService;

    @ApiOperation(value = "Запрос на получение списка схем с описанием", response = XsdInfo.class, responseContainer = "List")
    @GetMapping(value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> listXsd() {
        log.debug("Запрос на получение списка xsd-схем");
        List<XsdInfo> xsdList = new ArrayList<>();
        for (String name : schemasService.getAllSchemaNames()) {
            XsdInfo x = new XsdInfo();
            x.setName(name);
            x.setDescription(schemasService.getSchemaDescription(name));
            xsdList.add(x);
        }
        Collections.sort(xsdList);
        return ResponseEntity.ok(xsdList);
    }

    @ApiOperation("Запрос на получение схемы")
    @GetMapping(value = "/{name}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<Object> getXsd(@PathVariable String name) {
        log.debug("Запрос на получение xsd-схемы - [{}]", name);
        String xsd = schemasService.getSchema(name);
        if (xsd == null)
            return ResponseEntity.notFound().build();
        return ResponseEntity.ok(xsd);
    }

    @ApiOperation("Запрос на получение файла схемы")
    @GetMapping(value = "/download/{name}", produces = MediaType.TEXT_XML_VALUE)
    private ResponseEntity<Object> downloadXsd(@PathVariable String name) {
        log.debug("Запрос на загрузку файла xsd-схемы - [{}]", name);
        String xsd = schemasService.getSchema(name);
        if (xsd == null)
            return ResponseEntity.notFound().build();
        return ResponseEntity
                .ok()
                .header("Content-Disposition", "attachment; filename = " + name + ".xsd")
                .body(xsd);
    }
}
