/*
 * Serves the RSA key endpoints under /api/rsa by combining local certificate data from
 * CertificateInfo with remote calls made through CertInquirer. The organization info endpoint
 * reads subject attributes, issuer, serial and validity period of the RSA certificate, and marks
 * it valid only when its date status passes and the remote revocation check succeeds. The places
 * endpoint relays the remote list, choosing 200 or 500 from its success flag. Key generation fills
 * missing principal data from stored organization info, sends the request, records the FSRAR id
 * and starts a background license request without waiting.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.rsa.RsaInfo;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.backbone.schedule.RequestLicenseJob;
import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.rest.sender.CertInquirer;
import ru.branora.transport.util.CertAttributes;

@RestController
@RequestMapping("/api/rsa")
@Api(description = "Работа с RSA ключом")
@ApiResponses(@ApiResponse(code = 500, message = "Processing error"))
public class ApiRsaController {
    
    private static final Logger log = LoggerFactory.getLogger(ApiRsaController.class);
    
    @Autowired
    private CertInquirer inquirer;
    @Autowired
    private CertificateInfo certificateInfo;
    /**
     * Used here to build the JSON error body returned when organization info cannot be produced.
     */
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private RequestLicenseJob requestLicenseJob;
    @Autowired
    private TokenService tokenService;
    
    @ApiOperation(value = "Запрос на получение информации об организации",
            response = RsaInfo.class)
    @GetMapping(value = "/orginfo", produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> getOrgInfo() {
        log.info("Поступил запрос на получение информации об организации");
        try {
            X509Certificate certificate = certificateInfo.getRsaCertificate();
            log.debug("сертификат равен нулю? {}", certificate == null);
            // Stays false when no certificate is loaded, so the result can be valid only after a
            // successful revocation check.
            Boolean isNotRevoked = false;
            if (certificate != null) {
                log.debug("отпечаток? {}", CertificateInfo.getFingerprint(certificate));
                // Revocation is asked remotely by certificate fingerprint; the call runs only when
                // a certificate is present.
                isNotRevoked = inquirer.checkNotRevoked(CertificateInfo.getFingerprint(certificate));
            }
            
            final X509Certificate rsaCertificate = certificateInfo.getRsaCertificate();
            // A missing RSA certificate is turned into an exception so the catch block answers 500
            // with the message RSA is not initialized.
            if (rsaCertificate == null) {
                throw new IllegalStateException("RSA is not initialized");
            }
            // A new formatter per request, since SimpleDateFormat is not thread-safe; the Z
            // pattern appends the zone offset, for example +0300.
            final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ssZ");
            final String ou = CertAttributes.getAttribute(rsaCertificate, "OU");
            
            RsaInfo rsaInfo = RsaInfo.builder()
                    .cn(CertAttributes.getAttribute(rsaCertificate, "CN"))
                    .ou(ou == null ? "OU" : ou)
                    .o(CertAttributes.getAttribute(rsaCertificate, "O"))
                    .c(CertAttributes.getAttribute(rsaCertificate, "C"))
                    .st(CertAttributes.getAttribute(rsaCertificate, "S"))
                    .I(CertAttributes.getAttribute(rsaCertificate, "L"))
                    .issuer(certificateInfo.getRsaIssuerCn().orElse(null))
                    .serial(rsaCertificate.getSerialNumber().toString(16))
                    .from(formatter.format(rsaCertificate.getNotBefore()))
                    .to(formatter.format(rsaCertificate.getNotAfter()))
                    .build();
            
            log.debug("валидность сертификата по дате {}", CertificateInfo.getValidityStatus(certificate));
            // Valid requires the date status string to match exactly and the certificate to be
            // reported not revoked; any other status text gives false.
            rsaInfo.setIsValid(CertificateInfo.getValidityStatus(certificate).equals("Действителен") && isNotRevoked);
            
            return ResponseEntity.ok().body(rsaInfo);
        } catch (Exception e) {
            log.error("Ошибка при получении информации об организации", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    mapper.createObjectNode().put("success", false).put("error", e.getMessage()));
        }
    }
    
    @ApiOperation("Запрос списка мест деятельности")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> getBusinessPlaces() {
        log.debug("Поступил запрос списка мест деятельности.");
        
        final JsonNode reply = inquirer.fetchPlaces();
        // The remote reply carries its own success flag; its whole JSON is returned either way and
        // only the HTTP status differs.
        if (reply.get("success").asBoolean()) {
            return ResponseEntity.ok(reply);
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(reply);
    }
    
    @ApiOperation("Запрос на генерацию сертификата RSA")
    @GetMapping(value = "/keygen", produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> generateCertificate(@RequestParam("id") int id,
                                                       @RequestParam("fsrarid") String fsrarid,
                                                       @RequestParam("fullName") String fullName,
                                                       @RequestParam("INN") String INN,
                                                       @RequestParam("KPP") String KPP,
                                                       @RequestParam("factAddress") String factAddress,
                                                       @RequestParam(value = "mchdId", required = false) Long mchdId,
                                                       @RequestParam(value = "innPrincipial",
                                                                       required = false) String innPrincipial,
                                                       @RequestParam(value = "orgName", required = false) String orgName) {
        log.debug("Поступил запрос на генерацию сертификата RSA, id: {}, fsrarid: {}, fullName: {}, INN: {}, KPP: {}, factAddress: {}, mchdId: {}, innPrincipial: {}, orgName: {}",
                  id, fsrarid, fullName, INN, KPP, factAddress, mchdId, innPrincipial, orgName);
        
        // Optional principal INN and organization name default to the values in the stored
        // organization info when the caller omits them.
        innPrincipial = (innPrincipial == null) ? certificateInfo.getOrgInfo().getInn() : innPrincipial;
        orgName = (orgName == null) ? certificateInfo.getOrgInfo().getCn() : orgName;
        // Serial and GOST certificate fingerprint come from local state and are sent along with
        // the caller's fields.
        String serial = certificateInfo.getOrgInfo().getSerial();
        String gostFingerprint = CertificateInfo.getFingerprint(certificateInfo.getGostCertificate());
        JsonNode reply = inquirer.requestCertificate(id, fsrarid, fullName, INN, KPP, factAddress, mchdId, innPrincipial,
                                                     orgName, serial, gostFingerprint);
        log.debug("Получен ответ на генерацию сертификата RSA:\n{}", reply);
        // Stores the requested FSRAR id only when none is already held.
        tokenService.setFsrarIdIfAbsent(fsrarid);
        // Starts the license request job on a new thread per call, so the HTTP reply does not wait
        // for it and any failure there never reaches this caller.
        new Thread(requestLicenseJob::runLicenseRequest).start();
        // Answers 200 with the remote reply whatever it contains, unlike the places endpoint,
        // which checks the success flag.
        return ResponseEntity.ok(reply);
    }
}
