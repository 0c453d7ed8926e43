/*
 * Exposes license application endpoints under /api/licenses that forward each call to an external
 * licensor service through the injected RestTemplate and return its JSON as received. Every target
 * URL starts from the configurable licensorUrl plus the licenses segment. The two reads add the
 * organization's FSRAR id from the CryptographerWrapper, so their results are scoped to it. The
 * create call normalizes the request body and posts it to the bare collection. No state is kept
 * between requests beyond the injected collaborators and the URL.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.http.domain.v2.license.request.LicenseRequest;
import ru.branora.transport.backbone.http.domain.v2.license.request.SecurityRequest;
import ru.branora.transport.backbone.http.domain.v2.license.response.LicenseResponse;
import ru.branora.transport.crypto.CryptographerWrapper;

@RestController
@RequestMapping("/api/licenses")
@Api(description = "Сервис подачи заявки на выдачу лицензии")
@ApiResponses({
    @ApiResponse(code = 500, message = "Processing error"),
    @ApiResponse(code = 404, message = "Not found"),
    @ApiResponse(code = 400, message = "Bad request")
})
public class ApiLicenseController {
    
    private static final Logger log = LoggerFactory.getLogger(ApiLicenseController.class);
    
    // Shared first path segment on the licensor side; all three target URLs put it right after
    // licensorUrl.
    public static final String LICENSES_PATH_SEGMENT = "licenses";
    
    final CryptographerWrapper cryptographerWrapper;
    
    final RestTemplate domesticRestTemplate;
    
    // Base URL of the licensor; the api.licensor.url property overrides the built-in default, and
    // it must be an absolute http or https URL because fromHttpUrl parses it on every request.
    @Value("${api.licensor.url:http://203.0.113.10:4400/licensor}")
    String licensorUrl;
    
    
    @ApiOperation(value = "Запрос заявки на выдачу лицензии",
    response = LicenseResponse.class)
    @GetMapping(value = "{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    private LicenseResponse getLicense(@PathVariable String id) {
        log.debug("Запрос на получение заявки на выдачу лицензии, id: {}", id);
        // Builds licensorUrl, then licenses, then the FSRAR id, then the requested id, as
        // successive path segments.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(licensorUrl)
                .pathSegment(LICENSES_PATH_SEGMENT, cryptographerWrapper.getFsrarId(), id);
        
        // getForObject maps the licensor's JSON body to LicenseResponse; with RestTemplate's
        // default error handling a 4xx or 5xx reply surfaces as an exception instead of a return
        // value.
        return domesticRestTemplate.getForObject(builder.toUriString(), LicenseResponse.class);
    }
    
    @ApiOperation(value = "Запрос всех заявок на выдачу лицензии",
    response = LicenseResponse[].class)
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    private LicenseResponse[] getLicenses() {
        log.debug("Запрос на получение всех заявок на выдачу лицензии");
        // Same URL as the single lookup but without the id, so the licensor is asked for every
        // application under this FSRAR id and its answer is read as a JSON array.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(licensorUrl)
                .pathSegment(LICENSES_PATH_SEGMENT, cryptographerWrapper.getFsrarId());
        
        return domesticRestTemplate.getForObject(builder.toUriString(), LicenseResponse[].class);
    }
    
    @ApiOperation(value = "Запрос на выдачу лицензии",
    response = LicenseResponse.class)
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ApiResponses(
            @ApiResponse(code = 201, message = "Created")
    )
    private LicenseResponse createLicense(@RequestBody LicenseRequest licenseRequest) {
        // Any security block the client sent is replaced with a fresh empty SecurityRequest before
        // forwarding.
        licenseRequest.setSecurity(new SecurityRequest());
        // Keeps only the first ten characters of the payment date; a null payment or date, or a
        // date shorter than ten characters, throws here and nothing is sent to the licensor.
        licenseRequest.getPayment().setDate(licenseRequest.getPayment().getDate().substring(0, 10));
        log.debug("Запрос на выдачу лицензии: {}", licenseRequest);
        
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(licensorUrl)
                .pathSegment(LICENSES_PATH_SEGMENT);
        
        // Unlike the reads, the POST target carries no FSRAR id; the licensor's answer is passed
        // back with status 201 from the ResponseStatus annotation.
        return domesticRestTemplate.postForObject(builder.toUriString(), licenseRequest, LicenseResponse.class);
    }
    
    // Constructor injection fills the two final collaborators; licensorUrl is set separately
    // through the @Value field.
    public ApiLicenseController(CryptographerWrapper cryptographerWrapper, RestTemplate domesticRestTemplate) {
        this.cryptographerWrapper = cryptographerWrapper;
        this.domesticRestTemplate = domesticRestTemplate;
    }
}
