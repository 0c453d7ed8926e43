package ru.branora.transport.backbone.declarator;

/**
 * Сведения, извлечённые из имени файла декларации
 */
public interface DeclarationFileInfo {

    String getPrefix();

    String getInn();

    String getQuarterAndYear();

    String getQuarter();

    String getYear();

    String getCreationDay();

    String getUuid();

    boolean isRegional();

    /**
     * @return имя декларации без расширения
     */
    String getId();

    /**
     * @return имя исходного файла декларации (с расширением .xml)
     */
    String getFileName();

    /**
     * @return имя подписанного и зашифрованного файла декларации
     */
    String getReadyToSendFileName();

    default String getDeclarationId() {
        return getId();
    }

    default String getUnsignedFileName() {
        return getFileName();
    }

    default String getSignedFileName() {
        return getReadyToSendFileName();
    }
}
