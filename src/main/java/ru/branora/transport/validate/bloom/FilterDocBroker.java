package ru.branora.transport.validate.bloom;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.dom4j.Document;
import org.dom4j.Node;
import org.springframework.stereotype.Component;

import ru.branora.transport.persist.domain.filter.Filters;
import ru.branora.transport.persist.domain.filter.FiltersDoc;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.FilterService;
import ru.branora.transport.util.ByteEncoder;
import ru.branora.transport.validate.DocType;

/**
 * Фильтры исходящих документов: марки (amc) накладных и актов списания исключаются из остатков до отказа ЕГАИС
 * или подтвержденной отмены (запросы отмены ссылаются на них по RegID).
 * Состояния фильтра документа: 0 - действует, 512 - отправлен запрос отмены, 256 - отмена не состоялась.
 * Ошибки не прерывают обработку документа: они учитываются счетчиком несогласованных документов.
 */
@Slf4j
@Component
public class FilterDocBroker {
    public static final int CANCEL_PENDING = 512;
    public static final int CANCEL_DROPPED = 256;

    private final FilterBroker filterBroker;
    private final FilterService filterService;
    private final CounterService counterService;

    public FilterDocBroker(FilterBroker filterBroker, FilterService filterService, CounterService counterService) {
        this.filterBroker = filterBroker;
        this.filterService = filterService;
        this.counterService = counterService;
    }

    /**
     * Запись фильтра исходящего документа после его проверки.
     */
    public void updateFilter(File xml, String uuid, String docType) {
        if (filterBroker.getMode() != FilterMode.ACTIVE) {
            return;
        }
        try {
            DocType kind = Stream.of(DocType.WAYBILL_V4, DocType.ACTWRITEOFF_V3,
                            DocType.REQUESTREPEALWB, DocType.REQUESTREPEALAWO)
                    .filter(d -> d.getType().equalsIgnoreCase(docType)).findFirst().orElse(null);
            if (kind == DocType.WAYBILL_V4 || kind == DocType.ACTWRITEOFF_V3) {
                Document document = ByteEncoder.readDocument(xml);
                byte[] marks = document.selectNodes("//*[local-name()='amc']").stream()
                        .map(node -> node.getText().trim())
                        .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
                filterService.save(new Filters(null, new FiltersDoc(uuid, null, kind.getType()), marks, 0));
                filterBroker.addFilter(marks);
            } else if (kind != null) {
                Document document = ByteEncoder.readDocument(xml);
                String regId = document.selectSingleNode("//*[local-name()='RegID']").getText().trim();
                Filters original = filterService.findByFiltersDocRegIdAndFiltersDocDocType(regId, originalType(kind));
                if (original == null) {
                    log.debug("[Filter] - документ {} не найден в фильтрах", regId);
                    return;
                }
                filterService.setState(original.getId(), CANCEL_PENDING);
                filterService.save(new Filters(null, new FiltersDoc(uuid, regId, kind.getType()), new byte[0], 0));
            }
        } catch (Throwable t) {
            handleError(t);
        }
    }

    /**
     * Связывание ответа ЕГАИС (replyId - uuid исходящего документа) с фильтром документа.
     */
    public void register(File serverDoc, String replyId, String serverDocType) {
        if (replyId == null) {
            return;
        }
        try {
            Filters fs = filterService.findByFiltersDocUuid(replyId);
            if (fs == null) {
                return;
            }
            log.debug("[Filter] - ответ {} на документ {}", serverDocType, replyId);
            Document document = ByteEncoder.readDocument(serverDoc);
            Node regId = document.selectSingleNode("//*[local-name()='RegID']");
            if (regId != null && fs.getFiltersDoc().getRegId() == null) {
                filterService.setRegId(fs.getId(), regId.getText().trim());
            }
            boolean rejected = document.selectSingleNode("//*[local-name()='OperationResult' or local-name()='Conclusion']"
                    + "[normalize-space()='Rejected']") != null;
            boolean accepted = document.selectSingleNode("//*[local-name()='OperationResult'][normalize-space()='Accepted']") != null;
            String type = fs.getFiltersDoc().getDocType();
            if (DocType.WAYBILL_V4.getType().equals(type) || DocType.ACTWRITEOFF_V3.getType().equals(type)) {
                if (rejected) {
                    filterBroker.removeFilter(fs.getFilter());
                    filterService.delete(fs.getId());
                }
            } else if (rejected || accepted) {
                DocType kind = DocType.REQUESTREPEALWB.getType().equals(type) ? DocType.REQUESTREPEALWB : DocType.REQUESTREPEALAWO;
                Filters original = filterService.findByFiltersDocRegIdAndFiltersDocDocType(fs.getFiltersDoc().getRegId(),
                        originalType(kind));
                if (original != null && accepted) {
                    filterBroker.removeFilter(original.getFilter());
                    filterService.delete(original.getId());
                } else if (original != null) {
                    filterService.setState(original.getId(), CANCEL_DROPPED);
                }
                filterService.delete(fs.getId());
            }
        } catch (Throwable t) {
            handleError(t);
        }
    }

    /**
     * Фильтр рассогласован с документами: учитывается счетчиком FILTER_INCONSISTENT_DOCUMENTS_COUNTER.
     */
    public void handleError(Throwable t) {
        log.warn("[Filter] - ошибка обработки фильтра документа", t);
        try {
            counterService.increment(FilterBroker.INCONSISTENT_COUNTER);
        } catch (Exception e) {
            log.error("[Filter] - ошибка учета несогласованного документа", e);
        }
    }

    private static String originalType(DocType cancel) {
        return cancel == DocType.REQUESTREPEALWB ? DocType.WAYBILL_V4.getType() : DocType.ACTWRITEOFF_V3.getType();
    }
}
