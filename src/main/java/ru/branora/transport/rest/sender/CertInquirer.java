package ru.branora.transport.rest.sender;

import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.pki.key.KeyMaster;

/**
 * Обращения к сервису выпуска RSA-сертификатов (места деятельности, выпуск сертификата, проверка отзыва).
 * Работает без RSA-сертификата: обычный REST-клиент
 */
@Slf4j
@Component
public class CertInquirer {

    @Autowired
    @Qualifier("restTemplate")
    private RestTemplate restTemplate;
    @Autowired
    private CertificateInfo certificateInfo;
    @Autowired
    private KeyMaster keyMaster;
    @Autowired
    private ObjectMapper mapper;

    @Value("${rsa.microservice.url}")
    private String url;

    /**
     * Места деятельности организации по ИНН из ГОСТ-сертификата; ошибка - ответ с {@code success: false}
     */
    public JsonNode fetchPlaces() {
        try {
            return restTemplate.getForObject(url + "/places?inn={inn}", JsonNode.class, certificateInfo.getOrgInfo().getInn());
        } catch (Exception e) {
            log.error("Ошибка запроса мест деятельности", e);
            return failure(e);
        }
    }

    /**
     * Выпуск RSA-сертификата для места деятельности; выпущенный сертификат устанавливается в хранилище RSA-ключа
     */
    public JsonNode requestCertificate(int id, String fsrarid, String fullName, String inn, String kpp, String factAddress,
                                       Long mchdId, String innPrincipal, String orgName, String gostSerial,
                                       String gostFingerprint) {
        try {
            ObjectNode request = mapper.createObjectNode()
                    .put("id", id)
                    .put("fsrarid", fsrarid)
                    .put("fullName", fullName)
                    .put("INN", inn)
                    .put("KPP", kpp)
                    .put("factAddress", factAddress)
                    .put("mchdId", mchdId)
                    .put("innPrincipal", innPrincipal)
                    .put("orgName", orgName)
                    .put("gostSerial", gostSerial)
                    .put("gostFingerprint", gostFingerprint)
                    .put("csr", keyMaster.createCertificateRequest(fsrarid));
            JsonNode reply = restTemplate.postForObject(url + "/certificate", request, JsonNode.class);
            if (reply != null && reply.path("success").asBoolean() && reply.hasNonNull("certificate")) {
                keyMaster.installCertificate(Base64.getDecoder().decode(reply.get("certificate").asText()));
            }
            return reply == null ? failure(new IllegalStateException("Пустой ответ")) : reply;
        } catch (Exception e) {
            log.error("Ошибка запроса RSA-сертификата", e);
            return failure(e);
        }
    }

    /**
     * @return true - сертификат с этим отпечатком не отозван
     */
    public boolean checkNotRevoked(String fingerprint) {
        try {
            JsonNode reply = restTemplate.getForObject(url + "/revoked/{fingerprint}", JsonNode.class, fingerprint);
            return reply != null && reply.has("revoked") && !reply.get("revoked").asBoolean();
        } catch (Exception e) {
            log.error("Ошибка проверки отзыва сертификата", e);
            return false;
        }
    }

    private JsonNode failure(Exception e) {
        return mapper.createObjectNode().put("success", false).put("error", String.valueOf(e.getMessage()));
    }
}
