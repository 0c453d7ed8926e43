/*
 * Manages organizations by forwarding every call to the same remote services backend as the NSI
 * controller: it looks up an address, lists organizations and adds legal entities, entrepreneurs
 * and foreign organizations. Each handler builds an "orgs/..." URL from the base address and
 * proxies the call through the shared RestTemplate. The user INN comes from CryptographerWrapper.
 * It is applied to the organization list query and to entrepreneur creation, so those two calls
 * are scoped to the current user rather than to client input. The add handlers validate the body
 * and return status 201 with no content.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.AddressRequest;
import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.AddressResponse;
import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.EntityAddRequest;
import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.EntrepreneurAddRequest;
import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.ForeignerAddRequest;
import ru.branora.transport.backbone.http.domain.v2.sevrices.orgs.Org;
import ru.branora.transport.crypto.CryptographerWrapper;

@RestController
@RequestMapping("/api/services/orgs")
@Api(description = "Сервис добавления организации")
@ApiResponses({@ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 400, message = "Bad request")
})
public class ApiServicesOrgsController {
    private static final Logger log = LoggerFactory.getLogger(ApiServicesOrgsController.class);

    // Reads the same api.services.url property as the NSI controller, so both controllers target
    // one backend.
    @Value("${api.services.url}")
    String servicesOrgsUrl;

    // Supplies the current user's INN; getOrgs and addEntrepreneur read it on every call instead
    // of caching it.
    final CryptographerWrapper cryptographerWrapper;

    final RestTemplate servicesRestTemplate;

    // Takes no @RequestBody, so Spring binds the query parameters into AddressRequest and
    // validates them. The fias value is lower-cased for both the log and the forwarded parameter,
    // for example "AB-12" is sent as fias=ab-12.
    @ApiOperation(value = "Запрос адреса организации",
            response = AddressResponse.class
    )
    @GetMapping(value = "address", produces = APPLICATION_JSON_VALUE)
    private AddressResponse getAddress(@Valid AddressRequest addressRequest) {
        log.debug("Запрос адреса организации, fias: {}", addressRequest.getFias().toLowerCase());

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesOrgsUrl)
                .pathSegment("orgs", "address")
                .queryParam("fias", addressRequest.getFias().toLowerCase());

        return servicesRestTemplate.getForObject(builder.toUriString(), AddressResponse.class);
    }

    // Lists organizations for the current user only; the inn parameter is taken from the
    // CryptographerWrapper, never from the request.
    @ApiOperation(value = "Запрос на получение списка организаций",
            response = Org[].class
    )
    @GetMapping(produces = APPLICATION_JSON_VALUE)
    private Org[] getOrgs() {
        log.debug("Запрос на получение списка организаций");

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesOrgsUrl)
                .pathSegment("orgs")
                .queryParam("inn", cryptographerWrapper.getUserInn());

        return servicesRestTemplate.getForObject(builder.toUriString(), Org[].class);
    }

    // Forwards the validated body unchanged to orgs/entity. Void.class makes RestTemplate discard
    // any response body, so the handler returns null and the client receives an empty 201. A
    // remote error status is raised by RestTemplate as an exception instead.
    @ApiOperation("Запрос на добавление юридического лица")
    @PostMapping("entity")
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses(@ApiResponse(code = 201, message = "Created"))
    private Void addEntity(@Valid @RequestBody EntityAddRequest entityAddRequest) {

        log.debug("Запрос на добавление юридического лица: {}", entityAddRequest);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesOrgsUrl)
                .pathSegment("orgs", "entity");

        return servicesRestTemplate.postForObject(builder.toUriString(), entityAddRequest, Void.class);
    }

    @ApiOperation("Запрос на добавление индивидуального предпринимателя")
    @PostMapping("entrepreneur")
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses(@ApiResponse(code = 201, message = "Created"))
    private Void addEntrepreneur(@Valid @RequestBody EntrepreneurAddRequest entrepreneurAddRequest) {

        // Overwrites any client-supplied userInn with the current user's INN before logging, so
        // both the log line and the forwarded request carry the server-side value.
        entrepreneurAddRequest.setUserInn(cryptographerWrapper.getUserInn());

        log.debug("Запрос на добавление индивидуального предпринимателя: {}", entrepreneurAddRequest);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesOrgsUrl)
                .pathSegment("orgs", "entrepreneur");

        return servicesRestTemplate.postForObject(builder.toUriString(), entrepreneurAddRequest, Void.class);
    }

    // Behaves like addEntity but posts to orgs/foreigner. No user INN is attached, and the body is
    // forwarded as validated.
    @ApiOperation("Запрос на добавление иностранной организации")
    @PostMapping("foreigner")
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses(@ApiResponse(code = 201, message = "Created"))
    private Void addForeigner(@Valid @RequestBody ForeignerAddRequest foreignerAddRequest) {

        log.debug("Запрос на добавление иностранной организации: {}", foreignerAddRequest);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesOrgsUrl)
                .pathSegment("orgs", "foreigner");

        return servicesRestTemplate.postForObject(builder.toUriString(), foreignerAddRequest, Void.class);
    }

    // Both dependencies are constructor-injected and final, so each one is set exactly once when
    // Spring creates the controller.
    public ApiServicesOrgsController(CryptographerWrapper cryptographerWrapper, RestTemplate servicesRestTemplate) {
        this.cryptographerWrapper = cryptographerWrapper;
        this.servicesRestTemplate = servicesRestTemplate;
    }
}
