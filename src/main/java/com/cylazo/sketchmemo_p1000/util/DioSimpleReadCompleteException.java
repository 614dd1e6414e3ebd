/*
 * A SAXException that carries a DioNoteInfo in a public field, so a SAX handler can end parsing by
 * throwing it and pass the collected info to whoever catches it.
 */
package com.cylazo.sketchmemo_p1000.util;

import com.cylazo.sketchmemo_p1000.util.data.DioNoteInfo;

import org.xml.sax.SAXException;

public class DioSimpleReadCompleteException extends SAXException{
    private static final long serialVersionUID = -3730617927597351998L;
    public DioNoteInfo noteInfo;
    public DioSimpleReadCompleteException(DioNoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }
}
