/*
 * Serves read-only service information over HTTP under /api/info: a combined JSON status report,
 * plus three plain-text endpoints for the version, the database creation date and the synchronized
 * server time. The report handler pulls data from the injected certificate, key, license, database
 * and configuration beans. It catches failures section by section, so a broken source leaves
 * placeholder text in its fields instead of failing the whole request. Nothing is written; the
 * static formatter and the injected beans are shared across concurrent requests.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.time.FastDateFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.general.info.CertInfo;
import ru.branora.transport.backbone.http.domain.v2.general.info.DbInfo;
import ru.branora.transport.backbone.http.domain.v2.general.info.GeneralInfo;
import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.backbone.info.DBInfo;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.state.RsaStateController;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.license.LicenseSupervision;
import ru.branora.transport.validate.sync.DateSynchronizer;

@Slf4j
@RestController
@RequestMapping("/api/info")
@Api(description = "Служебная информация")
@ApiResponses(value = @ApiResponse(code = 500, message = "Processing error"))
public class ApiGeneralInfoController {

    /**
     * FastDateFormat instances are thread-safe, so one static formatter can serve all requests; it
     * renders certificate validity bounds with a numeric zone offset.
     */
    private static final FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss Z");
    private static final String VALID = "Действителен";

    /**
     * One of these three values ends up in the isValid field of each certificate block, unless a
     * placeholder remains after a failure.
     */
    public static final String CERTIFICATE_VALID = "valid";
    public static final String CERTIFICATE_INVALID = "invalid";
    public static final String CERTIFICATE_REVOKED = "revoked";

    @Autowired
    CertificateInfo certificateInfo;
    @Autowired
    LicenseSupervision licenseSupervision;
    @Autowired
    RsaStateController rsaStateController;
    @Autowired
    DBInfo dbInfo;
    @Autowired
    DateSynchronizer dateSynchronizer;
    @Autowired
    ObjectMapper mapper;
    @Autowired
    KeyMaster keyMaster;
    @Autowired
    ConfigRepository configRepository;
    /**
     * With the default value none, the reported version leaves out the build number.
     */
    @Value("${cloud.type:none}")
    String cloudType;
    @Value("${request.license.enable:true}")
    boolean requestLicenseEnable;

    /**
     * Spring splits a comma-separated profile list into this set; when the property is absent, the
     * set holds only test.
     */
    @Value("${spring.profiles.active:test}")
    private Set<String> profiles;

    @ApiOperation(value = "Запрос основной информации", response = GeneralInfo.class)
    @GetMapping(value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    private ResponseEntity<Object> getGeneralInfo() {
        log.debug("Запрос основной информации");
        // These placeholders are what the response carries for any certificate field that could
        // not be read, either because its step threw or because it was skipped.
        String pkiIsValid = "RSA ERROR";
        String pkiCertNotBefore = "RSA ERROR";
        String pkiCertNotAfter = "RSA ERROR";
        String gostIsValid = "GOST ERROR";
        String gostCertNotBefore = "GOST ERROR";
        String gostCertNotAfter = "GOST ERROR";
        final String version;
        // For example, a version A and build B give A.B in a cloud deployment and just A
        // otherwise.
        if (!"none".equals(cloudType)) {
            version = BuildInfo.getVersion() + "." + BuildInfo.getBuild();
        } else {
            version = BuildInfo.getVersion();
        }
        // Any profile set without prod, including one with several profiles, is reported as the
        // test contour.
        final String contour = profiles.contains("prod") ? "prod" : "test";
        final Boolean isRSACollapse = rsaStateController.isCollapsed();
        // The last error is read only when the RSA state has collapsed, so the GOST condition
        // below dereferences it only in that case.
        final String rsaError = isRSACollapse ? rsaStateController.getLastError() : null;
        Optional<String> rsaIssuerCN = Optional.empty();
        try {
            // Values are assigned step by step, so if a later call throws, the values set before
            // it stay in the response.
            final X509Certificate pkiCert = certificateInfo.getRsaCertificate();
            if (!isRSACollapse && pkiCert != null) {
                rsaIssuerCN = certificateInfo.getRsaIssuerCn();
                // The status text is matched case-insensitively against VALID; any other text
                // counts as invalid.
                pkiIsValid = VALID.equalsIgnoreCase(CertificateInfo.getValidityStatus(pkiCert)) ? CERTIFICATE_VALID : CERTIFICATE_INVALID;
                pkiCertNotBefore = sdf.format(pkiCert.getNotBefore());
                pkiCertNotAfter = sdf.format(pkiCert.getNotAfter());
                // The serial number comes from the key master's certificate rather than from
                // pkiCert, and it is compared as a decimal string.
                String rsaKey = this.keyMaster.getCertificate().getSerialNumber().toString();
                Optional<Config> rsaRevoked;
                // A stored configuration value equal to that serial overrides valid or invalid
                // with revoked.
                if ((rsaRevoked = this.configRepository.findById("rsa.cert.revoked")).isPresent() && rsaRevoked.get().getConfigValue().equals(rsaKey)) {
                    pkiIsValid = CERTIFICATE_REVOKED;
                }
            } else {
                log.debug("Нет RSA сертификата");
            }
        } catch (Throwable t) {
            log.error("Ошибка получения RSA сертификата", t);
        }
        // On the prod contour, a collapsed RSA state reports a fixed issuer name instead of an
        // empty one.
        if (isRSACollapse && contour.equals("prod")) {
            rsaIssuerCN = Optional.of("test.pki.fsrar.ru");
        }
        Optional<String> gostIssuerCN = Optional.empty();
        try {
            //Проверяем, если не RSA Collapse ИЛИ сломался не из-за извлечения токена
            if (!isRSACollapse || (isRSACollapse && !rsaError.contains("Token has been removed"))) {
                // The issuer is assigned before the certificate is fetched, so it may be reported
                // even when the later steps fail.
                gostIssuerCN = certificateInfo.getGostIssuerCn();
                final X509Certificate gostCert = certificateInfo.getGostCertificate();
                gostIsValid = VALID.equalsIgnoreCase(CertificateInfo.getValidityStatus(gostCert)) ? CERTIFICATE_VALID : CERTIFICATE_INVALID;
                gostCertNotBefore = sdf.format(gostCert.getNotBefore());
                gostCertNotAfter = sdf.format(gostCert.getNotAfter());
            }
        } catch (Throwable t) {
            log.error("Ошибка получения ГОСТ сертификата", t); }
        // The license is reported as true when the check is disabled by configuration or when it
        // throws.
        boolean isLicense = true;
        try {
            if (requestLicenseEnable) {
                isLicense = licenseSupervision.isLicensed();
            }
        } catch (Throwable t) {
            log.error("Ошибка инициализации конфигурации", t);
        }
        final String creationDate = dbInfo.getCreationDate();
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; this format
        // adds milliseconds, and a null minimum date leaves checkInfo null.
        String retailMinDate = Optional.ofNullable(BufferController.getMinDate()).map(date -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(date)).orElse(null);
        // The owner id is read twice, once for the top level and once inside the db block.
        return ResponseEntity.ok(GeneralInfo.builder()
                .version(version)
                .contour(contour)
                .rsaError(rsaError)
                .checkInfo(retailMinDate)
                .ownerId(keyMaster.getFsrarId())
                .db(DbInfo.builder()
                        .createDate(creationDate)
                        .ownerId(keyMaster.getFsrarId())
                        .build())
                .rsa(CertInfo.builder()
                        .certType("RSA")
                        .startDate(pkiCertNotBefore)
                        .expireDate(pkiCertNotAfter)
                        .isValid(pkiIsValid)
                        .issuer(rsaIssuerCN.orElse(null))
                        .build())
                .gost(CertInfo.builder()
                        .certType("GOST")
                        .startDate(gostCertNotBefore)
                        .expireDate(gostCertNotAfter)
                        .isValid(gostIsValid)
                        .issuer(gostIssuerCN.orElse(null))
                        .build())
                .license(isLicense)
                .build());
    }

    @ApiOperation(value = "Запрос на получение версии УТМ", response = String.class)
    @GetMapping(value = "/version", produces = MediaType.TEXT_PLAIN_VALUE)
    private static ResponseEntity<String> getVersion() {
        // Unlike the list endpoint, this always returns the bare version without the build number.
        return ResponseEntity.ok(BuildInfo.getVersion());
    }

    @ApiOperation(value = "Запрос даты создания базы данных", response = String.class)
    @GetMapping(value = "/dbtime", produces = MediaType.TEXT_PLAIN_VALUE)
    private ResponseEntity<String> getDbTime() {
        return ResponseEntity.ok(dbInfo.getCreationDate());
    }

    @ApiOperation(value = "Запрос времени сервера ЕГАИС", response = String.class)
    @GetMapping(value = "/srvtime", produces = MediaType.TEXT_PLAIN_VALUE)
    private ResponseEntity<String> getServerTime() {
        // The time is sent as epoch milliseconds in text form, or as undefined when the
        // synchronizer has no date.
        Date date = dateSynchronizer.getDate();
        return ResponseEntity.ok().body(date != null ? String.valueOf(date.getTime()) : "undefined");
    }
}
