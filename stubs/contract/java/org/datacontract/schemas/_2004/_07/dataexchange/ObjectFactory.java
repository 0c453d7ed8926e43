// Stand-in for the wsimport-generated ObjectFactory of the regulator's upload-service data contract.
package org.datacontract.schemas._2004._07.dataexchange;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final String NS = "http://schemas.datacontract.org/2004/07/DataExchange";

    public ArrayOfFileInfo createArrayOfFileInfo() {
        return new ArrayOfFileInfo();
    }

    public FileInfo createFileInfo() {
        return new FileInfo();
    }

    @XmlElementDecl(namespace = NS, name = "FileId", scope = FileInfo.class)
    public JAXBElement<String> createFileInfoFileId(String value) {
        return new JAXBElement<>(new QName(NS, "FileId"), String.class, FileInfo.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ReplyDocType", scope = FileInfo.class)
    public JAXBElement<String> createFileInfoReplyDocType(String value) {
        return new JAXBElement<>(new QName(NS, "ReplyDocType"), String.class, FileInfo.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "ReplyId", scope = FileInfo.class)
    public JAXBElement<String> createFileInfoReplyId(String value) {
        return new JAXBElement<>(new QName(NS, "ReplyId"), String.class, FileInfo.class, value);
    }

    @XmlElementDecl(namespace = NS, name = "SenderId", scope = FileInfo.class)
    public JAXBElement<String> createFileInfoSenderId(String value) {
        return new JAXBElement<>(new QName(NS, "SenderId"), String.class, FileInfo.class, value);
    }
}
