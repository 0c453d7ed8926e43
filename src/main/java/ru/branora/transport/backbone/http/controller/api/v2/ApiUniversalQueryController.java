/*
 * Relays client requests to the services backend configured by api.services.url and returns the
 * backend's reply body as a string. Each handler builds a target URI, adds fsrarid and inn headers
 * taken from CertificateInfo, and sends the call through the injected RestTemplate. In the two
 * root handlers the caller can pick the target with a url entry, and servicesUrl limits that
 * choice to addresses under the configured base. The proxy handlers instead map the path after
 * proxy/ onto the base plus /universal.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.info.CertificateInfo;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping("/api/query")
@Api(description = "Служебные запросы")
@ApiIgnore
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error")
})
@Slf4j
public class ApiUniversalQueryController {

    // Key looked up in the incoming body or query map to choose the target address; when it is
    // absent, defaultUrl plus /universal is used.
    public static final String URL = "url";

    private final RestTemplate servicesRestTemplate;

    private final CertificateInfo certificateInfo;

    // Base address of the services backend: the default target root, the prefix every
    // caller-supplied url must fall under in servicesUrl, and the root of both proxy targets.
    @Value("${api.services.url}")
    String defaultUrl;

    @ApiOperation("Универсальный POST запрос")
    @PostMapping
    private String postUniversal(@RequestBody Map<String, String> json) {

        log.debug("Получен универсальный POST запрос: [{}]", json);
        // The whole map, including the url entry, is forwarded as the POST body; only the url
        // value is used to pick the target.
        UriComponentsBuilder builder = servicesUrl(json.getOrDefault(URL, defaultUrl + "/universal"));
        final HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", certificateInfo.getFsrarId());
        headers.add("inn", certificateInfo.getOrgInfo().getInn() );
        HttpEntity<Map<String, String>> entity = new HttpEntity(json, headers);
        final String response = servicesRestTemplate.postForObject(builder.toUriString(), entity, String.class);
        log.debug("Получен ответ на универсальный POST запрос: [{}]", response);
        return response;
    }

    @ApiOperation("Универсальный GET запрос")
    @GetMapping
    private String getUniversal(@RequestParam Map<String, String> params) {

        log.debug("Получен универсальный GET запрос: [{}]", params);
        UriComponentsBuilder builder = servicesUrl(params.getOrDefault(URL, defaultUrl + "/universal"));
        // Every parameter, including url when given, is appended back as a query parameter, so the
        // backend receives the same pairs the client sent.
        params.forEach(builder::queryParam);
        final HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", certificateInfo.getFsrarId());
        headers.add("inn", certificateInfo.getOrgInfo().getInn() );
        // A GET carries no body, so the entity only holds the identification headers that exchange
        // sends along.
        HttpEntity<Map<String, String>> entity = new HttpEntity(headers);
        final ResponseEntity<String> response = servicesRestTemplate.exchange(builder.toUriString(),
                HttpMethod.GET, entity, String.class);
        final String body = response.getBody();
        log.debug("Получен ответ на универсальный GET запрос: [{}]", body);
        return body;
    }

    @ApiOperation("Универсальный proxy POST запрос")
    @PostMapping(value = "proxy/**")
    private String postProxy(@RequestBody String json, HttpServletRequest request) {

        // getRequestURL excludes the query string, so path is only what follows the first proxy/
        // in the URL; e.g. /api/query/proxy/a/b gives a/b and the target becomes
        // defaultUrl/universal/a/b.
        final String path = StringUtils.substringAfter(request.getRequestURL().toString(), "proxy/");
        log.debug("Получен универсальный proxy POST path: [{}], payload: [{}]", path, json);
        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(defaultUrl).pathSegment("universal");
        // Each slash-separated piece is added as its own path segment, so the builder encodes
        // every piece separately.
        Arrays.stream(path.split("/")).forEach(builder::pathSegment);
        final HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", certificateInfo.getFsrarId());
        headers.add("inn", certificateInfo.getOrgInfo().getInn() );
        // The raw body string is passed through unchanged, whereas postUniversal sends a parsed
        // map that RestTemplate serialises again.
        final HttpEntity<String> entity = new HttpEntity(json, headers);
        String response = servicesRestTemplate.postForObject(builder.toUriString(), entity, String.class);
        log.debug("Получен ответ на универсальный proxy POST запрос: [{}]", response);
        return response;
    }

    @ApiOperation("Универсальный proxy GET запрос")
    @GetMapping(value = "proxy/**")
    private String getProxy(@RequestParam Map<String, String> params, HttpServletRequest request) {

        final String path = StringUtils.substringAfter(request.getRequestURL().toString(), "proxy/");
        log.debug("Получен универсальный proxy GET path: [{}], params: [{}]", path, params);
        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(defaultUrl).pathSegment("universal");
        Arrays.stream(path.split("/")).forEach(builder::pathSegment);
        params.forEach(builder::queryParam);
        final HttpHeaders headers = new HttpHeaders();
        headers.add("fsrarid", certificateInfo.getFsrarId());
        headers.add("inn", certificateInfo.getOrgInfo().getInn() );
        HttpEntity<Map<String, String>> entity = new HttpEntity(headers);
        final ResponseEntity<String> response = servicesRestTemplate.exchange(builder.toUriString(),
                HttpMethod.GET, entity, String.class);
        final String body = response.getBody();
        log.debug("Получен ответ на универсальный proxy GET запрос: [{}]", body);
        return body;
    }

    /**
     * Адрес запроса: только адреса сервисов (api.services.url)
     */
    private UriComponentsBuilder servicesUrl(String url) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        // normalize collapses . and .. segments before the check, so a url such as base/../other
        // resolves outside the base and is rejected.
        URI target = builder.build().toUri().normalize();
        if (URI.create(defaultUrl + "/").relativize(target) == target) {
            throw new IllegalArgumentException("Адрес не относится к сервисам: " + url);
        }
        return builder;
    }

    public ApiUniversalQueryController(RestTemplate servicesRestTemplate, CertificateInfo certificateInfo) {
        this.servicesRestTemplate = servicesRestTemplate;
        this.certificateInfo = certificateInfo;
    }
}
