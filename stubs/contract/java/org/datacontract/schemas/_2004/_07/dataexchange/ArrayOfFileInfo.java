// Stand-in for the wsimport-generated data contract ArrayOfFileInfo of the regulator's upload service.
package org.datacontract.schemas._2004._07.dataexchange;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFileInfo", propOrder = {"fileInfo"})
public class ArrayOfFileInfo {

    @XmlElement(name = "FileInfo", nillable = true)
    protected List<FileInfo> fileInfo;

    public List<FileInfo> getFileInfo() {
        if (fileInfo == null) {
            fileInfo = new ArrayList<>();
        }
        return fileInfo;
    }
}
