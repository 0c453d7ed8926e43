package ru.branora.transport.validate;

/**
 * Типы документов, с которыми работает модуль.
 * Имя константы = тип в верхнем регистре там, где тип ищется через {@code valueOf(type.toUpperCase())}.
 */
public enum DocType {
    /** Запрос проверки марок фильтром */
    I("QueryFilter"),
    /** Подтверждение прочтения входящего документа */
    READ_PROOF("proof"),
    /** Квитанция регулятора */
    TICKET("Ticket"),
    /** Документы АСКП */
    ASCP("ASCP"),
    /** Тикет об ошибке, сформированный модулем */
    r("Ticket"),
    ERROR("Ticket"),
    /** Розничный чек: принимается на /xml, не на /opt/in */
    a("Cheque"),
    /** Подтверждение прочтения: формируется самим модулем, не на /opt/in */
    B("proof"),
    /** Накладная, фактическая версия определяется по содержимому */
    d("WayBill"),
    /** Акт списания, фактическая версия определяется по содержимому */
    e("ActWriteOff"),
    /** Любой оптовый документ, тип определяется по содержимому */
    f("Document"),
    /** Акт постановки на баланс, схема выбирается по содержимому */
    H("ActChargeOn"),
    /** Исходящая накладная (марки уходят с остатков) */
    WAYBILL_V4("WayBill_v4"),
    /** Запрос на отмену проведения накладной */
    REQUESTREPEALWB("RequestRepealWB"),
    /** Акт списания (марки уходят с остатков) */
    ACTWRITEOFF_V3("ActWriteOff_v3"),
    /** Запрос на отмену проведения акта списания */
    REQUESTREPEALAWO("RequestRepealAWO");

    private final String type;

    DocType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
