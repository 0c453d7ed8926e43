/*
 * Exposes read-only NSI reference lookups (organizations, productions and classifiers) and serves
 * each one by forwarding it to a remote services backend. Every handler follows the same path: it
 * logs the request, builds a URL from the configured base address plus an "nsi/..." path, calls
 * the injected RestTemplate and returns the deserialized array unchanged. The results are cached
 * through the "nsiCacheManager" cache manager, with one named cache per lookup. A repeated request
 * with equal arguments can therefore be answered without a remote call. The handlers share no
 * mutable state beyond the base URL and the RestTemplate.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import static java.util.Arrays.asList;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.GetNsiOrganizationsByFilter;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.GetNsiProductionsByFilter;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.NsiClassifier;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.NsiOrganization;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.NsiOrganizationsQuery;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.NsiProduction;
import ru.branora.transport.backbone.http.domain.v2.sevrices.nsi.NsiProductionsQuery;

@RestController
@RequestMapping("/api/services/nsi")
@Api(description = "Cправочники НСИ")
@ApiResponses({@ApiResponse(code = 500, message = "Processing error"),
        @ApiResponse(code = 404, message = "Not found"),
        @ApiResponse(code = 400, message = "Bad request")
})
public class ApiServicesNsiController {
    private static final Logger log = LoggerFactory.getLogger(ApiServicesNsiController.class);

    // Base address of the remote services backend. Each handler passes it to
    // UriComponentsBuilder.fromHttpUrl, so it must be an absolute http or https URL, or every call
    // fails with IllegalArgumentException.
    @Value("${api.services.url}")
    String servicesUrl;

    // Injected through the constructor and shared by all handlers; any timeouts, message
    // converters and error handling come from how this bean is configured.
    final RestTemplate servicesRestTemplate;

    // GET lookup by a list of fsrarids. The result is cached in "nsiOrganizationsByCode" with the
    // argument array as the key, so a second call with the same identifiers is served from the
    // cache. Errors raised by RestTemplate for failed remote calls propagate to the caller and are
    // not cached.
    @ApiOperation("Запрос на получение справочников организаций по идентификаторам")
    @GetMapping(path = "organizations", produces = APPLICATION_JSON_VALUE)
    @Cacheable(cacheNames = "nsiOrganizationsByCode", cacheManager = "nsiCacheManager")
    public NsiOrganization[] getNsiOrganizationsByCode(@RequestParam String[] fsrarids) {

        log.debug("Запрос на получение справочников организаций по идентификаторам fsrarids: {}",
                asList(fsrarids));

        // Passing the array as varargs repeats the parameter: fsrarids ["A","B"] becomes
        // base/nsi/organizations?fsrarids=A&fsrarids=B.
        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("nsi", "organizations")
                .queryParam("fsrarids", fsrarids);

        return servicesRestTemplate.getForObject(builder.toUriString(), NsiOrganization[].class);
    }

    // POST filter lookup. The request body is wrapped in NsiOrganizationsQuery and then
    // GetNsiOrganizationsByFilter, and that wrapper is posted to the backend. The body itself is
    // the cache key, so cache hits depend on how NsiOrganization defines equality.
    @ApiOperation("Запрос на получение справочников организаций по фильтру")
    @PostMapping(value = "organizations", produces = APPLICATION_JSON_VALUE)
    @Cacheable(cacheNames = "nsiOrganizationsByFilter", cacheManager = "nsiCacheManager")
    public NsiOrganization[] getNsiOrganizationsByFilter(@RequestBody NsiOrganization nsiOrganization) {

        log.debug("Запрос на получение справочников организаций по фильтру: {}", nsiOrganization);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("nsi", "organizations");

        return servicesRestTemplate.postForObject(builder.toUriString(),
                new GetNsiOrganizationsByFilter(new NsiOrganizationsQuery(nsiOrganization)), NsiOrganization[].class);
    }

    // Production lookup by codes. It builds the same repeated query form as the organizations
    // lookup, for example codes ["1","2"] becomes nsi/productions?codes=1&codes=2, and caches the
    // result in "nsiProductionsByCode".
    @ApiOperation("Запрос на получение справочников продукции по алккодам")
    @GetMapping(path = "productions", produces = APPLICATION_JSON_VALUE)
    @Cacheable(cacheNames = "nsiProductionsByCode", cacheManager = "nsiCacheManager")
    public NsiProduction[] getNsiProductionsByCode(@RequestParam String[] codes) {

        log.debug("Запрос на получение справочников продукции по алккодам: {}",
                asList(codes));

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("nsi", "productions")
                .queryParam("codes", codes);

        return servicesRestTemplate.getForObject(builder.toUriString(), NsiProduction[].class);
    }

    // Production filter lookup. It wraps the body in NsiProductionsQuery inside
    // GetNsiProductionsByFilter before posting, and keys the cache on the NsiProduction body.
    @ApiOperation("Запрос на получение справочников продукции по фильтру")
    @PostMapping(value = "productions", produces = APPLICATION_JSON_VALUE)
    @Cacheable(cacheNames = "nsiProductionsByFilter", cacheManager = "nsiCacheManager")
    public NsiProduction[] getNsiProductionsByFilter(@RequestBody NsiProduction nsiProduction) {

        log.debug("Запрос на получение справочников продукции по фильтру: {}", nsiProduction);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("nsi", "productions");

        return servicesRestTemplate.postForObject(builder.toUriString(),
                new GetNsiProductionsByFilter(new NsiProductionsQuery(nsiProduction)), NsiProduction[].class);
    }

    // Returns the entries of one named classifier through a single query parameter. It is cached
    // per classifier string, so different names occupy separate cache entries.
    @ApiOperation("Запрос на получение справочников (классификатор)")
    @GetMapping(path = "classifiers", produces = APPLICATION_JSON_VALUE)
    @Cacheable(cacheNames = "nsiClassifiers", cacheManager = "nsiCacheManager")
    public NsiClassifier[] getNsiClassifiers(@RequestParam String classifier) {

        log.debug("Запрос на получение справочников classifier: {}", classifier);

        final UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicesUrl)
                .pathSegment("nsi", "classifiers")
                .queryParam("classifier", classifier);

        return servicesRestTemplate.getForObject(builder.toUriString(), NsiClassifier[].class);
    }

    // The only constructor, so Spring injects the RestTemplate bean here.
    public ApiServicesNsiController(RestTemplate servicesRestTemplate) {
        this.servicesRestTemplate = servicesRestTemplate;
    }
}
