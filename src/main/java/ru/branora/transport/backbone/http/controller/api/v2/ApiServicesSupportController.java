/*
 * Proxies support-ticket requests from local HTTP clients to a remote support service whose base
 * address comes from the api.services.url property. Each handler appends the redmine path segments
 * to that base to build the target URL. It attaches an fsrarid header read from KeyMaster and
 * forwards the call through the shared servicesRestTemplate, returning the deserialized reply.
 * Issue creation also appends an INN custom field taken from CertificateInfo, and file upload
 * forwards the multipart file as a raw byte body.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.CreateIssueWrapper;
import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.CustomField;
import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.Issues;
import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.SingleIssue;
import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.SingleUpload;
import ru.branora.transport.backbone.http.domain.v2.sevrices.redmine.UpdateIssueWrapper;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.pki.key.KeyMaster;

/**
 * Проксирует запросы на сервис тех. поддержки
 */
@RestController
@RequestMapping("/api/services/redmine")
@Api(description = "Служба техподдержки")
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 400, message = "Bad request")
})
public class ApiServicesSupportController {

    private static final Logger log = LoggerFactory.getLogger(ApiServicesSupportController.class);

    // Injected client used for every outgoing call; its configuration governs all five handlers.
    final RestTemplate servicesRestTemplate;

    final KeyMaster keyMaster;

    final CertificateInfo certificateInfo;

    // Base URL of the support service, without the redmine segments;
    // UriComponentsBuilder.fromHttpUrl rejects values that are not valid http or https URLs, so
    // every handler fails on a malformed setting.
    @Value("${api.services.url}")
    String servicesUrl;

    // Accepted values of the status query parameter; Spring binds the parameter by constant name,
    // so any other value is rejected during binding, and name() forwards the accepted one
    // unchanged.
    enum IssueStatus {
        open, closed
    }

    @ApiOperation(value = "Запрос списка задач")
    @GetMapping(value = "issues", produces = MediaType.APPLICATION_JSON_VALUE)
    private Issues listIssues(@ApiParam("Смещение для пагинации")
                                   @RequestParam(required = false) String offset,
                           @ApiParam("Лимит для пагинации")
                                   @RequestParam(required = false) String limit,
                           @ApiParam(value = "Статус задач. Поддерживается: open, closed, * для всех")
                                   @RequestParam(required = false) IssueStatus status) {
        log.debug("Запрос списка задач, fsrarid: {}, offset: {}, limit: {}, status: {}", keyMaster.getFsrarId(), offset, limit, status);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("redmine", "issues");

        // Parameters the caller left out are omitted from the upstream URL, so the service sees no
        // value rather than an empty one.
        if (offset != null) builder.queryParam("offset", offset);
        if (limit != null) builder.queryParam("limit", limit);
        if (status != null) builder.queryParam("status", status.name());

        HttpHeaders headers = new HttpHeaders();
        // Every handler sends the identifier from KeyMaster in the fsrarid header, read afresh on
        // each request.
        headers.add("fsrarid", keyMaster.getFsrarId());

        // A GET carries no body, so the entity only carries the headers; getBody() returns null if
        // the service answers with an empty body.
        HttpEntity<String> entity = new HttpEntity<>(headers);

        return servicesRestTemplate.exchange(builder.toUriString(), HttpMethod.GET, entity,
                Issues.class).getBody();
    }

    @ApiOperation(value = "Запрос задачи по идентификатору")
    @GetMapping(path = "issues/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    private SingleIssue getIssue(@PathVariable String id) {
        log.debug("Запрос задачи id: {}", id);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("redmine", "issues", id);

        HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", keyMaster.getFsrarId());

        HttpEntity<String> entity = new HttpEntity<>(headers);
        return servicesRestTemplate.exchange(builder.toUriString(), HttpMethod.GET, entity,
                SingleIssue.class).getBody();
    }

    @ApiOperation(value = "Запрос на создание задачи")
    @PostMapping(value = "issues", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses({
            @ApiResponse(code = 201, message = "Created")
    })
    private SingleIssue createIssue(@RequestBody CreateIssueWrapper createIssue) {
        log.debug("Запрос на создание задачи: {}", createIssue);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("redmine", "issues");

        // The INN is appended to the custom fields the caller sent rather than replacing any. This
        // mutates the incoming request object, and it needs getIssue() and getCustom_fields() to
        // return non-null values, or a NullPointerException aborts the request before anything is
        // sent.
        final String inn = certificateInfo.getOrgInfo().getInn();
        final CustomField innField = new CustomField();
        innField.setId("19");
        innField.setName("ИНН");
        innField.setValue(inn);
        createIssue.getIssue().getCustom_fields().add(innField);

        HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", keyMaster.getFsrarId());

        HttpEntity<CreateIssueWrapper> entity = new HttpEntity<>(createIssue, headers);
        // postForObject deserializes the created issue; the 201 declared above is the status this
        // endpoint gives its own caller, whatever status the upstream returned.
        return servicesRestTemplate.postForObject(builder.toUriString(), entity, SingleIssue.class);
    }

    @ApiOperation(value = "Запрос на обновление задачи")
    @PutMapping(value = "issues/{id}")
    private void updateIssue(@PathVariable String id, @RequestBody UpdateIssueWrapper updateIssue) {
        log.debug("Запрос на на обновление задачи id: {}, updateIssue: {}", id, updateIssue);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("redmine", "issues", id);

        HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", keyMaster.getFsrarId());

        HttpEntity<UpdateIssueWrapper> entity = new HttpEntity<>(updateIssue, headers);
        // put discards any upstream response body, so the handler returns nothing and the local
        // reply has no body.
        servicesRestTemplate.put(builder.toUriString(), entity);
    }

    @ApiOperation(value = "Загрузка файла на сервер техподдержки")
    @PostMapping(value = "uploads", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses({
            @ApiResponse(code = 201, message = "Created")
    })
    private SingleUpload uploadFile(MultipartFile file) throws IOException {
        log.debug("Загрузка файла на сервер техподдержки filename: {}, fileSize: {}", file.getOriginalFilename(),
                file.getSize());

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("redmine", "uploads")
                .queryParam("filename", file.getOriginalFilename());

        HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", keyMaster.getFsrarId());
        // Declaring octet-stream makes the upstream body the file bytes as-is rather than a
        // multipart form.
        headers.add("Content-Type", "application/octet-stream");

        // getBytes reads the whole upload into memory, so each request holds the full file size on
        // the heap.
        HttpEntity<byte[]> entity = new HttpEntity<>(file.getBytes(), headers);
        return servicesRestTemplate.postForObject(builder.toUriString(), entity, SingleUpload.class);
    }

    // Dependencies arrive through the constructor, while servicesUrl is filled afterwards by field
    // injection from @Value.
    public ApiServicesSupportController(RestTemplate servicesRestTemplate, KeyMaster keyMaster,
                                     CertificateInfo certificateInfo) {
        this.servicesRestTemplate = servicesRestTemplate;
        this.keyMaster = keyMaster;
        this.certificateInfo = certificateInfo;
    }
}
