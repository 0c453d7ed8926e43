/*
 * Builds the status data for the HTML home page and hands it to the view named "oldversion.html".
 * A single GET handler fills the Spring Model section by section: build info and profile, RSA
 * collapse state, RSA and GOST certificate validity, database creation date and oldest unsent
 * receipt, filter state, certificate aliases, and XSD schema names with descriptions. Each section
 * starts from fallback values and has its own try/catch, so a failing dependency only degrades its
 * own attributes and the page still renders. All collaborators arrive through the constructor and
 * are used read-only per request.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.backbone.info.DBInfo;
import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.pki.state.RsaStateController;
import ru.branora.transport.validate.BufferController;
import ru.branora.transport.validate.SchemasService;
import ru.branora.transport.validate.bloom.FilterBroker;
import ru.branora.transport.validate.bloom.FilterMode;

/**
 * Предоставляет доступ для страницы home
 *
 */

@Controller
@Api(tags = "v1-api-home", description = "API v1. Домашняя страница v3.0.8")
@ApiResponses(value = {
        @ApiResponse(code = 500, message = "Processing error")
})
public class HomeController {

    // Bound from the active-profiles property with "test" as the default; Spring converts a
    // comma-separated value into several set entries, so "prod,db" still counts as production.
    @Value("${spring.profiles.active:test}")
    private Set<String> profiles;

    private static final Logger log = LoggerFactory.getLogger(HomeController.class);
    private static final String VALID = "Действителен";
    private static final String PRODUCTION_RSA_ISSUER_CN = "pki.fsrar.ru";

    private final ConfigRepository configRepository;
    private final CounterService counterService;
    private final FilterBroker filterBroker;
    private final CertificateInfo certificateInfo;
    private final RsaStateController rsaStateController;
    private final DBInfo dbInfo;
    private final SchemasService schemasService;


    /**
     * Получение данных для домашней страницы
     *
     * @param model модель страницы
     * @return имя шаблона страницы
     */
    @ApiOperation(value = "Запрос Домашней страницы v3.0.8")
    @GetMapping(value = "home", produces = "text/html")
    private String showHomePage(Model model) {
        final String version = BuildInfo.getVersion();
        final String buildNumber = BuildInfo.getBuildNumber();

        boolean isProduction = profiles.contains("prod");
        model.addAttribute("version", version);
        model.addAttribute("prodContour", isProduction);
        model.addAttribute("buildNumber", buildNumber);

        boolean isRSACollapse;
        // The assignment inside the condition means both collapse attributes are added only when
        // the state is collapsed; otherwise the template sees them absent, not false.
        if (isRSACollapse = rsaStateController.isCollapsed()) {
            model.addAttribute("isRSACollapse", isRSACollapse);
            String lastError = rsaStateController.getLastError();
            model.addAttribute("lastError", lastError);
        }

        // A new formatter is created per request because SimpleDateFormat keeps mutable state and
        // is not thread-safe. Output looks like "… 12:00:00 +0300", with the offset in Z form.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        // Fallbacks that survive any exception below: invalid, no issuer, and an error text as the
        // info line.
        boolean pkiIsValid = false;
        Optional<String> rsaIssuerCN = Optional.empty();
        String rsaInfo = "Ошибка получения RSA сертификата";
        try {
            rsaIssuerCN = certificateInfo.getRsaIssuerCn();
            X509Certificate pkiCert;
            if ((pkiCert = certificateInfo.getRsaCertificate()) != null) {
                // RSA сертификат
                String pkiCertNotBefore = sdf.format(pkiCert.getNotBefore());
                String pkiCertNotAfter = sdf.format(pkiCert.getNotAfter());
                // Validity is decided by comparing the status text from CertificateInfo with the
                // VALID constant, ignoring case; any other status, including an error text, yields
                // false.
                pkiIsValid = VALID.equalsIgnoreCase(CertificateInfo.getValidityStatus(pkiCert));
                rsaInfo = "Действителен с " + pkiCertNotBefore + " по " + pkiCertNotAfter;

                // The serial number is compared in decimal string form, so the stored revoked
                // value must be written in that form to match.
                String rsaKey = pkiCert.getSerialNumber().toString();
                Optional<Config> rsaRevoked = configRepository.findById("rsa.cert.revoked");
                // A matching revoked entry overrides a valid status, so a current but revoked
                // certificate is shown as revoked and invalid.
                if (rsaRevoked.isPresent() && rsaRevoked.get().getConfigValue().equals(rsaKey)) {
                    // отозван
                    pkiIsValid = false;
                    rsaInfo = "Отозван";
                }
            } else {
                log.debug("Нет RSA сертификата");
            }
        } catch (Throwable t) {
            log.error("Ошибка получения RSA сертификата", t);
        }
        // An empty Optional, whether from a failed lookup or no issuer at all, is shown as "RSA
        // ERROR".
        model.addAttribute("rsaIssuerCN", rsaIssuerCN.orElse("RSA ERROR"));
        model.addAttribute("rsaInfo", rsaInfo);
        model.addAttribute("pkiIsValid", pkiIsValid);
        // The expected production issuer CN is passed next to the actual one so the template can
        // compare them.
        model.addAttribute("prodRsa", PRODUCTION_RSA_ISSUER_CN);



        // ГОСТ сертификат
        String gostIsValid = "GOST ERROR";
        // The three GOST fields are assigned one after another inside the try, so a failure midway
        // keeps the values already set and leaves the rest at "GOST ERROR".
        String gostCertNotBefore = "GOST ERROR";
        String gostCertNotAfter = "GOST ERROR";
        try {
            X509Certificate gostCert = certificateInfo.getGostCertificate();
            gostCertNotBefore = sdf.format(gostCert.getNotBefore());
            gostCertNotAfter = sdf.format(gostCert.getNotAfter());
            gostIsValid = CertificateInfo.getValidityStatus(gostCert);
        } catch (Throwable t) {
            log.error("Ошибка получения ГОСТ сертификата", t);
        }

        // The fallback "GOST ERROR" never equals VALID, so any failure shows up as false.
        model.addAttribute("gostIsValid", VALID.equalsIgnoreCase(gostIsValid));
        model.addAttribute("gostCertNotBefore", gostCertNotBefore);
        model.addAttribute("gostCertNotAfter", gostCertNotAfter);

        // Дата создания базы данных и дата неотправленных чеков
        String creationDate = "Ошибка получения даты создания базы данных";
        String retailMinDate = "Ошибка получения даты чеков";
        try {
            // The creation date is fetched first; if the receipt lookup then fails, the real
            // creation date is still shown with the receipt error text.
            creationDate = dbInfo.getCreationDate();
            Date minDate;
            // A null minimum date means the buffer holds no unsent receipts. A non-null date is
            // formatted with milliseconds, unlike the certificate dates.
            if ((minDate = BufferController.getMinDate()) != null) {
                SimpleDateFormat sdfRetailMinDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                retailMinDate = "Чеки не отправлялись с " + sdfRetailMinDate.format(minDate);
            } else {
                retailMinDate = "Отсутствуют неотправленные чеки";
            }
        } catch (Throwable t) {
            log.error("Ошибка инициализации конфигурации", t);
        }
        model.addAttribute("retailMinDate", retailMinDate);
        model.addAttribute("creationDate", creationDate);

        // Проверка фильтра несогласованных документов
        boolean checkFilter = false;
        boolean isFilterEnabled = false;
        boolean needFilterUpdate = false;
        boolean isFilterOk = false;
        try {
            Optional<Config> config;
            if ((config = configRepository.findById("filter.enabled")).isPresent()) {
                isFilterEnabled = Boolean.parseBoolean(config.get().getConfigValue());
            }
            // проверяем необходимость обновления фильтра
            needFilterUpdate = counterService.getCount("FILTER_INCONSISTENT_DOCUMENTS_COUNTER") != 0L
                    || filterBroker.isUpdateRequired(false);
            // Both ACTIVE and READY count as a working filter; every other mode is reported as not
            // OK.
            isFilterOk = ((filterBroker.getMode() == FilterMode.ACTIVE)
                    || (filterBroker.getMode() == FilterMode.READY));
            // Set last, so checkFilter is true only when every filter lookup above finished
            // without an exception.
            checkFilter = true;
        } catch (Exception e) {
            log.error("[Filter] - Ошибка определения наличия несогласованных документов", e);
        }
        model.addAttribute("checkFilter", checkFilter);
        model.addAttribute("isFilterEnabled", isFilterEnabled);
        model.addAttribute("needFilterUpdate", needFilterUpdate);
        model.addAttribute("isFilterOk", isFilterOk);

        // Список алиасов сертификатов
        boolean alias = false;
        // Starts as an empty map so the template always gets a non-null aliases attribute, with
        // alias=false marking a failure.
        Map<String, List<String>> aliases = new HashMap<>();
        try {
            aliases = certificateInfo.getAliases();
            alias = true;
        } catch (Throwable t) {
            log.error("Ошибка получения списка алиасов", t);
        }
        model.addAttribute("alias", alias);
        model.addAttribute("aliases", aliases);

        // Список имен файлов xsd-схем
        try {
            // The TreeSet sorts and removes duplicate names, and the TreeMap keeps that order, so
            // schemas are listed alphabetically. Each name needs one more description call.
            final Set<String> xsdAllNames = new TreeSet<>(schemasService.getAllSchemaNames());
            Map<String, String> mapXsdAllNames = new TreeMap<>();
            for (final String name : xsdAllNames) {
                mapXsdAllNames.put(name, schemasService.getSchemaDescription(name));
            }
            model.addAttribute("mapXsdAllNames", mapXsdAllNames);
        } catch (Throwable t) {
            log.error("Ошибка получения списка имен файлов всех xsd-схем.", t);
            // On failure an empty map is still added so the template can iterate without a null
            // check.
            model.addAttribute("mapXsdAllNames", Collections.emptyMap());
        }

        return "oldversion.html";
    }


    // The only constructor, so Spring injects all seven dependencies through it.
    public HomeController(ConfigRepository configRepository,
                          CounterService counterService,
                          FilterBroker filterBroker,
                          CertificateInfo certificateInfo,
                          RsaStateController rsaStateController,
                          DBInfo dbInfo,
                          SchemasService schemasService) {

        this.configRepository = configRepository;
        this.counterService = counterService;
        this.filterBroker = filterBroker;
        this.certificateInfo = certificateInfo;
        this.rsaStateController = rsaStateController;
        this.dbInfo = dbInfo;
        this.schemasService = schemasService;
    }
}
