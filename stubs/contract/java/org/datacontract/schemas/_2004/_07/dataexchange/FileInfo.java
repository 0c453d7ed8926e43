// Stand-in for the wsimport-generated data contract FileInfo of the regulator's upload service.
package org.datacontract.schemas._2004._07.dataexchange;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo", propOrder = {"fileId", "fileSize", "replyDocType", "replyId", "senderId"})
public class FileInfo {

    @XmlElementRef(name = "FileId", namespace = "http://schemas.datacontract.org/2004/07/DataExchange", type = JAXBElement.class, required = false)
    protected JAXBElement<String> fileId;
    @XmlElement(name = "FileSize")
    protected Integer fileSize;
    @XmlElementRef(name = "ReplyDocType", namespace = "http://schemas.datacontract.org/2004/07/DataExchange", type = JAXBElement.class, required = false)
    protected JAXBElement<String> replyDocType;
    @XmlElementRef(name = "ReplyId", namespace = "http://schemas.datacontract.org/2004/07/DataExchange", type = JAXBElement.class, required = false)
    protected JAXBElement<String> replyId;
    @XmlElementRef(name = "SenderId", namespace = "http://schemas.datacontract.org/2004/07/DataExchange", type = JAXBElement.class, required = false)
    protected JAXBElement<String> senderId;

    public JAXBElement<String> getFileId() {
        return fileId;
    }

    public void setFileId(JAXBElement<String> value) {
        this.fileId = value;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer value) {
        this.fileSize = value;
    }

    public JAXBElement<String> getReplyDocType() {
        return replyDocType;
    }

    public void setReplyDocType(JAXBElement<String> value) {
        this.replyDocType = value;
    }

    public JAXBElement<String> getReplyId() {
        return replyId;
    }

    public void setReplyId(JAXBElement<String> value) {
        this.replyId = value;
    }

    public JAXBElement<String> getSenderId() {
        return senderId;
    }

    public void setSenderId(JAXBElement<String> value) {
        this.senderId = value;
    }
}
